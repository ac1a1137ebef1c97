/*
 * Brightens the client lightmap while the local player stands somewhere dark wearing a head-slot
 * item with nightwalker. After each extract call fills the render state, the handler reads that
 * item's enchantment level. It then raises the state's brightness by a lift from
 * Rules.nightwalkerLift, scaled into the float range.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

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
    private static final ResourceKey<Enchantment> NIGHTWALKER = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "nightwalker"));

    @Inject(method = "extract(Lnet/minecraft/client/renderer/state/LightmapRenderState;F)V", at = @At("RETURN"))
    private void enchantmentsreforged$liftDarkLightmap(LightmapRenderState state, float partialTick, CallbackInfo callback) {
        Minecraft minecraft = Minecraft.getInstance();
        // Skips when there is no player or level, or when the max local raw brightness at the
        // player's block is 8 or more, so the lift only applies in dim spots.
        if (minecraft.player == null
                || minecraft.level == null
                || minecraft.level.getMaxLocalRawBrightness(minecraft.player.blockPosition()) >= 8) return;

        // A missing nightwalker registration or an unenchanted head slot yields level 0, leaving
        // brightness as extracted.
        int level = minecraft.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(NIGHTWALKER)
                .map(enchantment -> EnchantmentHelper.getItemEnchantmentLevel(enchantment, minecraft.player.getItemBySlot(EquipmentSlot.HEAD)))
                .orElse(0);
        if (level > 0) {
            // The lift is divided by 255 to match the float brightness and the sum is capped at
            // 1.0; for example brightness 0.5 plus a lift of 51 gives 0.5 + 0.2 = 0.7.
            state.brightness = Math.min(1.0f, state.brightness + Rules.nightwalkerLift(level) / 255.0f);
        }
    }
}
