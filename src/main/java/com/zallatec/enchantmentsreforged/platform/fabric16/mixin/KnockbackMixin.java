/*
 * Reduces incoming knockback by rewriting the first float argument of takeKnockback at its head,
 * before any of that method's code reads it.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.fabric16.Fabric16AdvancedCombat;

import net.minecraft.class_1304;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Scales knockback strength by the wearer's highest Steadfast armor level. */
@Mixin(class_1309.class)
abstract class KnockbackMixin
{
    @ModifyVariable(
        method = "takeKnockback(FDD)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private float enchantmentsreforged$steadfast(float strength)
    {
        class_1309 wearer = (class_1309) (Object) this;
        int level = 0;
        // Only the highest Steadfast level among these four slots counts. Levels on several pieces
        // never stack, so two pieces at level 2 act as level 2.
        for (class_1304 slot : new class_1304[]
        {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166
        })
        {
            level = Math.max(level, Fabric16AdvancedCombat.level(wearer.method_6118(slot), Definition.STEADFAST));
        }
        // The strength is multiplied by one minus Rules.reduction(level, 0.10, 0.30), computed as
        // a double and narrowed back to float.
        return (float) (strength * (1.0 - Rules.reduction(level, 0.10, 0.30)));
    }
}
