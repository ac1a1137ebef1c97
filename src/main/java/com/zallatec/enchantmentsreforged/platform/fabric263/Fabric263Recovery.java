/*
 * Heals a player slowly from Recovery armour, meant to be called once per player tick. It takes
 * the highest Recovery level found on the four armour pieces. It heals 0.5 health for 3.0
 * exhaustion, only while the player is hurt, has at least 18 food and natural regeneration is on.
 * After a heal, the next one waits max(80, 240 / level) ticks.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.gamerules.GameRules;

public final class Fabric263Recovery {
    private static final ResourceKey<Enchantment> RECOVERY = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "recovery"));
    // Tick count at which each player may heal again.
    private static final Map<ServerPlayer, Integer> NEXT_RECOVERY = new WeakHashMap<>();

    private Fabric263Recovery() {}

    public static void playerTick(ServerPlayer player) {
        int level = 0;
        Registry<Enchantment> enchantments = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Optional<Holder.Reference<Enchantment>> entry = enchantments.get(RECOVERY);
        if (entry.isPresent()) {
            // Only armour slots count, so Recovery on a held item has no effect.
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                level = Math.max(level, EnchantmentHelper.getItemEnchantmentLevel(entry.get(), player.getItemBySlot(slot)));
            }
        }
        if (level <= 0 || player.getHealth() >= player.getMaxHealth() || player.getFoodData().getFoodLevel() < 18 || !player.level().getGameRules().get(GameRules.NATURAL_HEALTH_REGENERATION)) return;
        int next = NEXT_RECOVERY.getOrDefault(player, 0);
        if (player.tickCount < next) return;
        player.getFoodData().addExhaustion(3.0f);
        player.heal(0.5f);
        // Level 1 waits 240 ticks, level 2 waits 120 and level 3 waits 80. Level 4 would give 60
        // but is floored to 80.
        NEXT_RECOVERY.put(player, player.tickCount + Math.max(80, 240 / level));
    }
}
