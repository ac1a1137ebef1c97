/*
 * releaseUsing is bracketed by two injections: the head stores the stack, level and user in a
 * thread-local context, and every return clears it. In between, the draw-tick argument passed to
 * getPowerForTime is rewritten by the quickdraw rule. The context is needed because that handler
 * only receives the int. Separately, the projectile's divergence in shootProjectile is scaled down
 * by the steady aim level of the user's main-hand item.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.platform.fabric263.Fabric263AdvancedCombat;
import com.zallatec.enchantmentsreforged.platform.fabric263.Fabric263QuickdrawContext;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BowItem.class)
abstract class BowItemMixin {
    private static final ResourceKey<Enchantment> QUICKDRAW =
            ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "quickdraw"));

    /**
     * releaseUsing returns a boolean, which is why the callback is a CallbackInfoReturnable.
     */
    @Inject(method = "releaseUsing", at = @At("HEAD"))
    private void enchantmentsreforged$setQuickdrawContext(
            final ItemStack stack, final Level level, final LivingEntity user, final int timeLeft, final CallbackInfoReturnable<Boolean> callback) {
        Fabric263QuickdrawContext.CURRENT.set(new Fabric263QuickdrawContext.Use(stack, level, user));
    }

    /**
     * Clearing on return keeps a later getPowerForTime call on the same thread from reading this
     * use's stack and user.
     */
    @Inject(method = "releaseUsing", at = @At("RETURN"))
    private void enchantmentsreforged$clearQuickdrawContext(
            final ItemStack stack, final Level level, final LivingEntity user, final int timeLeft, final CallbackInfoReturnable<Boolean> callback) {
        Fabric263QuickdrawContext.CURRENT.remove();
    }

    @ModifyArg(method = "releaseUsing", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/BowItem;getPowerForTime(I)F"), index = 0)
    private int enchantmentsreforged$quickdraw(final int drawTicks) {
        final Fabric263QuickdrawContext.Use use = Fabric263QuickdrawContext.CURRENT.get();
        // Without a stored context, the draw time passes through unchanged.
        if (use == null) {
            return drawTicks;
        }
        final Optional<Holder.Reference<Enchantment>> entry = use.level
                .registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(QUICKDRAW);
        if (entry.isEmpty()) {
            return drawTicks;
        }
        final int enchantmentLevel = EnchantmentHelper.getItemEnchantmentLevel(entry.get(), use.stack);
        // With no quickdraw on the drawn stack, the game computes bow power from the real draw
        // ticks.
        return enchantmentLevel > 0 ? Rules.quickdrawCharge(drawTicks, enchantmentLevel, 1.0D) : drawTicks;
    }

    /**
     * ordinal 1 selects the second float parameter, the divergence; velocity is ordinal 0.
     */
    @ModifyVariable(method = "shootProjectile", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private float enchantmentsreforged$steadyAim(
            final float divergence, final LivingEntity user, final Projectile projectile, final int power,
            final float velocity, final float originalDivergence, final float pitch, final LivingEntity target) {
        final int level = Fabric263AdvancedCombat.level(user, user.getMainHandItem(), "steady_aim");
        // The multiplier is 0.95 - 0.05 per level, with levels capped at 3: level 1 gives 0.90,
        // level 2 gives 0.85, and level 3 or more gives 0.80. A divergence of 1.0 at level 2
        // becomes 0.85.
        return level > 0 ? divergence * Math.max(0.5F, 0.95F - 0.05F * Math.min(3, level)) : divergence;
    }
}
