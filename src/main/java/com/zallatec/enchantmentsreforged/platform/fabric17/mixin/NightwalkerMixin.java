/*
 * Rewrites the client lightmap image after update on class_765 has run. This happens only when the
 * local player has nightwalker in slot field_6169 and method_22339 at their position is below 8.
 * Every pixel goes through Rules.nightwalkerPixel, and then method_4524 is called on the shadowed
 * field_4138.
 */
package com.zallatec.enchantmentsreforged.platform.fabric17.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1304;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_765.class)
abstract class NightwalkerMixin {
    /**
     * Resolved once, when this class is initialized, rather than on each update call as the other
     * hooks do.
     */
    private static final class_1887 NIGHTWALKER =
            class_2378.field_11160.method_10223(
                    new class_2960("enchantmentsreforged", "nightwalker"));

    /**
     * Shadowed so the handler can read and write the target's own image and texture fields.
     */
    @Shadow @Final private class_1011 field_4133;
    @Shadow @Final private class_1043 field_4138;

    /**
     * Running at the tail means vanilla has already filled the image, so these writes replace its
     * values on every update.
     */
    @Inject(method = "update(F)V", at = @At("TAIL"))
    private void enchantmentsreforged$nightwalker(float tickDelta, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        // The order matters: field_1724 and field_1687 must be non-null before method_22339 is
        // called on them. Values 0 to 7 continue, and 8 and above return.
        if (client.field_1724 == null
                || client.field_1687 == null
                || client.field_1687.method_22339(client.field_1724.method_24515()) >= 8) {
            return;
        }
        int level = class_1890.method_8225(NIGHTWALKER, client.field_1724.method_6118(class_1304.field_6169));
        if (level <= 0) {
            return;
        }
        // Rewrite every lightmap pixel, then push the image to the GPU texture
        for (int y = 0; y < field_4133.method_4323(); y++) {
            for (int x = 0; x < field_4133.method_4307(); x++) {
                field_4133.method_4305(x, y, Rules.nightwalkerPixel(field_4133.method_4315(x, y), level));
            }
        }
        field_4138.method_4524();
    }
}
