/*
 * Tracks a per-player streak of quick successive breaks made with one exact ItemStack instance and
 * uses it to reduce the durability damage applied to that stack. recordBreak creates or extends a
 * Session keyed by the player's UUID. adjustDamageValue later looks for the session holding the
 * same stack instance and scales the damage through Rules.endurance. All sessions live in one
 * static HashMap, and logout and clear are the only calls that remove them outside recordBreak.
 */
package com.zallatec.enchantmentsreforged.platform.forge;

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

public final class ForgeEnduranceState {
    /**
     * Largest allowed gap between breaks in m_46467_ units; the check is strictly greater-than, so
     * a gap of exactly 100 keeps the streak.
     */
    private static final long STREAK_WINDOW = 100;
    private static final int MAX_STREAK = 12;
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private ForgeEnduranceState() {
    }

    /**
     * A streak measures consecutive block breaks with one held tool.
     */
    public static void recordBreak(ServerPlayer player, ItemStack stack) {
        if (!stack.m_204117_(ItemTags.f_271360_) || level(player, stack) <= 0) {
            SESSIONS.remove(player.m_20148_());
            return;
        }
        long now = player.m_9236_().m_46467_();
        Session session = SESSIONS.get(player.m_20148_());
        // The stack is compared by identity, so an equal but different stack, a collected
        // reference or a gap over STREAK_WINDOW starts a new session at streak 0, which the
        // increment below raises to 1.
        if (session == null || session.stack.get() != stack || now - session.lastBreak > STREAK_WINDOW) {
            session = new Session(player, stack, now);
            SESSIONS.put(player.m_20148_(), session);
        }
        // Example: twelve quick breaks reach 12, and later breaks keep it at 12.
        session.streak = Math.min(MAX_STREAK, session.streak + 1);
        session.lastBreak = now;
    }

    public static int adjustDamageValue(ItemStack stack, int newDamageValue) {
        // damage is the increase being applied; zero or negative deltas and stacks outside the tag
        // pass through unchanged.
        int damage = newDamageValue - stack.m_41773_();
        if (damage <= 0 || !ForgeServerConfig.enabled(Definition.ENDURANCE) || !stack.m_204117_(ItemTags.f_271360_)) {
            return newDamageValue;
        }
        // The first session holding this exact stack decides the result; any failed check on it
        // returns the original value without trying other sessions.
        for (Session session : SESSIONS.values()) {
            if (session.stack.get() != stack) {
                continue;
            }
            ServerPlayer player = session.player.get();
            if (player == null || !player.m_6084_()) {
                return newDamageValue;
            }
            long now = player.m_9236_().m_46467_();
            if (session.streak == 0 || now - session.lastBreak > STREAK_WINDOW) {
                return newDamageValue;
            }
            int enchantmentLevel = level(player, stack);
            if (enchantmentLevel <= 0) {
                return newDamageValue;
            }
            // Flooring would lose fractions, so they are carried in remainder: damage 1 with a 0.3
            // reduction gives 0.7, applied as 0 with 0.7 kept; the next hit gives 1.4, applied as
            // 1 with about 0.4 kept.
            double effective = damage
                    * (1.0D - Rules.endurance(session.streak, enchantmentLevel, ForgeServerConfig.strength()))
                    + session.remainder;
            int adjusted = (int) Math.floor(effective);
            session.remainder = effective - adjusted;
            // Adds the current value back, because the caller expects an absolute damage value,
            // not a delta.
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

    /**
     * Returns 0 when the config disables the enchantment, so callers treat a disabled enchantment
     * as absent.
     */
    private static int level(ServerPlayer player, ItemStack stack) {
        if (!ForgeServerConfig.enabled(Definition.ENDURANCE)) {
            return 0;
        }
        return EnchantmentHelper.m_44843_(ForgeEnchantments.ALL.get(Definition.ENDURANCE).get(), stack);
    }

    /**
     * Weak references keep a session from holding the stack or player in memory; once the stack is
     * collected, no stack can match it by identity again.
     */
    private static final class Session {
        final WeakReference<ItemStack> stack;
        final WeakReference<ServerPlayer> player;
        int streak;
        long lastBreak;
        double remainder;

        Session(ServerPlayer player, ItemStack stack, long now) {
            this.stack = new WeakReference<>(stack);
            this.player = new WeakReference<>(player);
            this.lastBreak = now;
        }
    }
}
