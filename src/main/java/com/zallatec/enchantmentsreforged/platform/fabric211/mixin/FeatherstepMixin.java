/*
 * Cancels emitGameEvent for the field_28155 event when the emitter's comp_713 is a class_3222
 * whose field_6166 stack carries "featherstep". The cancel chance comes from
 * Rules.featherstepChance. As an interface mixin on class_1936, the injected code becomes a
 * default method of that interface.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.class_1304;
import net.minecraft.class_1890;
import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5712;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1936.class)
interface FeatherstepMixin {@Inject(method = "emitGameEvent(Lnet/minecraft/registry/entry/RegistryEntry;Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/world/event/GameEvent$Emitter;)V", at = @At("HEAD"), cancellable = true)
    default void enchantmentsreforged$suppressStep(class_6880<class_5712> event, class_2338 pos, class_5712.class_7397 emitter, CallbackInfo callback) {
        // Compares the comp_349 of each entry rather than the entries themselves. Any other event,
        // or an emitter without a class_3222, leaves the event alone.
        if (event.comp_349() != class_5712.field_28155.comp_349() || !(emitter.comp_713() instanceof class_3222 player)) return;
        // A missing registry id gives level 0, which never cancels. The roll is method_43057 from
        // the player's method_59922, and it must fall strictly below the chance.
        int level = player.method_37908().method_30349().method_30530(class_7924.field_41265)
            .method_55841(class_2960.method_60655("enchantmentsreforged", "featherstep"))
            .map(enchantment -> class_1890.method_8225(enchantment, player.method_6118(class_1304.field_6166))).orElse(0); if (level > 0 && player.method_59922().method_43057() < Rules.featherstepChance(level, 1D, 1D)) callback.cancel(); }
}
