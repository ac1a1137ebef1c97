/*
 * Each server tick checks every online player and heals 0.5 when Recovery is on any of four armor
 * slots, health is below maximum, method_7586 is at least 18 and gamerule class_1928.field_19395
 * is on. Each heal adds 3.0 through method_7583 and sets a per-player cooldown.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1304;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1928;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Server-side healing of wounded, well-fed players wearing Recovery armor, while the gamerule allows it. */
public final class Fabric16RecoveryEvents {
    /**
     * Player age tick before which no heal happens; weak keys let entries go with player objects.
     */
    private static final Map<class_3222, Integer> NEXT_RECOVERY = new WeakHashMap<>();

    private Fabric16RecoveryEvents() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                recover(player);
            }
        });
    }

    private static void recover(class_3222 player) {
        int level = 0;
        class_1887 enchantment = (class_1887) class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", Definition.RECOVERY.id()));
        // The highest level across the four slots counts, not their sum.
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            level = Math.max(level, class_1890.method_8225(enchantment, player.method_6118(slot)));
        }
        if (level <= 0 || player.method_6032() >= player.method_6063() || player.method_7344().method_7586() < 18 ||
                !player.field_6002.method_8450().method_8355(class_1928.field_19395)) {
            return;
        }
        int next = NEXT_RECOVERY.getOrDefault(player, 0);
        if (player.field_6012 < next) {
            return;
        }
        player.method_7344().method_7583(3.0F);
        player.method_6025(0.5F);
        // Cooldown is max(80, 240 / level) with integer division: 240 ticks at level 1, 120 at
        // level 2, 80 from level 3.
        NEXT_RECOVERY.put(player, player.field_6012 + Math.max(80, 240 / level));
    }
}
