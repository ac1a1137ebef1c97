/*
 * Mixin accessor that exposes an arrow's private baseDamage field as a getter on any AbstractArrow
 * cast to this interface.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {
    @Accessor("baseDamage") double enchantmentsreforged$getBaseDamage();
}
