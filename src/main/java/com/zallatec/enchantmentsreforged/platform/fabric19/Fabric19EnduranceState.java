/*
 * Tracks each player's run of block breaks with a tagged tool enchanted with endurance, and scales
 * down the damage later added to that tool. register hooks block breaks, which build or extend a
 * Session in SESSIONS, and disconnects, which remove it. adjustDamage reads the session whenever a
 * new damage value is proposed for the stack. A session is tied to one stack object through weak
 * references, so switching tools or pausing longer than STREAK_WINDOW starts a fresh streak at the
 * next break.
 */
package com.zallatec.enchantmentsreforged.platform.fabric19;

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
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/** Per-player mining streak state used to reduce pickaxe wear. */
public final class Fabric19EnduranceState {
    private static final int MAX_STREAK = 12;
    private static final long STREAK_WINDOW = 100L;
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static final class Session {
        final WeakReference<class_3222> player;
        final WeakReference<class_1799> stack;
        int streak;
        long lastBreak;
        /**
         * Fractional wear carried between calls, so reductions smaller than one point still add up
         * over time.
         */
        double remainder;

        Session(class_3222 player, class_1799 stack, long time) {
            this.player = new WeakReference<>(player);
            this.stack = new WeakReference<>(stack);
            this.lastBreak = time;
        }
    }

    private Fabric19EnduranceState() {}

    public static void register() {
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (!(player instanceof class_3222 serverPlayer)) return;
            class_1799 tool = serverPlayer.method_6047();
            if (!tool.method_31573(class_3489.field_42614) || level(serverPlayer, tool) <= 0) {
                SESSIONS.remove(serverPlayer.method_5667());
                return;
            }
            long now = serverPlayer.method_14220().method_8510();
            Session session = SESSIONS.get(serverPlayer.method_5667());
            // Stacks are compared by identity, so a different stack object resets the streak even
            // if it is an equal item. A gap over STREAK_WINDOW, measured with method_8510, resets
            // it too.
            if (session == null || session.stack.get() != tool
                    || now - session.lastBreak > STREAK_WINDOW) {
                session = new Session(serverPlayer, tool, now);
            }
            // A fresh session starts at 0, so the first break makes a streak of 1, growing by one
            // per break up to 12.
            session.streak = Math.min(MAX_STREAK, session.streak + 1);
            session.lastBreak = now;
            SESSIONS.put(serverPlayer.method_5667(), session);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SESSIONS.remove(handler.field_14140.method_5667()));
    }

    public static int adjustDamage(class_1799 stack, int newDamage, class_3222 player) {
        if (player == null || player.method_6047() != stack || !stack.method_31573(class_3489.field_42614)) {
            return newDamage;
        }
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) return newDamage;
        // A session whose weak references no longer point to this player and stack is stale, so it
        // is removed.
        if (session.player.get() != player || session.stack.get() != stack) {
            SESSIONS.remove(player.method_5667());
            return newDamage;
        }
        long now = player.method_14220().method_8510();
        int enchantment = level(player, stack);
        // wear is the proposed increase. A non-positive wear, an expired streak or no enchantment
        // passes newDamage through unchanged.
        int wear = newDamage - stack.method_7919();
        if (session.streak <= 0 || now - session.lastBreak > STREAK_WINDOW
                || enchantment <= 0 || wear <= 0) {
            return newDamage;
        }
        // If Rules.endurance returned 0.3, a wear of 1 gives 0.7, which floors to 0 with 0.7
        // carried; the next call gives 1.4, so 1 point is applied and 0.4 is carried.
        double effective = wear * (1.0d - Rules.endurance(session.streak, enchantment))
                + session.remainder;
        int reduced = (int) Math.floor(effective);
        session.remainder = effective - reduced;
        return stack.method_7919() + reduced;
    }

    private static int level(class_3222 player, class_1799 stack) {
        return player.method_14220().method_30349().method_30530(class_7924.field_41265)
                .method_40264(class_5321.method_29179(class_7924.field_41265,
                        new class_2960("enchantmentsreforged", "endurance")))
                .map(e -> class_1890.method_8225(e.comp_349(), stack)).orElse(0);
    }
}
