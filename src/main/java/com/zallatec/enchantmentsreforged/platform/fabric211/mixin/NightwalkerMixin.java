/*
 * After the client's class_765 update, rewrites the light texture when the local player's
 * field_6169 stack carries "nightwalker" and the world's method_22339 at the player's position is
 * below 8. Each pixel of the shadowed field_4133 image goes through Rules.nightwalkerPixel with
 * the level. field_4138 is then uploaded again so the change takes effect.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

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
     * The key is resolved against the client world's registry on each update, so a world without
     * this id yields level 0.
     */
    private static final class_5321<class_1887> NIGHTWALKER =
        class_5321.method_29179(class_7924.field_41265, class_2960.method_60655("enchantmentsreforged", "nightwalker"));

    @Shadow @Final private class_1011 field_4133;
    @Shadow @Final private class_1043 field_4138;

    @Inject(method = "update(F)V", at = @At("TAIL"))
    private void enchantmentsreforged$nightwalker(float tickDelta, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        // Returns when no player or world is loaded, or at values of 8 or more, leaving the
        // texture as vanilla built it.
        if (client.field_1724 == null || client.field_1687 == null || client.field_1687.method_22339(client.field_1724.method_24515()) >= 8) {
            return;
        }

        int level = client.field_1687.method_30349().method_30530(class_7924.field_41265).method_40264(NIGHTWALKER)
            .map(entry -> class_1890.method_8225(entry, client.field_1724.method_6118(class_1304.field_6169))).orElse(0);
        if (level <= 0) return;

        // While active, every pixel is rewritten on each update, one full pass over height times
        // width.
        for (int y = 0; y < field_4133.method_4323(); y++) {
            for (int x = 0; x < field_4133.method_4307(); x++) {
                field_4133.method_4305(x, y, Rules.nightwalkerPixel(field_4133.method_4315(x, y), level));
            }
        }

        // The image is changed after vanilla's upload, so it has to be uploaded again.
        field_4138.method_4524();
    }
}
