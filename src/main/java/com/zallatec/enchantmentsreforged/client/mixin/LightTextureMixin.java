/*
 * Lifts the client's lightmap when the local player's head slot item carries the Nightwalker
 * enchantment. The hook runs after LightTexture.updateLightTexture has finished. It checks the
 * client toggle and that a player and world exist, then reads the enchantment level from the head
 * slot. It rewrites each of the lightmap's pixels through Rules.nightwalkerPixel and re-uploads
 * the texture. The lightmap image and its texture are reached through shadowed fields of
 * LightTexture.
 */
package com.zallatec.enchantmentsreforged.client.mixin;

import com.zallatec.enchantmentsreforged.config.ClientConfig;
import com.zallatec.enchantmentsreforged.config.ServerConfig;
import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
abstract class LightTextureMixin {
    @Shadow @Final private NativeImage lightPixels;
    @Shadow @Final private DynamicTexture lightTexture;

    /**
     * TAIL placement means vanilla has already filled the pixels for this frame, so this pass
     * transforms them; code placed earlier would be overwritten.
     */
    @Inject(method = "updateLightTexture", at = @At("TAIL"))
    private void enchantmentsreforged$nightwalker(float partialTick, CallbackInfo callback) {
        var minecraft = Minecraft.getInstance();
        if (!ClientConfig.nightwalkerLightmap() || minecraft.player == null || minecraft.level == null) return;
        var registry = minecraft.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        var key = ResourceKey.create(Registries.ENCHANTMENT,
                ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", Definition.NIGHTWALKER.id()));
        // The level stays 0 when the enchantment is missing from the registry or the server config
        // disables it; the filter empties the found holder in that case.
        int level = registry.get(key)
                .filter(holder -> ServerConfig.enabled(Definition.NIGHTWALKER))
                .map(holder -> minecraft.player.getItemBySlot(EquipmentSlot.HEAD).getEnchantmentLevel(holder))
                .orElse(0);
        // With no enchantment, the vanilla lightmap is left untouched and nothing is uploaded.
        if (level <= 0) return;
        // Rewrite every pixel of the 16x16 lightmap
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int color = lightPixels.getPixelRGBA(x, y);
                // Each new pixel is derived from the pixel's current value and the enchantment
                // level.
                lightPixels.setPixelRGBA(x, y, Rules.nightwalkerPixel(color, level));
            }
        }
        // Edits to the image only take effect once they are uploaded to the texture.
        lightTexture.upload();
    }
}
