/*
 * At the end of every server tick, pulls nearby dropped items toward each player whose held tool
 * has the magnetism enchantment. On ticks where the player's own counter is a multiple of 5, it
 * gathers live item entities in the player's box grown by a level-based radius. It then sets each
 * item's velocity from Rules.magnetismVelocity, aimed at a point half a block above the player.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class Fabric20MagnetismEvents {
    private Fabric20MagnetismEvents() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                // Only pull items every fifth tick per player
                if (player.field_6012 % 5 != 0) {
                    continue;
                }
                class_1799 tool = player.method_6047();
                int level = class_1890.method_8225(class_7923.field_41176.method_10223(
                        new class_2960("enchantmentsreforged", Definition.MAGNETISM.id())), tool);
                if (level <= 0) {
                    continue;
                }
                // Level 1 gives a radius of 4 blocks; level 7 and above reach the 10-block cap.
                double radius = Math.min(10.0, 3.0 + level);
                List<class_1542> items = player.method_37908().method_8390(
                        class_1542.class,
                        player.method_5829().method_1014(radius),
                        entity -> entity.method_5805() && !entity.method_6977()
                );
                class_243 target = player.method_19538().method_1031(0.0, 0.5, 0.0);
                int processed = 0;
                for (class_1542 item : items) {
                    // At most 32 items are handled per player per pass; the counter rises before
                    // the checks, so skipped items still use up the budget.
                    if (processed++ >= 32) {
                        break;
                    }
                    // Items tied to another player's UUID are left alone.
                    if (item.method_24921() != null && !item.method_24921().equals(player.method_5667())) {
                        continue;
                    }
                    class_243 delta = target.method_1020(item.method_19538());
                    // Items within 0.3 blocks (squared distance 0.09) are not pushed further.
                    if (delta.method_1027() < 0.09) {
                        continue;
                    }
                    class_243 current = item.method_18798();
                    // Passes the current velocity, the offset to the target, the level and a
                    // factor of 1.0.
                    Rules.Velocity velocity = Rules.magnetismVelocity(
                            current.field_1352, current.field_1351, current.field_1350,
                            delta.field_1352, delta.field_1351, delta.field_1350, level, 1.0);
                    item.method_18800(velocity.x(), velocity.y(), velocity.z());
                }
            }
        });
    }
}
