/*
 * Runs after LightTexture's updateLightTexture finishes. When the head-slot item carries
 * Nightwalker and m_46803_ at the f_91074_ block position is below 8, it passes every pixel of the
 * shadowed image through Rules.nightwalkerPixel. It then calls m_117985_ on the shadowed texture.
 */
package com.zallatec.enchantmentsreforged.platform.forge.mixin;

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
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
abstract class NightwalkerMixin {
    /**
     * The key is built from the mod namespace and the Nightwalker id, and is looked up in the
     * f_91073_ registry on every call.
     */
    private static final ResourceKey<Enchantment> NIGHTWALKER = ResourceKey.m_135785_(Registries.f_256762_, new ResourceLocation("enchantmentsreforged", Definition.NIGHTWALKER.id()));
    @Shadow @Final private NativeImage f_109871_;
    @Shadow @Final private DynamicTexture f_109870_;

    @Inject(method = "updateLightTexture(F)V", at = @At("TAIL"))
    private void enchantmentsreforged$nightwalker(float partialTick, CallbackInfo callback) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Exits early when f_91074_ or f_91073_ is null, or when m_46803_ there is 8 or more, so
        // the lightmap stays as the original method built it.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91073_.m_46803_(minecraft.f_91074_.m_20183_()) >= 8) {
            return;
        }
        // The level defaults to 0 when the registry has no entry for the key, and the next check
        // treats that as no effect.
        int level = minecraft.f_91073_.m_9598_().m_255025_(Registries.f_256762_).m_254902_(NIGHTWALKER).map(enchantment -> EnchantmentHelper.m_44843_(enchantment.m_203334_(), minecraft.f_91074_.m_6844_(EquipmentSlot.HEAD))).orElse(0);
        if (level <= 0) {
            return;
        }
        // Adjust every entry of the 16x16 lightmap, then re-upload it
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                f_109871_.m_84988_(x, y, Rules.nightwalkerPixel(f_109871_.m_84985_(x, y), level));
            }
        }
        f_109870_.m_117985_();
    }
}
