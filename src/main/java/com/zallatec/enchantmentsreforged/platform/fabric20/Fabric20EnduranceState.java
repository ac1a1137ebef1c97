/*
 * Tracks, per player, a streak of quick block breaks made with one tool that carries the endurance
 * enchantment, and uses that streak to shrink the durability damage the tool takes. The
 * after-break listener set up in register creates or extends a Session keyed by player UUID.
 * adjustDamage, given the proposed new damage total, reads that session and returns a smaller
 * total. Sessions hold the player and stack weakly and are dropped when the tool stops qualifying,
 * when the stored objects no longer match, or on disconnect.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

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

public final class Fabric20EnduranceState {
    /**
     * Caps the streak, so Rules.endurance never sees more than 12 breaks.
     */
    private static final int MAX_STREAK = 12;
    /**
     * Measured in the world-time units read by method_8510; breaks further apart than this reset
     * the streak, and adjustDamage ignores a session this stale.
     */
    private static final long STREAK_WINDOW = 100L;
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private Fabric20EnduranceState() {
    }

    public static void register() {
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (!(player instanceof class_3222 serverPlayer)) {
                return;
            }
            class_1799 tool = serverPlayer.method_6047();
            // Breaking with an item outside the tag, or without the enchantment, ends the streak.
            if (!tool.method_31573(class_3489.field_42614) || level(serverPlayer, tool) <= 0) {
                SESSIONS.remove(serverPlayer.method_5667());
                return;
            }
            long time = serverPlayer.method_37908().method_8510();
            Session session = SESSIONS.get(serverPlayer.method_5667());
            // A new tool or a pause longer than the window starts a fresh streak
            if (session == null || session.stack.get() != tool || time - session.lastBreak > STREAK_WINDOW) {
                // The tool check is by identity, so an equal but different stack instance starts
                // over; a new session has streak 0 and no carried remainder.
                session = new Session(serverPlayer, tool, time);
            }
            // For example, the third break inside the window gives streak 3; from the twelfth
            // break on it stays 12.
            session.streak = Math.min(MAX_STREAK, session.streak + 1);
            session.lastBreak = time;
            SESSIONS.put(serverPlayer.method_5667(), session);
        });
        // Drops the leaving player's entry so the map does not keep it.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SESSIONS.remove(handler.field_14140.method_5667()));
    }

    public static int adjustDamage(class_1799 stack, int newDamage, class_3222 player) {
        if (player == null || player.method_6047() != stack || !stack.method_31573(class_3489.field_42614)) {
            return newDamage;
        }
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) {
            return newDamage;
        }
        // A cleared weak reference or a different player or stack object makes the session stale,
        // so it is discarded.
        if (session.player.get() != player || session.stack.get() != stack) {
            SESSIONS.remove(player.method_5667());
            return newDamage;
        }
        long time = player.method_37908().method_8510();
        int enchantment = level(player, stack);
        // Only the damage added by this call is scaled; for example, current damage 10 and
        // newDamage 11 give wear 1.
        int wear = newDamage - stack.method_7919();
        if (session.streak <= 0 || time - session.lastBreak > STREAK_WINDOW || enchantment <= 0 || wear <= 0) {
            return newDamage;
        }
        // Fractional wear is carried over to later hits
        double effective = wear * (1.0D - Rules.endurance(session.streak, enchantment)) + session.remainder;
        // Worked example: wear 1 with Rules.endurance returning 0.3 gives effective 0.7, reduced
        // 0, remainder 0.7; the next hit gives 1.4, reduced 1, remainder 0.4.
        int reduced = (int) Math.floor(effective);
        session.remainder = effective - reduced;
        return stack.method_7919() + reduced;
    }

    /**
     * Resolves the endurance enchantment through the world's registry manager and reads its level
     * on the stack, giving 0 when the id is not registered.
     */
    private static int level(class_3222 player, class_1799 stack) {
        return player.method_37908().method_30349().method_30530(class_7924.field_41265)
                .method_40264(class_5321.method_29179(class_7924.field_41265, new class_2960("enchantmentsreforged", "endurance")))
                .map(entry -> class_1890.method_8225(entry.comp_349(), stack))
                .orElse(0);
    }

    /**
     * Per-player streak state; remainder is the fractional wear carried between adjustDamage
     * calls.
     */
    private static final class Session {
        final WeakReference<class_3222> player;
        final WeakReference<class_1799> stack;
        int streak;
        long lastBreak;
        double remainder;

        Session(class_3222 player, class_1799 stack, long time) {
            this.player = new WeakReference<>(player);
            this.stack = new WeakReference<>(stack);
            this.lastBreak = time;
        }
    }
}
