/*
 * Makes an Endurance tool wear more slowly over a run of block breaks. The break listener keeps
 * one Session per player UUID, counting breaks up to MAX_STREAK; the count restarts when the held
 * stack object changes or more than STREAK_WINDOW passes between breaks on the method_8510 clock.
 * A disconnect or a break with an unqualified item drops the Session. adjustDamage uses the
 * Session to shrink the rise from the stack's current damage, carrying fractional wear over in the
 * Session.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211;

import com.zallatec.enchantmentsreforged.core.Rules;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3489;
import net.minecraft.class_7924;

/** Tracks consecutive hand-tool breaks for the Endurance damage-discount curve. */
public final class Fabric211EnduranceState {
    private static final int MAX_STREAK = 12;
    private static final long STREAK_WINDOW = 100;
    /**
     * Entries leave on disconnect, on a break with an unqualified tool, or when adjustDamage finds
     * a mismatched player or stack.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<UUID, Session>();

    private static final class Session {
        final WeakReference<class_3222> player;
        final WeakReference<class_1799> stack;
        int streak;
        long lastBreak;
        /**
         * Stays in [0, 1) after each adjustDamage, and starts at 0 in every new Session.
         */
        double remainder;

        Session(class_3222 player, class_1799 stack, long time) {
            this.player = new WeakReference<class_3222>(player);
            this.stack = new WeakReference<class_1799>(stack);
            this.lastBreak = time;
        }
    }

    private Fabric211EnduranceState() {
    }

    public static void register() {
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (!(player instanceof class_3222 serverPlayer)) return;
            class_1799 tool = serverPlayer.method_6047();
            // Any break with a tool lacking the tag or the enchantment ends the streak entirely.
            if (!tool.method_31573(class_3489.field_42614) || level(serverPlayer, tool) <= 0) {
                SESSIONS.remove(serverPlayer.method_5667());
                return;
            }
            long now = serverPlayer.method_37908().method_8510();
            Session session = SESSIONS.get(serverPlayer.method_5667());
            // A new tool or a pause longer than the window starts a fresh streak
            if (session == null || session.stack.get() != tool || now - session.lastBreak > STREAK_WINDOW) {
                session = new Session(serverPlayer, tool, now);
            }
            // The current break is counted, so a fresh Session starts at 1 and stays at 12 from
            // then on.
            session.streak = Math.min(MAX_STREAK, session.streak + 1);
            session.lastBreak = now;
            SESSIONS.put(serverPlayer.method_5667(), session);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SESSIONS.remove(handler.field_14140.method_5667()));
    }

    public static int adjustDamage(class_1799 stack, int newDamage, class_3222 player) {
        // Only the exact stack object in the player's hand, compared by identity, gets the
        // discount.
        if (player == null || player.method_6047() != stack || !stack.method_31573(class_3489.field_42614)) return newDamage;
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) return newDamage;
        // A Session tied to another player object or stack is discarded instead of used.
        if (session.player.get() != player || session.stack.get() != stack) {
            SESSIONS.remove(player.method_5667());
            return newDamage;
        }
        long now = player.method_37908().method_8510();
        int level = level(player, stack);
        int normalCost = newDamage - stack.method_7919();
        // normalCost is the rise this call adds; zero or negative changes, expired streaks and a
        // missing level return newDamage unchanged.
        if (session.streak <= 0 || now - session.lastBreak > STREAK_WINDOW || level <= 0 || normalCost <= 0) return newDamage;
        // Fractional wear is carried over to the next damage call
        double discounted = normalCost * (1.0D - Rules.endurance(session.streak, level));
        double total = discounted + session.remainder;
        // If Rules.endurance gives 0.4 and normalCost is 1, the first call adds 0 and keeps 0.6;
        // the next identical call totals 1.2, adding 1 and keeping 0.2.
        int result = (int) Math.floor(total);
        session.remainder = total - result;
        return stack.method_7919() + result;
    }

    private static int level(class_3222 player, class_1799 stack) {
        return player.method_37908().method_30349().method_30530(class_7924.field_41265)
                .method_55841(class_2960.method_60655("enchantmentsreforged", "endurance"))
                .map(enchantment -> class_1890.method_8225(enchantment, stack)).orElse(0);
    }
}
