/*
 * Cancels game events of type class_5712.field_28155 whose emitter is a class_3222 wearing
 * Featherstep in the field_6166 slot. It does this on a random chance from
 * Rules.featherstepChance. Other event types, and emitters that aren't a class_3222, pass through
 * untouched.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5712;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
abstract class FeatherstepMixin {
    /**
     * Cancelling at the start of emitGameEvent means the event is never emitted. The server world
     * implements the method that every game event passes through; the world access interface only
     * forwards to it.
     */
    @Inject(method = "emitGameEvent(Lnet/minecraft/world/event/GameEvent;Lnet/minecraft/util/math/Vec3d;Lnet/minecraft/world/event/GameEvent$Emitter;)V",
            at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$suppressStep(class_5712 event, class_243 pos,
                                                   class_5712.class_7397 emitter, CallbackInfo callback) {
        // The cheap type check comes first, so most events leave before any registry lookup.
        if (event != class_5712.field_28155) {
            return;
        }
        // comp_713 may be null here; the instanceof check below fails for null and returns.
        class_1297 source = emitter.comp_713();
        if (!(source instanceof class_3222 player)) {
            return;
        }
        int level = class_1890.method_8225((class_1887) class_7923.field_41176.method_10223(
                        new class_2960("enchantmentsreforged", Definition.FEATHERSTEP.id())),
                player.method_6118(class_1304.field_6166));
        // Because of short-circuiting, the random draw happens only at level > 0, so players
        // without the enchantment consume no random values.
        if (level > 0 && player.method_6051().method_43057()
                < Rules.featherstepChance(level, 1.0, 1.0)) {
            callback.cancel();
        }
    }
}
