/*
 * Forwards each class_1309's onDeath, at its start, to Fabric211Reaper.onDeath with the dying
 * entity and source; all filtering happens there.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric211.Fabric211Reaper;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
abstract class LivingEntityDeathMixin {
    @Inject(method = "onDeath", at = @At("HEAD"))
    private void enchantmentsreforged$reaper(class_1282 source, CallbackInfo callback) {
        Fabric211Reaper.onDeath((class_1309) (Object) this, source);
    }
}
