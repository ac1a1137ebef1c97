/*
 * Brightens the client lightmap when the local player stands in a dark spot and wears a helmet
 * with the nightwalker enchantment. The hook runs after LightmapRenderStateExtractor.extract has
 * filled the render state. It checks the client's player and level, then tests the raw brightness
 * at the player's block. It reads the enchantment level from the HEAD slot and adds
 * Rules.nightwalkerLift to the state's brightness.
 */
package com.zallatec.enchantmentsreforged.mixin.neoforge263;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightmapRenderStateExtractor.class)
abstract class NightwalkerMixin {

	private static final ResourceKey<Enchantment> NIGHTWALKER = ResourceKey.create(
			Registries.ENCHANTMENT,
			Identifier.fromNamespaceAndPath("enchantmentsreforged", "nightwalker"));

	@Inject(method = "extract(Lnet/minecraft/client/renderer/state/LightmapRenderState;F)V", at = @At("RETURN"))
	private void enchantmentsreforged$liftDarkLightmap(LightmapRenderState renderState, float partialTick, CallbackInfo ci) {
		final Minecraft minecraft = Minecraft.getInstance();

		// Player and level are null while no world is loaded. The lift applies only where the raw
		// brightness at the player's block is below 8, that is 0 to 7.
		if (minecraft.player != null &&
				minecraft.level != null &&
				minecraft.level.getMaxLocalRawBrightness(minecraft.player.blockPosition()) < 8) {
			final int level = minecraft.level.registryAccess()
					.lookupOrThrow(Registries.ENCHANTMENT)
					.get(NIGHTWALKER)
					.map(enchantment -> EnchantmentHelper.getItemEnchantmentLevel(enchantment, minecraft.player.getItemBySlot(EquipmentSlot.HEAD)))
					.orElse(0);

			if (level > 0) {
				// The lift is treated as a value out of 255 and the sum is capped at 1.0. For
				// example, a lift of 51 adds 0.2, so a brightness of 0.9 becomes 1.0 rather than
				// 1.1.
				renderState.brightness = Math.min(1.0f, renderState.brightness + Rules.nightwalkerLift(level) / 255.0f);
			}
		}
	}
}
