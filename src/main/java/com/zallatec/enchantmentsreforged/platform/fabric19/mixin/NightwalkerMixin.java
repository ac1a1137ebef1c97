/*
 * After class_765's update(F) finishes, rewrites every pixel of the shadowed field_4133 through
 * Rules.nightwalkerPixel, then calls method_4524 on field_4138. This happens only when the client
 * player wears nightwalker on the field_6169 slot and method_22339 for the player's block position
 * returns less than 8. Nothing changes when either client field is null, the value is 8 or more,
 * or the level is 0.
 */
package com.zallatec.enchantmentsreforged.platform.fabric19.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1304;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_765;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_765.class)
abstract class NightwalkerMixin {
    /**
     * The key is built once and resolved against the client world's registry on each update, so a
     * missing entry gives level 0.
     */
    private static final class_5321<class_1887> NIGHTWALKER = class_5321.method_29179(class_7924.field_41265,
            new class_2960("enchantmentsreforged", "nightwalker"));

    /**
     * Shadowing gives the mixin direct access to the target's private final fields.
     */
    @Shadow
    @Final
    private class_1011 field_4133;

    @Shadow
    @Final
    private class_1043 field_4138;

    @Inject(method = "update(F)V", at = @At("TAIL"))
    private void enchantmentsreforged$nightwalker(float tickDelta, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null
                || client.field_1687.method_22339(client.field_1724.method_24515()) >= 8) {
            return;
        }
        int level = client.field_1687.method_30349().method_30530(class_7924.field_41265).method_40264(NIGHTWALKER)
                .map(holder -> class_1890.method_8225(holder.comp_349(),
                        client.field_1724.method_6118(class_1304.field_6169))).orElse(0);
        if (level <= 0) {
            return;
        }
        // Covers every row y and column x, passing the current pixel and the level to
        // Rules.nightwalkerPixel and writing the result back in place.
        for (int y = 0; y < field_4133.method_4323(); y++) {
            for (int x = 0; x < field_4133.method_4307(); x++) {
                field_4133.method_4305(x, y, Rules.nightwalkerPixel(field_4133.method_4315(x, y), level));
            }
        }
        // Called once, after the whole pixel pass has finished.
        field_4138.method_4524();
    }
}
