/*
 * Applies armor enchantment effects to every player in server.method_3760().method_14571() at the
 * end of each server tick. register hooks the tick and update handles one player: it reads each
 * enchantment level from the equipment, adjusts velocity for Glider and Wall Grip, lowers
 * method_32312 for Frostguard and rewrites the value set through method_5855 for Deep Lungs. It
 * then keeps two speed attribute modifiers in step with the player's current state. The only state
 * kept between ticks is those modifiers, which update finds again each tick by their fixed UUIDs.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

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
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_7923;

/** Per-tick movement effects of armor enchantments. */
public final class Fabric20MovementEvents {
    /**
     * Fixed ids let update find, compare and remove its own modifiers each tick; the two must
     * differ so that Surefooted and Trailblazer never replace each other.
     */
    private static final UUID SPEED_MODIFIER = UUID.fromString("e1993cf4-7b7b-4ec5-81e4-650ce960ef67");
    private static final UUID SUREFOOTED_SPEED =
            UUID.fromString("96c0b718-44f5-40a7-8c38-6cae1d64d85e");

    private Fabric20MovementEvents() {
    }

    public static void register() {
        // Each call adds another listener, so register must run once, or every effect applies
        // twice per tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                update(player);
            }
        });
    }

    private static void update(class_3222 player) {
        int glider = class_1890.method_8225(
                (class_1887) class_7923.field_41176.method_10223(
                        new class_2960("enchantmentsreforged", Definition.GLIDER.id())),
                player.method_6118(class_1304.field_6174));
        class_243 gliderVelocity = player.method_18798();
        // Glider adds 0.006 per level, capped at 0.018, to a downward second component, and
        // Math.min(0.0, ...) stops it from turning upward. Level 2 at -0.5 gives -0.488; at -0.01
        // it gives 0.0, not +0.002.
        if (glider > 0 && player.method_6128() && gliderVelocity.field_1351 < 0.0) {
            player.method_18800(gliderVelocity.field_1352,
                    Math.min(0.0, gliderVelocity.field_1351 + Math.min(0.018, 0.006 * glider)),
                    gliderVelocity.field_1350);
            // The client moves its own player, so the change is sent to it.
            player.field_6037 = true;
        }
        int wallGrip = class_1890.method_8225(
                (class_1887) class_7923.field_41176.method_10223(
                        new class_2960("enchantmentsreforged", Definition.WALL_GRIP.id())),
                player.method_6118(class_1304.field_6166));
        // The velocity is read again because the Glider step may have just replaced it.
        class_243 gripVelocity = player.method_18798();
        if (wallGrip > 0 && player.field_5976 && !player.method_24828()
                && gripVelocity.field_1351 < -0.15) {
            // Only falls faster than -0.15 are clamped: -0.4 becomes -0.15, while -0.1 or any
            // upward speed is left alone.
            player.method_18800(gripVelocity.field_1352, -0.15, gripVelocity.field_1350);
            player.field_6037 = true;
        }
        int frostguard = 0;
        class_1887 frostguardEnchantment = (class_1887) class_7923.field_41176.method_10223(
                new class_2960("enchantmentsreforged", Definition.FROSTGUARD.id()));
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166}) {
            frostguard = Math.max(frostguard, class_1890.method_8225(
                    frostguardEnchantment, player.method_6118(slot)));
        }
        if (frostguard > 0 && player.method_32312() > 0) {
            // Frostguard uses the highest level on any armor slot, not the sum. Level 1 gives
            // ceil(10/1) = 10 and level 2 or more gives 5, so method_32312 drops by one on every
            // 10th or 5th field_6012 value and can't go below zero.
            int interval = Math.max(2, (int) Math.ceil(10.0 / Math.min(frostguard, 2)));
            if (player.field_6012 % interval == 0) {
                player.method_32317(player.method_32312() - 1);
            }
        }
        int lungs = class_1890.method_8225(
                (class_1887) class_7923.field_41176.method_10223(
                        new class_2960("enchantmentsreforged", Definition.DEEP_LUNGS.id())),
                player.method_6118(class_1304.field_6169));
        if (lungs > 0) {
            // This is rewritten on every tick that a Deep Lungs level is present, and the new
            // value comes entirely from Rules.
            player.method_5855(Rules.deepLungsAirSupply(player.method_5669(),
                    player.method_5748(), lungs, player.field_6012, player.method_5869()));
        }

        class_1324 speed = player.method_5996(class_5134.field_23719);
        // Without this attribute both speed modifiers are skipped, but the effects above have
        // already run this tick.
        if (speed == null) {
            return;
        }

        int surefooted = class_1890.method_8225(
                (class_1887) class_7923.field_41176.method_10223(
                        new class_2960("enchantmentsreforged", Definition.SUREFOOTED.id())),
                player.method_6118(class_1304.field_6166));
        // Reads the block under the feet. Soul sand and honey are lower than a full block, so the
        // player's own block position is already inside them.
        class_2248 ground = player.method_37908().method_8320(class_2338.method_49637(
                player.method_23317(), player.method_23318() - 0.2, player.method_23321())).method_26204();
        boolean surefootedSurface = ground == class_2246.field_10114
                || ground == class_2246.field_22090 || ground == class_2246.field_21211;
        // This gives 0.025 per level, capped at 0.05, only on the ground and on one of the three
        // blocks; otherwise it is 0.0, which removes the modifier.
        double surefootedAmount = surefooted > 0 && player.method_24828() && surefootedSurface
                ? Math.min(0.05, 0.025 * surefooted) : 0.0;
        // The modifier is removed at zero, replaced when it is missing or off by more than 1e-6,
        // and otherwise left alone, so an unchanged modifier isn't re-added every tick. Removing
        // first leaves just one modifier under the UUID.
        class_1322 surefootedModifier = speed.method_6199(SUREFOOTED_SPEED);
        if (surefootedAmount <= 0.0) {
            if (surefootedModifier != null) {
                speed.method_6200(SUREFOOTED_SPEED);
            }
        } else if (surefootedModifier == null || Math.abs(surefootedModifier.method_6186()
                - surefootedAmount) > 1.0e-6) {
            if (surefootedModifier != null) {
                speed.method_6200(SUREFOOTED_SPEED);
            }
            speed.method_26835(new class_1322(SUREFOOTED_SPEED, "Enchantments Reforged Surefooted",
                    surefootedAmount, class_1322.class_1323.field_6328));
        }

        int level = class_1890.method_8225(
                (class_1887) class_7923.field_41176.method_10223(
                        new class_2960("enchantmentsreforged", Definition.TRAILBLAZER.id())),
                player.method_6118(class_1304.field_6166));
        // This gives 0.02 per level, capped at 0.06 (level 2 gives 0.04), only while method_5624
        // and method_24828 hold and method_5799 doesn't. It is kept in sync by the same rules as
        // Surefooted.
        double amount = level > 0 && player.method_5624()
                && player.method_24828() && !player.method_5799() ? Math.min(0.06, 0.02 * level) : 0.0;
        class_1322 current = speed.method_6199(SPEED_MODIFIER);
        if (amount <= 0.0) {
            if (current != null) {
                speed.method_6200(SPEED_MODIFIER);
            }
        } else if (current == null || Math.abs(current.method_6186() - amount) > 1.0e-6) {
            if (current != null) {
                speed.method_6200(SPEED_MODIFIER);
            }
            speed.method_26835(new class_1322(SPEED_MODIFIER, "Enchantments Reforged Trailblazer",
                    amount, class_1322.class_1323.field_6328));
        }
    }
}
