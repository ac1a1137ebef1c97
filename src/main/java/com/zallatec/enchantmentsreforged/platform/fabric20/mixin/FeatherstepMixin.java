/*
 * Cancels game events of type class_5712.field_28155 emitted by a player wearing Featherstep, with
 * a chance set by the enchantment level. Because the cancellation happens at the head of the emit
 * method, no listener ever receives the event. The level is read from the static enchantment
 * registry by the id in Definition.FEATHERSTEP.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20.mixin;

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

// The server world implements the method every game event passes through; the world access
// interface only forwards to it, and an interface takes no injector.
@Mixin(class_3218.class)
abstract class FeatherstepMixin {
    @Inject(method = "emitGameEvent(Lnet/minecraft/world/event/GameEvent;Lnet/minecraft/util/math/Vec3d;Lnet/minecraft/world/event/GameEvent$Emitter;)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$suppressStep(class_5712 event, class_243 pos, class_5712.class_7397 emitter, CallbackInfo callback) {
        class_1297 source = emitter.comp_713();
        // An early return covers any other event type, a null emitter source and a source that is
        // not class_3222; the instanceof test also handles the null case.
        if (event != class_5712.field_28155 || !(source instanceof class_3222 player)) {
            return;
        }
        class_1887 enchantment = class_7923.field_41176.method_10223(new class_2960("enchantmentsreforged", Definition.FEATHERSTEP.id()));
        // Only the field_6166 slot is read, so Featherstep on other equipment has no effect.
        int level = class_1890.method_8225(enchantment, player.method_6118(class_1304.field_6166));
        // A random roll is compared against Rules.featherstepChance, called with both multipliers
        // at 1.0. Level 0 short-circuits before any roll is drawn.
        if (level > 0 && player.method_6051().method_43057() < Rules.featherstepChance(level, 1.0, 1.0)) {
            callback.cancel();
        }
    }
}
