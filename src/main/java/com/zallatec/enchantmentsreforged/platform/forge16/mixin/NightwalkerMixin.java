/*
 * Rewrites the client lightmap while the local player wears a Nightwalker helmet in dim light.
 * After vanilla finishes its lightmap update, each of the 16 by 16 pixels goes through
 * Rules.nightwalkerPixel with the enchantment level. The texture is then refreshed from the edited
 * image.
 */
package com.zallatec.enchantmentsreforged.platform.forge16.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.forge16.Forge16Enchantments;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.NativeImage;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.inventory.EquipmentSlotType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
abstract class NightwalkerMixin {
    @Shadow @Final private NativeImage nativeImage;
    @Shadow @Final private DynamicTexture dynamicTexture;

    @Inject(method = "updateLightmap(F)V", at = @At("TAIL"))
    private void enchantmentsreforged$nightwalker(float delta, CallbackInfo callback) {
        Minecraft client = Minecraft.func_71410_x();
        // Stops when no player or world is loaded, or when the light value at the player's
        // position is 8 or more, so only dim spots are changed.
        if (client.field_71439_g == null || client.field_71441_e == null || client.field_71441_e.func_201696_r(client.field_71439_g.func_233580_cy_()) >= 8) return;
        int level = EnchantmentHelper.func_77506_a(Forge16Enchantments.ALL.get(Definition.NIGHTWALKER).get(), client.field_71439_g.func_184582_a(EquipmentSlotType.HEAD));
        if (level <= 0) return;
        // Each pixel is read and written back in place, so it is transformed once per update,
        // starting from the value vanilla just wrote.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) nativeImage.func_195700_a(x, y, Rules.nightwalkerPixel(nativeImage.func_195709_a(x, y), level));
        // Pushes the edited image into the texture; without it, the changes made after vanilla's
        // own update would stay only in the image.
        dynamicTexture.func_110564_a();
    }
}
