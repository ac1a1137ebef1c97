/*
 * Narrows the spread of crossbow projectiles when the shooter's main-hand item carries the
 * steady_aim enchantment. At the start of shootProjectile the injector rewrites the divergence
 * argument. It looks the enchantment up in the level's registry and scales divergence by a factor
 * that depends on the level. Without the enchantment the value passes through unchanged.
 */
package com.zallatec.enchantmentsreforged.mixin.neoforge26;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(CrossbowItem.class)
abstract class NeoForge26CrossbowAimMixin {

	private static final ResourceKey<Enchantment> STEADY_AIM = ResourceKey.create(
			Registries.ENCHANTMENT,
			ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "steady_aim"));

	// ordinal 1 picks the second float argument, the divergence
	@ModifyVariable(
			method = "shootProjectile",
			at = @At("HEAD"),
			argsOnly = true,
			ordinal = 1
	)
	private float enchantmentsreforged$steadyAim(
			float divergence,
			LivingEntity user,
			Projectile projectile,
			int index,
			float velocity,
			float originalDivergence,
			float pitch,
			LivingEntity target
	) {
		// The lookup is empty when steady_aim is not registered, and the level then falls back to
		// 0.
		Optional<Holder.Reference<Enchantment>> enchantment = user.level()
				.registryAccess()
				.lookupOrThrow(Registries.ENCHANTMENT)
				.get(STEADY_AIM);

		final int level = enchantment
				.map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, user.getMainHandItem()))
				.orElse(0);

		// Level is clamped to 3, so level 1 gives 0.90, level 2 gives 0.85, and level 3 or higher
		// gives 0.80. A divergence of 1.0 becomes 0.8 at level 3.
		return level > 0
				? divergence * Math.max(0.5f, 0.95f - 0.05f * Math.min(3, level))
				: divergence;
	}
}
