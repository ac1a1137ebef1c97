/*
 * onDeath is called from the onDeath hook in LivingEntityDamageMixin. When a player kills a
 * class_1308 that isn't a class_1657, it may lower the weapon's method_7919 value by one, never
 * below zero. A per-player cooldown in NEXT_USE limits how often this fires; the map is a
 * WeakHashMap, so a player no longer referenced elsewhere drops out of it.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/** Repairs the killing weapon on a chance, with a cooldown per player. */
public final class Fabric20Reaper {
    private static final Map<class_3222, Integer> NEXT_USE = new WeakHashMap<>();

    private Fabric20Reaper() {
    }

    public static void onDeath(class_1309 victim, class_1282 source) {
        if (!(source.method_5529() instanceof class_3222 player)
                || source.method_5526() != source.method_5529()
                || !(victim instanceof class_1308) || victim instanceof class_1657) {
            return;
        }
        class_1799 weapon = player.method_6047();
        int level = class_1890.method_8225(
                (class_1887) class_7923.field_41176.method_10223(
                        new class_2960("enchantmentsreforged", "reaper")), weapon);
        if (level <= 0 || !weapon.method_7986()
                || player.field_6012 < NEXT_USE.getOrDefault(player, 0)
                || player.method_6051().method_43057() >= Math.min(0.35, 0.08 * level)) {
            return;
        }
        weapon.method_7974(Math.max(0, weapon.method_7919() - 1));
        NEXT_USE.put(player, player.field_6012 + 200);
    }
}
