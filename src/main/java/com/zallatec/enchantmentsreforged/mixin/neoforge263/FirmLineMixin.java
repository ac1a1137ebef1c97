/*
 * Lowers the wear value that FishingHook.retrieve returns when the hook has caught an entity and
 * the rod carries the firm_line enchantment. The injector runs after retrieve has computed its
 * value, on the server side only. It reads the enchantment level from the tool passed to retrieve.
 * It then replaces the return value with Rules.firmLineWear, given the original wear, the level
 * and a random float from the hook.
 */
package com.zallatec.enchantmentsreforged.mixin.neoforge263;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingHook.class)
abstract class FirmLineMixin {

	private static final ResourceKey<Enchantment> FIRM_LINE = ResourceKey.create(
			Registries.ENCHANTMENT,
			ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "firm_line"));

	@Inject(method = "retrieve(Lnet/minecraft/world/item/ItemStack;)I", at = @At("RETURN"), cancellable = true)
	private void enchantmentsreforged$reduceHookedEntityWear(ItemStack tool, CallbackInfoReturnable<Integer> cir) {
		// Casting through Object is the usual mixin way to reach the target instance as its real
		// type.
		FishingHook self = (FishingHook) (Object) this;
		// Client-side calls, hooks with no hooked entity, and zero or negative wear all keep their
		// original return value.
		if (self.level().isClientSide()
				|| self.getHookedIn() == null
				|| cir.getReturnValue() <= 0) return;

		// Only hooks owned by a server player are adjusted; any other owner keeps the original
		// value.
		if (self.getPlayerOwner() instanceof ServerPlayer player) {
			final int level = player.level().registryAccess()
					.lookupOrThrow(Registries.ENCHANTMENT)
					.get(FIRM_LINE)
					.map(enchantment -> EnchantmentHelper.getItemEnchantmentLevel(enchantment, tool))
					.orElse(0);

			if (level > 0) {
				cir.setReturnValue(Rules.firmLineWear(cir.getReturnValue(), level, self.getRandom().nextFloat()));
			}
		}
	}
}
