/*
 * Mixin invoker that lets other code call an Arrow's non-public getPotionContents method and get
 * the potion contents the arrow carries.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.alchemy.PotionContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Arrow.class)
public interface ArrowAccessor {
    @Invoker("getPotionContents") PotionContents enchantmentsreforged$getPotionContents();
}
