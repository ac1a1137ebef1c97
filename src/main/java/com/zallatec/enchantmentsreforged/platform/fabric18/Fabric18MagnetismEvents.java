/*
 * Every 5 field_6012 ticks for each online player, pulls nearby class_1542 entities toward a point
 * 0.5 above the player when the held stack has magnetism, setting each velocity from
 * Rules.magnetismVelocity.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1542;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;

public final class Fabric18MagnetismEvents {
    private Fabric18MagnetismEvents() {}
    public static void register() { ServerTickEvents.END_SERVER_TICK.register(server -> { for (var player : server.method_3760().method_14571()) {
        if (player.field_6012 % 5 != 0) continue; var tool = player.method_6047();
        int level = class_1890.method_8225(class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", Definition.MAGNETISM.id())), tool);
        // Radius is 3 + level, capped at 10: level 2 searches 5, and level 7 or more searches 10.
        if (level <= 0) continue; double radius = Math.min(10.0, 3.0 + level); var items = player.field_6002.method_8390(class_1542.class, player.method_5829().method_1014(radius), item -> item.method_5805() && !item.method_6977());
        var target = player.method_19538().method_1031(0D, .5D, 0D); int processed = 0;
        // Counts every item before the owner check, so at most 32 are looked at per player,
        // skipped ones included; items whose method_6986 names another player are left alone.
        for (var item : items) { if (processed++ >= 32) break; if (item.method_6986() != null && !item.method_6986().equals(player.method_5667())) continue;
            var delta = target.method_1020(item.method_19538()); if (delta.method_1027() < .09D) continue; var current = item.method_18798(); var velocity = Rules.magnetismVelocity(current.field_1352, current.field_1351, current.field_1350, delta.field_1352, delta.field_1351, delta.field_1350, level, 1D); item.method_18800(velocity.x(), velocity.y(), velocity.z()); }
    }}); }
}
