/*
 * Runs over the player list at every server tick and, when that player's field_6012 is a multiple
 * of 5, nudges nearby class_1542 entities toward a point 0.5 above the player. The Magnetism level
 * on the method_6047 stack sets how far the search box grows (3 + level, capped at 10) and the
 * pull (0.025 per level, up to three levels). The new velocity's length is capped at 0.5.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1542;
import net.minecraft.class_1890;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7924;

/** Pulls nearby dropped items toward players holding a Magnetism tool every five ticks. */
public final class Fabric211Magnetism {
    private static final class_2960 MAGNETISM = class_2960.method_60655("enchantmentsreforged", "magnetism");

    private Fabric211Magnetism() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                playerTick(player);
            }
        });
    }

    private static void playerTick(class_3222 player) {
        // The counter is the player's own, so players whose counters differ act on different
        // ticks.
        if (player.field_6012 % 5 != 0) return;
        int level = player.method_37908().method_30349().method_30530(class_7924.field_41265)
                .method_55841(MAGNETISM)
                .map(enchantment -> class_1890.method_8225(enchantment, player.method_6047()))
                .orElse(0);
        if (level <= 0) return;
        // Level 2 grows the box by 5; level 7 and above gives 10.
        double radius = Math.min(10.0D, 3.0D + level);
        class_238 box = player.method_5829().method_1014(radius);
        List<class_1542> items = player.method_37908().method_8390(class_1542.class, box, item -> item.method_5805() && !item.method_6977());
        class_243 target = player.method_19538().method_1031(0.0D, 0.5D, 0.0D);
        int processed = 0;
        for (class_1542 item : items) {
            // At most 32 list entries are looked at per call, counting those skipped below.
            if (processed++ >= 32) break;
            // Items whose method_24921 is set to another entity are left alone.
            if (item.method_24921() != null && item.method_24921() != player) continue;
            class_243 toPlayer = target.method_1020(item.method_19538());
            // A squared distance under 0.09 is a distance under 0.3; the length check below
            // repeats that and also rejects non-finite lengths.
            if (toPlayer.method_1027() < 0.09D) continue;
            class_243 velocity = item.method_18798();
            double length = toPlayer.method_1033();
            if (!Double.isFinite(length) || length < 0.3D) continue;
            // The pull is 0.025, 0.05 or 0.075 for level 1, 2, and 3 or higher.
            double force = 0.025D * Math.min(level, 3);
            double x = velocity.field_1352 + (toPlayer.field_1352 / length) * force;
            double y = velocity.field_1351 + (toPlayer.field_1351 / length) * force;
            double z = velocity.field_1350 + (toPlayer.field_1350 / length) * force;
            double speed = Math.sqrt(x * x + y * y + z * z);
            // A non-finite speed stops the item; above 0.5 the vector is scaled down to length
            // 0.5, so a speed of 1.0 halves each component.
            if (!Double.isFinite(speed)) {
                x = 0.0D;
                y = 0.0D;
                z = 0.0D;
            } else if (speed > 0.5D) {
                double scale = 0.5D / speed;
                x *= scale;
                y *= scale;
                z *= scale;
            }
            item.method_18800(x, y, z);
        }
    }
}
