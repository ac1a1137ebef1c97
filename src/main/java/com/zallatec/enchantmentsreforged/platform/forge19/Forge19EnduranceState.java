/*
 * Keeps one break-streak session per player and uses it to scale down durability damage on the
 * tool that made the streak. recordBreak starts, extends or drops the session. adjustDamageValue
 * finds a session by item identity, scales the damage delta with the shared endurance curve, and
 * carries the fractional remainder forward. logout and clear remove sessions.
 */
package com.zallatec.enchantmentsreforged.platform.forge19;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Tracks per-player break streaks and applies the shared endurance curve to durability damage. */
public final class Forge19EnduranceState {

    /**
     * This is the largest gap in the level's time counter between breaks that still continues a
     * streak. It is also the longest a streak stays valid for damage scaling.
     */
    private static final long STREAK_WINDOW = 100L;
    private static final int MAX_STREAK = 12;

    private static final class Session {
        final WeakReference<ItemStack> stack;
        final WeakReference<ServerPlayer> player;
        int streak;
        long lastBreak;
        /**
         * Fractional damage left over from earlier reductions, added into the next one so it is
         * not lost to rounding.
         */
        double remainder;

        Session(ServerPlayer player, ItemStack stack, long now) {
            this.stack = new WeakReference<>(stack);
            this.player = new WeakReference<>(player);
            this.lastBreak = now;
        }
    }

    /**
     * One session per player UUID; starting a new session replaces the old one.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private Forge19EnduranceState() {}

    public static void recordBreak(ServerPlayer player, ItemStack stack) {
        // Breaking with an untagged item or an item without the enchantment ends the player's
        // streak.
        if (!stack.m_204117_(ItemTags.f_271360_) || level(player, stack) <= 0) {
            SESSIONS.remove(player.m_20148_());
            return;
        }
        long now = player.f_19853_.m_46467_();
        Session session = SESSIONS.get(player.m_20148_());
        // The stack is compared by identity, so switching to another stack instance or waiting too
        // long restarts the count. A new session starts at 0 and becomes 1 below.
        if (session == null || session.stack.get() != stack || now - session.lastBreak > STREAK_WINDOW) {
            session = new Session(player, stack, now);
            SESSIONS.put(player.m_20148_(), session);
        }
        // The twelfth break and every later one stay at 12.
        session.streak = Math.min(MAX_STREAK, session.streak + 1);
        session.lastBreak = now;
    }

    public static int adjustDamageValue(ItemStack stack, int newDamageValue) {
        // The change from the stored damage value; repairs and no-ops pass through unchanged.
        int damage = newDamageValue - stack.m_41773_();
        if (damage <= 0 || !ForgeServerConfig.enabled(Definition.ENDURANCE)
                || !stack.m_204117_(ItemTags.f_271360_)) {
            return newDamageValue;
        }
        // Sessions are scanned for the first one holding this exact stack instance.
        for (Session session : SESSIONS.values()) {
            if (session.stack.get() != stack) continue;
            ServerPlayer player = session.player.get();
            if (player == null || !player.m_6084_()) return newDamageValue;
            long now = player.f_19853_.m_46467_();
            if (session.streak == 0 || now - session.lastBreak > STREAK_WINDOW) return newDamageValue;

            int level = level(player, stack);
            if (level <= 0) return newDamageValue;
            // If the curve returns 0.3 for 1 point of damage, the reduced value is 0.7, so 0
            // damage applies and 0.7 is carried. The next hit gives 1.4, so 1 damage applies and
            // 0.4 is carried.
            double reduced = damage * (1.0 - Rules.endurance(
                    session.streak, level, ForgeServerConfig.strength())) + session.remainder;
            int adjusted = (int) Math.floor(reduced);
            session.remainder = reduced - adjusted;
            return stack.m_41773_() + adjusted;
        }
        return newDamageValue;
    }

    public static void logout(UUID player) {
        SESSIONS.remove(player);
    }

    public static void clear() {
        SESSIONS.clear();
    }

    private static int level(ServerPlayer player, ItemStack stack) {
        // When the enchantment is disabled this returns 0, so callers treat the stack as
        // unenchanted.
        if (!ForgeServerConfig.enabled(Definition.ENDURANCE)) return 0;
        return EnchantmentHelper.m_44843_(
                Forge19Enchantments.ALL.get(Definition.ENDURANCE).get(), stack);
    }
}
