/*
 * Lowers the rod wear value returned by the bobber's use method when the rod carries Firm Line.
 * The hook runs after vanilla has computed the value and replaces it through the cancellable
 * return callback. Every early exit leaves vanilla's value in place.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.class_1536;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1536.class)
abstract class FirmLineMixin {
    @Inject(method = "use(Lnet/minecraft/item/ItemStack;)I", at = @At("RETURN"), cancellable = true)
    private void enchantmentsreforged$reduceHookedEntityWear(class_1799 rod, CallbackInfoReturnable<Integer> result) {
        class_1536 bobber = (class_1536) (Object) this;
        // The hook skips client-side worlds, bobbers where method_26957 is null, a wear of zero or
        // less, and owners that are not class_3222.
        if (bobber.method_37908().field_9236 || bobber.method_26957() == null || result.getReturnValue() <= 0 || !(bobber.method_6947() instanceof class_3222 player)) {
            return;
        }
        var entry = player.method_37908().method_30349().method_30530(class_7924.field_41265)
                .method_40264(class_5321.method_29179(class_7924.field_41265, new class_2960("enchantmentsreforged", "firm_line")));
        // An unregistered firm_line key maps to level 0, which returns below.
        int level = entry.map(enchantment -> class_1890.method_8225(enchantment.comp_349(), rod)).orElse(0);
        if (level <= 0) {
            return;
        }
        // The random roll is drawn here and passed to Rules.firmLineWear with the original wear
        // and the level, so any chance logic lives in Rules.
        result.setReturnValue(Rules.firmLineWear(result.getReturnValue(), level, player.method_6051().method_43057()));
    }
}
