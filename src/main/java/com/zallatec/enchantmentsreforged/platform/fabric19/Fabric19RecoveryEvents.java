/*
 * Runs at the end of every server tick and, for each player with the recovery enchantment on any
 * of the four listed slots, calls method_7344().method_7583(3.0F) and method_6025(0.5F) on a
 * cooldown that shortens with level. register() hooks the tick event, recover() decides per
 * player, and NEXT_RECOVERY holds each player's earliest next field_6012 value.
 */
package com.zallatec.enchantmentsreforged.platform.fabric19;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1304;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1928;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class Fabric19RecoveryEvents {
    /**
     * Weak keys let an entry drop once its player object is otherwise unreachable; a player with
     * no entry reads as 0.
     */
    private static final Map<class_3222, Integer> NEXT_RECOVERY = new WeakHashMap<>();

    private Fabric19RecoveryEvents() {
    }

    /**
     * Each call adds another tick listener, so it belongs in one-time setup.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                recover(player);
            }
        });
    }

    private static void recover(class_3222 player) {
        class_1887 enchantment = class_7923.field_41176.method_10223(new class_2960("enchantmentsreforged",
                Definition.RECOVERY.id()));
        int level = 0;
        // Takes the highest level among the slots, so several enchanted pieces do not add up.
        for (class_1304 slot : new class_1304[]{ class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166 }) {
            level = Math.max(level, class_1890.method_8225(enchantment, player.method_6118(slot)));
        }
        // These checks return before the cooldown is read or written, so no timestamp is stored
        // while a player does not qualify.
        if (level <= 0 || player.method_6032() >= player.method_6063()
                || player.method_7344().method_7586() < 18
                || !player.method_14220().method_8450().method_8355(class_1928.field_19395)) {
            return;
        }
        int next = NEXT_RECOVERY.getOrDefault(player, 0);
        if (player.field_6012 < next) {
            return;
        }
        player.method_7344().method_7583(3.0F);
        player.method_6025(0.5F);
        // Cooldown is max(80, 240 / level): level 1 gives 240, level 2 gives 120, and level 3 or
        // more gives 80.
        NEXT_RECOVERY.put(player, player.field_6012 + Math.max(80, 240 / level));
    }
}
