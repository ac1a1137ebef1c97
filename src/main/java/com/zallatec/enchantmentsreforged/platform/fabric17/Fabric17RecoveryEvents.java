/*
 * Runs after every server tick and, for each entry of server.method_3760().method_14571(), applies
 * the recovery enchantment. The highest recovery level across four equipment slots decides whether
 * anything happens and how long the wait is until the next time. NEXT_RECOVERY holds each player's
 * due value and is read and written only by recover, from the tick callback.
 */
package com.zallatec.enchantmentsreforged.platform.fabric17;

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

public final class Fabric17RecoveryEvents {
    /**
     * Maps each player to the field_6012 value at which the next recovery may fire. Weak keys let
     * an entry go once its player object is no longer referenced elsewhere.
     */
    private static final Map<class_3222, Integer> NEXT_RECOVERY = new WeakHashMap<>();

    private Fabric17RecoveryEvents() {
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
        var enchantment = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", Definition.RECOVERY.id()));
        for (class_1304 slot : new class_1304[] {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            level = Math.max(level, class_1890.method_8225(enchantment, player.method_6118(slot)));
        }
        if (level <= 0 || player.method_6032() >= player.method_6063() || player.method_7344().method_7586() < 18) {
            return;
        }
        if (!player.field_6002.method_8450().method_8355(class_1928.field_19395)) {
            return;
        }
        // A player without an entry defaults to 0, so their first recovery is not held back by a
        // cooldown.
        int next = NEXT_RECOVERY.getOrDefault(player, 0);
        if (player.field_6012 < next) {
            return;
        }
        player.method_7344().method_7583(3.0F);
        player.method_6025(0.5F);
        // The cooldown uses integer division with a floor of 80. Level 1 waits 240 and level 2
        // waits 120. Level 3 and above wait 80, since level 4 gives 60, which is raised to 80.
        NEXT_RECOVERY.put(player, player.field_6012 + Math.max(80, 240 / level));
    }
}
