/*
 * Cancels emission of game event field_28155 on a class_3218 when its source is a class_3222 whose
 * field_6166 slot carries featherstep. The cancellation happens with probability
 * Rules.featherstepChance(level, 1.0, 1.0). Every other event or source reaches vanilla
 * emitGameEvent untouched.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5712;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
abstract class FeatherstepMixin {
    @Inject(method = "emitGameEvent(Lnet/minecraft/entity/Entity;Lnet/minecraft/world/event/GameEvent;"
            + "Lnet/minecraft/util/math/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$suppressStep(class_1297 source, class_5712 event, class_2338 pos,
                                                   CallbackInfo callback) {
        // Checked first, so the registry lookup and the random roll happen only for this one event
        // from a class_3222.
        if (event != class_5712.field_28155 || !(source instanceof class_3222 player)) {
            return;
        }
        int level = class_1890.method_8225(class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", Definition.FEATHERSTEP.id())),
                player.method_6118(class_1304.field_6166));
        // With level 0 the && short-circuits and no random number is drawn. nextFloat yields
        // values in [0, 1), so a chance of 0.4 cancels about four events in ten, and a chance of 1
        // or more cancels every one.
        if (level > 0 && player.method_6051().nextFloat() < Rules.featherstepChance(level, 1.0, 1.0)) {
            callback.cancel();
        }
    }
}
