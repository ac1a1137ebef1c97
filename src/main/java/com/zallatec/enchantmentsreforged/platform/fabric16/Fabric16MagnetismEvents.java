/*
 * At the end of every server tick, runs for each player whose field_6012 is a multiple of 5. It
 * reads the MAGNETISM level on the stack from method_6047 and gathers class_1542 entities within a
 * radius that grows with that level. Each gathered item gets a new velocity from
 * Rules.magnetismVelocity, aimed at a point 0.5 above the player's position.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class Fabric16MagnetismEvents {
    private Fabric16MagnetismEvents() {} 
    public static void register() { ServerTickEvents.END_SERVER_TICK.register(server -> { for (class_3222 player : server.method_3760().method_14571()) { if (player.field_6012 % 5 != 0) continue; class_1799 tool = player.method_6047();
        int level = class_1890.method_8225(class_2378.field_11160.method_10223(new class_2960(EnchantmentsReforgedFabric16.MOD_ID, Definition.MAGNETISM.id())), tool); if (level <= 0) continue;
        // The radius is 3 plus level, capped at 10: level 2 gives 5, and level 7 or higher gives
        // 10.
        double radius = Math.min(10.0, 3.0 + level); List<class_1542> items = player.field_6002.method_8390(class_1542.class, player.method_5829().method_1014(radius), candidate -> candidate.method_5805() && !candidate.method_6977()); class_243 target = player.method_19538().method_1031(0.0, 0.5, 0.0); int processed = 0;
        // At most 32 items per player per run are checked. The counter goes up before the owner
        // check, so skipped items still use up that limit. An item is skipped when its method_6986
        // is set to an id other than the player's method_5667, or when its offset to the target
        // has method_1027 below 0.09.
        for (class_1542 item : items) { if (processed++ >= 32) break; if (item.method_6986() != null && !item.method_6986().equals(player.method_5667())) continue; class_243 delta = target.method_1020(item.method_19538()); if (delta.method_1027() < 0.09) continue;
            class_243 current = item.method_18798();
            // Takes the current velocity, the offset to the target, the level and a factor of 1.0,
            // and the result fully replaces the item's velocity.
            Rules.Velocity velocity = Rules.magnetismVelocity(current.field_1352, current.field_1351, current.field_1350, delta.field_1352, delta.field_1351, delta.field_1350, level, 1.0);
            item.method_18800(velocity.x(), velocity.y(), velocity.z()); } } }); }
}
