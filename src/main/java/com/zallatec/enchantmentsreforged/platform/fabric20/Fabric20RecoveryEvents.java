/*
 * At the end of every server tick, recover checks each player's armor for Recovery. When all
 * conditions hold, it adds 3.0 through method_7583 and heals 0.5 through method_6025.
 * NEXT_RECOVERY is weakly keyed by player and holds the earliest field_6012 value at which the
 * next heal may happen.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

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

/** Heals well-fed players wearing Recovery armor, at the cost of exhaustion, with a cooldown. */
public final class Fabric20RecoveryEvents {
    private static final Map<class_3222, Integer> NEXT_RECOVERY = new WeakHashMap<>();

    private Fabric20RecoveryEvents() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                recover(player);
            }
        });
    }

    private static void recover(class_3222 player) {
        int level = 0;
        class_1887 enchantment = (class_1887) class_7923.field_41176.method_10223(
                new class_2960("enchantmentsreforged", Definition.RECOVERY.id()));
        // The highest level among the four armor slots counts, not the sum.
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166}) {
            level = Math.max(level, class_1890.method_8225(enchantment, player.method_6118(slot)));
        }
        if (level <= 0 || player.method_6032() >= player.method_6063()
                || player.method_7344().method_7586() < 18
                || !player.method_37908().method_8450()
                        .method_8355(class_1928.field_19395)) {
            return;
        }
        int next = NEXT_RECOVERY.getOrDefault(player, 0);
        if (player.field_6012 < next) {
            return;
        }
        player.method_7344().method_7583(3.0f);
        player.method_6025(0.5f);
        // The cooldown is max(80, 240 / level) with integer division: level 1 waits 240, level 2
        // waits 120, and level 3 or more waits 80. It is set only after a heal, so failing a
        // condition doesn't delay the next try.
        NEXT_RECOVERY.put(player, player.field_6012 + Math.max(80, 240 / level));
    }
}
