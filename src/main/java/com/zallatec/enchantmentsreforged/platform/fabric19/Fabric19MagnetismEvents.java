/*
 * At the end of each server tick, every player whose field_6012 is a multiple of 5 and whose
 * method_6047 stack has magnetism draws nearby item entities toward a point 0.5 above them. Each
 * player therefore runs on their own five-step schedule. Each item's new velocity comes from
 * Rules.magnetismVelocity, which is given the item's current velocity, its offset to that point
 * and the level.
 */
package com.zallatec.enchantmentsreforged.platform.fabric19;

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

/** Pulls nearby items toward players every 5 ticks. */
public final class Fabric19MagnetismEvents {
    private Fabric19MagnetismEvents() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.field_6012 % 5 != 0) continue;
                class_1799 tool = player.method_6047();
                int level = class_1890.method_8225(class_7923.field_41176.method_10223(
                        new class_2960("enchantmentsreforged", Definition.MAGNETISM.id())), tool);
                if (level <= 0) continue;

                // The radius starts at 3 and grows by one per level, capped at 10: level 2 reaches
                // 5, and level 7 or more reaches 10.
                double radius = Math.min(10.0d, 3.0d + level);
                List<class_1542> items = player.method_14220().method_8390(
                        class_1542.class, player.method_5829().method_1014(radius),
                        nearby -> nearby.method_5805() && !nearby.method_6977());
                class_243 target = player.method_19538().method_1031(0.0d, 0.5d, 0.0d);
                int pulled = 0;
                for (class_1542 item : items) {
                    // The counter rises before the owner check, so skipped items still count
                    // toward the limit of 32 items per pass.
                    if (pulled++ >= 32) break;
                    // Items whose method_24921 is set to a UUID other than the player's are left
                    // alone.
                    if (item.method_24921() != null && !item.method_24921().equals(player.method_5667())) {
                        continue;
                    }
                    class_243 delta = target.method_1020(item.method_19538());
                    // Items whose offset gives a method_1027 below 0.09 keep their current
                    // velocity.
                    if (delta.method_1027() < 0.09d) continue;
                    class_243 current = item.method_18798();
                    Rules.Velocity velocity = Rules.magnetismVelocity(
                            current.field_1352, current.field_1351, current.field_1350,
                            delta.field_1352, delta.field_1351, delta.field_1350,
                            level, 1.0d);
                    item.method_18800(velocity.x(), velocity.y(), velocity.z());
                }
            }
        });
    }
}
