/*
 * Exposes AbstractArrow's baseDamage field through a generated getter, so other code can read an
 * arrow's base damage.
 */
package com.zallatec.enchantmentsreforged.mixin.neoforge26;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractArrow.class)
public interface NeoForge26AbstractArrowAccessor {

	@Accessor("baseDamage")
	double enchantmentsreforged$getBaseDamage();
}
