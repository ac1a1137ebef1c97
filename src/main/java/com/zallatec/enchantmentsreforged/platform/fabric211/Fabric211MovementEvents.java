/*
 * Runs each online player through update at the end of every server tick. Each enchantment level
 * is read from the registry every tick, from a fixed equipment slot. The only state kept between
 * ticks is the two speed modifiers left on the player's attribute. Velocity effects change motion
 * and mark it to be sent, counter effects step on tick intervals, and the speed modifiers are
 * added, replaced or removed so they match the current amount.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211;

import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1304;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/**
 * Once-per-tick server movement effects for {@code glider}, {@code wall_grip},
 * {@code frostguard} and {@code deep_lungs}, plus the {@code surefooted} and
 * {@code trailblazer} speed bonuses applied as attribute modifiers.
 */
public final class Fabric211MovementEvents {
    /**
     * Fixed modifier ids, so each tick finds and replaces the existing modifier instead of
     * stacking a new one.
     */
    private static final class_2960 SPEED_MODIFIER = class_2960.method_60655("enchantmentsreforged", "trailblazer_speed");
    private static final class_2960 SUREFOOTED_SPEED = class_2960.method_60655("enchantmentsreforged", "surefooted_speed");

    private Fabric211MovementEvents() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                update(player);
            }
        });
    }

    private static void update(class_3222 player) {
        int glider = player.method_37908().method_30349().method_30530(class_7924.field_41265)
            .method_55841(class_2960.method_60655("enchantmentsreforged", "glider"))
            .map(enchantment -> class_1890.method_8225(enchantment, player.method_6118(class_1304.field_6174)))
            .orElse(0);
        class_243 velocity = player.method_18798();
        // Acts only while method_6128 holds and the player is falling. It adds min(0.018, 0.006 ×
        // level) to vertical speed but never beyond 0: level 2 at -0.5 gives -0.488, and level 5
        // at -0.01 gives 0.
        if (glider > 0 && player.method_6128() && velocity.field_1351 < 0) {
            player.method_18800(velocity.field_1352, Math.min(0, velocity.field_1351 + Math.min(0.018, 0.006 * glider)), velocity.field_1350);
            // The client moves its own player, so the change is sent to it.
            player.field_6037 = true;
        }
        int wallGrip = player.method_37908().method_30349().method_30530(class_7924.field_41265)
            .method_55841(class_2960.method_60655("enchantmentsreforged", "wall_grip"))
            .map(enchantment -> class_1890.method_8225(enchantment, player.method_6118(class_1304.field_6166)))
            .orElse(0);
        // Velocity is read again because the glider step may have just changed it.
        velocity = player.method_18798();
        // Clamps the fall to -0.15 while field_5976 is set and the player is off the ground: -0.6
        // becomes -0.15, and -0.1 is left alone.
        if (wallGrip > 0 && player.field_5976 && !player.method_24828() && velocity.field_1351 < -0.15) {
            player.method_18800(velocity.field_1352, -0.15, velocity.field_1350);
            player.field_6037 = true;
        }
        // The strongest frostguard level among the four checked slots counts.
        int frostguard = 0;
        var enchantments = player.method_37908().method_30349().method_30530(class_7924.field_41265);
        Optional<class_6880.class_6883<class_1887>> frostguardEntry =
            enchantments.method_55841(class_2960.method_60655("enchantmentsreforged", "frostguard"));
        if (frostguardEntry.isPresent()) {
            for (class_1304 slot : new class_1304[] { class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166 }) {
                frostguard = Math.max(frostguard, class_1890.method_8225(frostguardEntry.get(), player.method_6118(slot)));
            }
        }
        if (frostguard > 0 && player.method_32312() > 0) {
            // Interval is ceil(10 / min(level, 2)), never below 2: level 1 gives every 10 ticks,
            // and level 2 or more every 5. The counter drops by one when field_6012 is a multiple
            // of the interval.
            int interval = Math.max(2, (int) Math.ceil(10.0 / Math.min(frostguard, 2)));
            if (player.field_6012 % interval == 0) {
                player.method_32317(player.method_32312() - 1);
            }
        }
        int lungs = player.method_37908().method_30349().method_30530(class_7924.field_41265)
            .method_55841(class_2960.method_60655("enchantmentsreforged", "deep_lungs"))
            .map(enchantment -> class_1890.method_8225(enchantment, player.method_6118(class_1304.field_6169)))
            .orElse(0);
        // 80 / min(level, 3) in integer division: level 1 gives 80, level 2 gives 40, and level 3
        // or more gives 26. MAX_VALUE when there is no enchantment keeps the modulo free of a zero
        // divisor.
        int airInterval = lungs > 0 ? 80 / Math.min(lungs, 3) : Integer.MAX_VALUE;
        if (lungs > 0 && player.method_5869() && player.field_6012 % airInterval == 0) {
            // Adds one unit of air, never above method_5748.
            player.method_5855(Math.min(player.method_5748(), player.method_5669() + 1));
        }
        // Without the attribute, both speed steps are skipped, and any modifiers already present
        // are left in place.
        class_1324 speed = player.method_5996(class_5134.field_23719);
        if (speed == null) {
            return;
        }
        // surefooted: speed bonus while standing on certain ground blocks.
        int surefooted = player.method_37908().method_30349().method_30530(class_7924.field_41265)
            .method_55841(class_2960.method_60655("enchantmentsreforged", "surefooted"))
            .map(enchantment -> class_1890.method_8225(enchantment, player.method_6118(class_1304.field_6166)))
            .orElse(0);
        // The block under the feet: soul sand and honey are lower than a full block, so the
        // player's own block position is already inside them.
        var groundBlock = player.method_37908().method_8320(class_2338.method_49637(player.method_23317(), player.method_23318() - 0.2, player.method_23321())).method_26204();
        boolean surface = groundBlock == class_2246.field_10114
            || groundBlock == class_2246.field_22090
            || groundBlock == class_2246.field_21211;
        // min(0.05, 0.025 × level): level 1 gives 0.025, and level 2 or more gives 0.05. It
        // applies only on the ground over one of the three listed blocks.
        double surefootedAmount = surefooted > 0 && player.method_24828() && surface ? Math.min(0.05, 0.025 * surefooted) : 0.0;
        class_1322 surefootedModifier = speed.method_6199(SUREFOOTED_SPEED);
        if (surefootedAmount <= 0) {
            if (surefootedModifier != null) {
                speed.method_6200(SUREFOOTED_SPEED);
            }
        } else if (surefootedModifier == null || Math.abs(surefootedModifier.comp_2449() - surefootedAmount) > 1.0e-6) {
            speed.method_6200(SUREFOOTED_SPEED);
            speed.method_26835(new class_1322(SUREFOOTED_SPEED, surefootedAmount,
                class_1322.class_1323.field_6328));
        }
        int level = player.method_37908().method_30349().method_30530(class_7924.field_41265)
            .method_55841(class_2960.method_60655("enchantmentsreforged", "trailblazer"))
            .map(enchantment -> class_1890.method_8225(enchantment, player.method_6118(class_1304.field_6166)))
            .orElse(0);
        // min(0.06, 0.02 × level): level 2 gives 0.04. It applies only while method_5624 holds,
        // the player is on the ground, and method_5799 is false.
        double amount = level > 0 && player.method_5624() && player.method_24828() && !player.method_5799()
            ? Math.min(0.06, 0.02 * level) : 0.0;
        class_1322 current = speed.method_6199(SPEED_MODIFIER);
        if (amount <= 0) {
            if (current != null) {
                speed.method_6200(SPEED_MODIFIER);
            }
        } else if (current == null || Math.abs(current.comp_2449() - amount) > 1.0e-6) {
            speed.method_6200(SPEED_MODIFIER);
            speed.method_26835(new class_1322(SPEED_MODIFIER, amount, class_1322.class_1323.field_6328));
        }
    }
}
