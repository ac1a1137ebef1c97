/*
 * Partly repairs a player's damaged main-hand item after the player directly kills a non-player
 * mob with it, if the item has Reaper. A repair takes one point off the damage, with a chance of
 * min(0.35, 0.08 × level). A successful repair starts a 200-tick cooldown for that player.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class Fabric263Reaper {
    private static final ResourceKey<Enchantment> REAPER = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "reaper"));

    // Tick count at which each player may trigger the repair again.
    private static final Map<ServerPlayer, Integer> NEXT_USE = new WeakHashMap<>();

    private Fabric263Reaper() {}

    public static void register() {
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register(Fabric263Reaper::afterKill);
    }

    private static void afterKill(ServerLevel level, Entity attacker, LivingEntity victim, DamageSource source) {
        if (!(attacker instanceof ServerPlayer player)) return;
        // Both the causing and direct entity must be the player, so projectile kills do not count.
        if (source.getEntity() != player || source.getDirectEntity() != player || !(victim instanceof Mob mob) || mob instanceof Player) return;
        Optional<Holder.Reference<Enchantment>> holder = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(REAPER);
        if (holder.isEmpty()) return;
        ItemStack weapon = player.getMainHandItem();
        int reaperLevel = EnchantmentHelper.getItemEnchantmentLevel(holder.get(), weapon);
        // Level 1 gives a 0.08 chance, level 4 gives 0.32, and level 5 gives 0.40, capped to 0.35.
        // The cooldown is only set after a successful roll.
        if (reaperLevel <= 0 || !weapon.isDamaged() || player.tickCount < NEXT_USE.getOrDefault(player, 0) || player.getRandom().nextFloat() >= Math.min(0.35, 0.08 * reaperLevel)) return;
        // Clamped so damage never drops below 0.
        weapon.setDamageValue(Math.max(0, weapon.getDamageValue() - 1));
        NEXT_USE.put(player, player.tickCount + 200);
    }

}
