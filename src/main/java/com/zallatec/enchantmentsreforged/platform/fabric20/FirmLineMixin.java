/*
 * Adjusts the int returned by class_1536's use(ItemStack) for a class_3222 whose rod carries
 * firm_line. The original value, the level and a random float are passed to Rules.firmLineWear.
 * Injecting at RETURN lets the vanilla result be computed first and then replaced.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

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
    private void enchantmentsreforged$reduceHookedEntityWear(class_1799 rod,
                                                            CallbackInfoReturnable<Integer> result) {
        class_1536 hook = (class_1536) (Object) this;
        // Zero or negative results are left as they are, so the rule only ever changes a positive
        // value.
        if (hook.method_37908().field_9236 || hook.method_26957() == null
                || result.getReturnValue() <= 0
                || !(hook.method_6947() instanceof class_3222 player)) {
            return;
        }
        // A missing firm_line registry entry maps to level 0, so the result stays untouched.
        int level = player.method_37908().method_30349().method_30530(class_7924.field_41265)
                .method_40264(class_5321.method_29179(class_7924.field_41265,
                        new class_2960("enchantmentsreforged", "firm_line")))
                .map(entry -> class_1890.method_8225(entry.comp_349(), rod)).orElse(0);
        if (level > 0) {
            result.setReturnValue(Rules.firmLineWear(result.getReturnValue(), level,
                    player.method_6051().method_43057()));
        }
    }
}
