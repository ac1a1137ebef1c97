package com.zallatec.enchantmentsreforged.platform.fabric16.mixin;

import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.fabric16.Fabric16AdvancedCombat;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1794;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2344;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Prevents farmland trampling by a player holding a hoe with Delicate Touch. */
@Mixin(class_2344.class)
abstract class FarmlandTouchMixin
{
    /**
     * Cancelling at the head skips all of onLandedUpon for that landing, so the fall damage that it
     * would deal is dealt here.
     */
    @Inject(method = "onLandedUpon(Lnet/minecraft/world/World;Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/entity/Entity;F)V",
        at = @At("HEAD"),
        cancellable = true)
    private void enchantmentsreforged$protect(class_1937 world, class_2338 pos, class_1297 entity, float fallDistance,
            CallbackInfo ci)
    {
        // Only players are checked, so other entities land as normal.
        if (!(entity instanceof class_1657 player)) return;
        // Either hand is enough: a class_1794 in the main hand or off hand with Delicate Touch
        // above zero.
        if ((player.method_6047().method_7909() instanceof class_1794
                && Fabric16AdvancedCombat.level(player.method_6047(), Definition.DELICATE_TOUCH) > 0)
                || (player.method_6079().method_7909() instanceof class_1794
                && Fabric16AdvancedCombat.level(player.method_6079(), Definition.DELICATE_TOUCH) > 0))
        {
            ci.cancel();
            entity.method_5747(fallDistance, 1.0F);
        }
    }
}
