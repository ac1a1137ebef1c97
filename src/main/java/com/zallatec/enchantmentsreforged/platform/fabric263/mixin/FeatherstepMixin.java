/*
 * Cancels some step game events before the level sends them to listeners. When a server player
 * wears boots with featherstep, each step event is dropped with a chance from
 * Rules.featherstepChance, so anything listening for that step never receives it.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.gameevent.GameEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * LevelAccessor is an interface, so the handler is injected as a default method.
 */
@Mixin(LevelAccessor.class)
interface FeatherstepMixin {
    @Inject(method = "gameEvent(Lnet/minecraft/core/Holder;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/gameevent/GameEvent$Context;)V",
            at = @At("HEAD"), cancellable = true)
    default void enchantmentsreforged$suppressStep(final Holder<GameEvent> event,
            final BlockPos ignored, final GameEvent.Context context, final CallbackInfo callback) {
        // Only step events can be suppressed; every other event goes through.
        if (!event.equals(GameEvent.STEP)) {
            return;
        }
        final Entity source = context.sourceEntity();
        // Events with no source entity, or caused by anything other than a server player, fail
        // this check and are never cancelled.
        if (!(source instanceof final ServerPlayer player)) {
            return;
        }
        final ResourceKey<Enchantment> key =
                ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(
                        "enchantmentsreforged", "featherstep"));
        final int level = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key)
                .map(entry -> EnchantmentHelper
                        .getItemEnchantmentLevel(entry, player.getItemBySlot(EquipmentSlot.FEET)))
                .orElse(0);
        // Each step is rolled on its own. With level 0 or no registered entry, the check
        // short-circuits before any random number is drawn.
        if (level > 0 && player.getRandom().nextFloat() < Rules.featherstepChance(level, 1.0D, 1.0D)) {
            callback.cancel();
        }
    }
}
