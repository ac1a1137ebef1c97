/*
 * Tracks a per-player mining streak and uses it to shrink durability wear. register listens for
 * finished block breaks: holding a class_1810 stack with endurance raises the streak up to 12,
 * while a gap over 100 world-time units or a different stack object restarts it. adjustDamage then
 * scales each wear increase by Rules.endurance for the current streak, so it only acts on a live
 * session made by the break listener.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

import com.zallatec.enchantmentsreforged.core.Rules;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1810;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class Fabric18EnduranceState {
    private static final int MAX_STREAK = 12; private static final long STREAK_WINDOW = 100L; private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Weak references keep a session from holding the player or stack alive, and remainder holds
     * wear below one whole point.
     */
    private static final class Session { final WeakReference<class_3222> player; final WeakReference<class_1799> stack; int streak; long lastBreak; double remainder; Session(class_3222 player, class_1799 stack, long time) { this.player = new WeakReference<>(player); this.stack = new WeakReference<>(stack); lastBreak = time; } }
    private Fabric18EnduranceState() {}
    public static void register() { PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
        // Any break without a qualifying tool ends the streak.
        if (!(player instanceof class_3222 serverPlayer)) return; class_1799 tool = serverPlayer.method_6047(); if (!(tool.method_7909() instanceof class_1810) || level(serverPlayer, tool) <= 0) { SESSIONS.remove(serverPlayer.method_5667()); return; }
        long now = serverPlayer.method_14220().method_8510(); Session session = SESSIONS.get(serverPlayer.method_5667()); if (session == null || session.stack.get() != tool || now - session.lastBreak > STREAK_WINDOW) session = new Session(serverPlayer, tool, now);
        // A new session starts at 0, so its first break gives streak 1.
        session.streak = Math.min(MAX_STREAK, session.streak + 1); session.lastBreak = now; SESSIONS.put(serverPlayer.method_5667(), session);
    }); ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SESSIONS.remove(handler.field_14140.method_5667())); }
    public static int adjustDamage(class_1799 stack, int newDamage, class_3222 player) { if (player == null || player.method_6047() != stack || !(stack.method_7909() instanceof class_1810)) return newDamage; Session session = SESSIONS.get(player.method_5667()); if (session == null) return newDamage;
        // A session whose weak references no longer match this player and stack is dropped.
        if (session.player.get() != player || session.stack.get() != stack) { SESSIONS.remove(player.method_5667()); return newDamage; }
        // Example: with wear 1 and Rules.endurance at 0.3 the result is 0.7, so nothing is
        // applied; the next 0.7 brings the total to 1.4, applying 1 and keeping 0.4.
        long now = player.method_14220().method_8510(); int enchantment = level(player, stack); int wear = newDamage - stack.method_7919(); if (session.streak <= 0 || now - session.lastBreak > STREAK_WINDOW || enchantment <= 0 || wear <= 0) return newDamage;
        // Fractional wear carries over between breaks so small reductions still add up.
        double effective = wear * (1.0 - Rules.endurance(session.streak, enchantment)) + session.remainder; int reduced = (int) Math.floor(effective); session.remainder = effective - reduced; return stack.method_7919() + reduced; }
    private static int level(class_3222 player, class_1799 stack) { return class_1890.method_8225(class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", "endurance")), stack); }
}
