/*
 * At the end of every server tick, checks each player from method_14571 for the highest "recovery"
 * level across four class_1304 slots. The player must be below method_6063, have a method_7586
 * value of at least 18, and be in a world with the field_19395 rule on. Such a player gets
 * method_7583(3.0F) and method_6025(0.5F), and then a cooldown is stored in NEXT_RECOVERY.
 * register must be called once at setup, since each call adds another listener.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1304;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1928;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

public final class Fabric211RecoveryEvents {
    private static final class_2960 RECOVERY = class_2960.method_60655("enchantmentsreforged", "recovery");
    /**
     * Per-player field_6012 stamp before which recover does nothing; weak keys, and an absent
     * entry means 0.
     */
    private static final Map<class_3222, Integer> NEXT_RECOVERY = new WeakHashMap<>();

    private Fabric211RecoveryEvents() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> server.method_3760().method_14571().forEach(Fabric211RecoveryEvents::recover));
    }

    private static void recover(class_3222 player) {
        class_2378<class_1887> registry = player.method_37908().method_30349().method_30530(class_7924.field_41265);
        int level = 0;
        Optional<class_6880.class_6883<class_1887>> entry = registry.method_55841(RECOVERY);
        if (entry.isPresent()) {
            // Takes the maximum over the four slots, so pieces with levels 1 and 3 count as 3, not
            // 4.
            for (class_1304 slot : new class_1304[] {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
                level = Math.max(level, class_1890.method_8225(entry.get(), player.method_6118(slot)));
            }
        }
        if (level <= 0 || player.method_6032() >= player.method_6063()
                || player.method_7344().method_7586() < 18 || !player.method_37908().method_8450().method_8355(class_1928.field_19395)) {
            return;
        }
        int next = NEXT_RECOVERY.getOrDefault(player, 0);
        if (player.field_6012 < next) {
            return;
        }
        player.method_7344().method_7583(3.0F);
        player.method_6025(0.5F);
        // The interval is 240 / level ticks with a floor of 80: level 1 waits 240, level 2 waits
        // 120, and level 3 or more waits 80. level is positive here, so the division cannot be by
        // zero.
        NEXT_RECOVERY.put(player, player.field_6012 + Math.max(80, 240 / level));
    }
}
