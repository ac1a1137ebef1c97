/*
 * Runs at the start of ServerLevel.gameEvent and, for GameEvent.f_157785_ raised by a server
 * player, may cancel the whole call so vanilla never handles that event. The chance comes from
 * Rules.featherstepChance, given the Featherstep level on the player's feet-slot item and the
 * preset-adjusted chance and strength from Forge17ServerConfig.
 */
package com.zallatec.enchantmentsreforged.platform.forge17.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.forge17.Forge17Enchantments;
import com.zallatec.enchantmentsreforged.platform.forge17.Forge17ServerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.gameevent.GameEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
abstract class Forge17FeatherstepMixin {
    @Inject(method = "gameEvent(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/gameevent/GameEvent;Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$suppressStep(Entity source, GameEvent event, BlockPos position, CallbackInfo info) {
        // Any other event, or a source that is not a ServerPlayer, leaves vanilla behaviour
        // untouched.
        if (event != GameEvent.f_157785_ || !(source instanceof ServerPlayer player)) return;
        int level = EnchantmentHelper.m_44843_(Forge17Enchantments.ALL.get(Definition.FEATHERSTEP).get(), player.m_6844_(EquipmentSlot.FEET));
        // The enabled check and level > 0 short-circuit first, so the player's random is drawn
        // only when the enchantment can apply.
        if (Forge17ServerConfig.enabled(Definition.FEATHERSTEP) && level > 0 && player.m_21187_().nextFloat()
                < Rules.featherstepChance(level, Forge17ServerConfig.chance(), Forge17ServerConfig.strength())) {
            // Cancelling at HEAD skips the rest of the vanilla method for this event.
            info.cancel();
        }
    }
}
