/*
 * Runs after LightTexture.updateLightTexture has filled the lightmap image, and rewrites that
 * image on the client for a player wearing Nightwalker in the head slot. It proceeds only when the
 * player and level both exist and m_46803_ at the player's position is below 8. Each of the 16x16
 * pixels is passed through Rules.nightwalkerPixel along with the level, and the texture is then
 * uploaded again. The enchantment is looked up once, from the Forge registry by its id.
 */
package com.zallatec.enchantmentsreforged.platform.forge17.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
abstract class Forge17NightwalkerMixin {
    /**
     * Resolved when this class initializes; if nothing is registered under that id it stays null,
     * level stays 0, and the hook returns early.
     */
    private static final Enchantment NIGHTWALKER = ForgeRegistries.ENCHANTMENTS.getValue(new ResourceLocation(
            "enchantmentsreforged", Definition.NIGHTWALKER.id()));
    /**
     * Image and texture fields of the targeted LightTexture, shared here so the hook can edit and
     * re-upload the same buffer.
     */
    @Shadow @Final private NativeImage f_109871_;
    @Shadow @Final private DynamicTexture f_109870_;

    /**
     * Injecting at TAIL means vanilla has already written the image, so these edits are not
     * overwritten during this update.
     */
    @Inject(method = "updateLightTexture(F)V", at = @At("TAIL"))
    private void enchantmentsreforged$nightwalker(float partialTick, CallbackInfo info) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || minecraft.f_91073_.m_46803_(minecraft.f_91074_.m_142538_()) >= 8) return;
        int level = NIGHTWALKER == null ? 0 : EnchantmentHelper.m_44843_(NIGHTWALKER, minecraft.f_91074_.m_6844_(EquipmentSlot.HEAD));
        if (level <= 0) return;
        // Rewrite every pixel of the 16x16 lightmap, then upload it again
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            // Each pixel is read, transformed and written back in place, so the result builds on
            // vanilla's colour for that cell.
            f_109871_.m_84988_(x, y, Rules.nightwalkerPixel(f_109871_.m_84985_(x, y), level));
        }
        // Called once after the loop, so each update does a single upload.
        f_109870_.m_117985_();
    }
}
