/*
 * Updates every online player at the end of each server tick from the enchantment levels on their
 * equipment. Wall grip and deep lungs change velocity and air directly. Surefooted and trailblazer
 * each keep one movement-speed modifier under a fixed UUID, which is added, replaced or removed
 * each tick to match the amount computed for that tick.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1304;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

/** Per-tick movement and survival enchantments: trailblazer, wall grip, surefooted, deep lungs. */
public final class Fabric16MovementEvents {
    /**
     * Fixed ids let a tick find the modifier added on an earlier tick; the two differ so the two
     * bonuses are tracked apart.
     */
    private static final UUID SPEED_MODIFIER = UUID.fromString("e1993cf4-7b7b-4ec5-81e4-650ce960ef67");
    private static final UUID SUREFOOTED_SPEED = UUID.fromString("96c0b718-44f5-40a7-8c38-6cae1d64d85e");

    private Fabric16MovementEvents() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                update(player);
            }
        });
    }

    private static void update(class_3222 player) {
        int wallGrip = class_1890.method_8225((class_1887) class_2378.field_11160.method_10223(
                        new class_2960("enchantmentsreforged", Definition.WALL_GRIP.id())),
                player.method_6118(class_1304.field_6166));
        class_243 gripVelocity = player.method_18798();
        // Needs field_5976 set and method_24828 false; a fall at -0.4 is clamped to -0.15 and
        // horizontal speed is kept.
        if (wallGrip > 0 && player.field_5976 && !player.method_24828() && gripVelocity.field_1351 < -0.15) {
            player.method_18800(gripVelocity.field_1352, -0.15, gripVelocity.field_1350);
            // The client moves its own player, so the change is sent to it.
            player.field_6037 = true;
        }
        int lungs = class_1890.method_8225((class_1887) class_2378.field_11160.method_10223(
                        new class_2960("enchantmentsreforged", Definition.DEEP_LUNGS.id())),
                player.method_6118(class_1304.field_6169));
        if (lungs > 0) {
            // The result replaces the air value on every tick while the level is above 0.
            player.method_5855(Rules.deepLungsAirSupply(player.method_5669(), player.method_5748(),
                    lungs, player.field_6012, player.method_5869()));
        }

        class_1324 speed = player.method_5996(class_5134.field_23719);
        // Wall grip and deep lungs have already run, so only the two speed bonuses are skipped
        // without the attribute.
        if (speed == null) {
            return;
        }
        int surefooted = class_1890.method_8225((class_1887) class_2378.field_11160.method_10223(
                        new class_2960("enchantmentsreforged", Definition.SUREFOOTED.id())),
                player.method_6118(class_1304.field_6166));
        // Checks the block under the feet. Soul sand and honey are lower than a full block, so the
        // player's own block position is already inside them.
        class_2248 ground = player.field_6002.method_8320(new class_2338(player.method_23317(), player.method_23318() - 0.2, player.method_23321())).method_26204();
        boolean surefootedSurface = ground == class_2246.field_10114 || ground == class_2246.field_22090 ||
                ground == class_2246.field_21211;
        // Bonus is min(0.05, 0.025 × level): 0.025 at level 1, 0.05 from level 2.
        double surefootedAmount = surefooted > 0 && player.method_24828() && surefootedSurface ? Math.min(0.05, 0.025 * surefooted) : 0.0;
        class_1322 surefootedModifier = speed.method_6199(SUREFOOTED_SPEED);
        if (surefootedAmount <= 0.0) {
            if (surefootedModifier != null) {
                speed.method_6200(SUREFOOTED_SPEED);
            }
        } else if (surefootedModifier == null || Math.abs(surefootedModifier.method_6186() - surefootedAmount) > 1.0E-6) {
            if (surefootedModifier != null) {
                speed.method_6200(SUREFOOTED_SPEED);
            }
            speed.method_26835(new class_1322(SUREFOOTED_SPEED, "Enchantments Reforged Surefooted",
                    surefootedAmount, class_1322.class_1323.field_6328));
        }
        int level = class_1890.method_8225((class_1887) class_2378.field_11160.method_10223(
                        new class_2960("enchantmentsreforged", Definition.TRAILBLAZER.id())),
                player.method_6118(class_1304.field_6166));
        // Needs method_5624 and method_24828 true and method_5799 false; the bonus is min(0.06,
        // 0.02 × level), so 0.04 at level 2 and 0.06 from level 3.
        double amount = level > 0 && player.method_5624() && player.method_24828() && !player.method_5799()
                ? Math.min(0.06, 0.02 * level) : 0.0;
        class_1322 current = speed.method_6199(SPEED_MODIFIER);
        if (amount <= 0.0) {
            if (current != null) speed.method_6200(SPEED_MODIFIER);
        } else if (current == null || Math.abs(current.method_6186() - amount) > 1.0E-6) {
            if (current != null) speed.method_6200(SPEED_MODIFIER);
            speed.method_26835(new class_1322(SPEED_MODIFIER, "Enchantments Reforged Trailblazer",
                    amount, class_1322.class_1323.field_6328));
        }
    }
}
