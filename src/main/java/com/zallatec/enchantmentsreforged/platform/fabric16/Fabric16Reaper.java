/*
 * Handles a death passed to onDeath: a direct kill of a non-player class_1308 by a server player
 * holding a reaper weapon may take one point off the weapon's damage value. NEXT_USE keeps each
 * player's cooldown.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** On a direct kill of a mob by a player, may repair one point of the weapon's damage, at most once per 200 ticks. */
public final class Fabric16Reaper {
    /**
     * Player age tick (field_6012) from which each player may trigger again; weak keys let an
     * entry go once its player object is unreferenced.
     */
    private static final Map<class_3222, Integer> NEXT_USE = new WeakHashMap<>();

    private Fabric16Reaper() {}

    public static void onDeath(class_1309 victim, class_1282 source) {
        // Requiring method_5526 to equal method_5529 rejects kills whose direct source is not the
        // killer.
        if (!(source.method_5529() instanceof class_3222 player) ||
                source.method_5526() != source.method_5529() || !(victim instanceof class_1308) || victim instanceof class_1657) {
            return;
        }
        class_1799 weapon = player.method_6047();
        int level = class_1890.method_8225((class_1887) class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", "reaper")), weapon);
        // Chance is min(0.35, 0.08 × level): 8% at level 1, 32% at level 4, 35% from level 5; a
        // player with no entry may trigger at once.
        if (level <= 0 || !weapon.method_7986() || player.field_6012 < NEXT_USE.getOrDefault(player, 0) ||
                player.method_6051().nextFloat() >= Math.min(0.35, 0.08 * level)) {
            return;
        }
        // Damage is floored at 0, and the 200-tick cooldown starts only after a repair.
        weapon.method_7974(Math.max(0, weapon.method_7919() - 1));
        NEXT_USE.put(player, player.field_6012 + 200);
    }
}
