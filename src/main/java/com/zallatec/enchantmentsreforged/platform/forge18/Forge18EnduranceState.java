/*
 * Tracks each player's streak of pickaxe block breaks and uses it to reduce the durability damage
 * that same pickaxe takes. recordBreak creates or extends a Session keyed by player UUID.
 * adjustDamageValue finds the session holding the damaged stack by object identity and scales the
 * damage through Rules.endurance, carrying fractional damage between calls. Sessions hold the
 * stack and player only weakly, and logout and clear drop them.
 */
package com.zallatec.enchantmentsreforged.platform.forge18;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class Forge18EnduranceState {
    /**
     * The largest gap, measured in the level's time value, between breaks that still continues a
     * streak.
     */
    private static final long STREAK_WINDOW = 100L;
    /**
     * The streak stops growing at 12, which bounds the value passed to Rules.endurance.
     */
    private static final int MAX_STREAK = 12;
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private Forge18EnduranceState() {
    }

    public static void recordBreak(ServerPlayer player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof PickaxeItem) || level(player, stack) <= 0) {
            // Breaking a block with anything other than an enchanted pickaxe ends the player's
            // streak.
            SESSIONS.remove(player.m_142081_());
            return;
        }
        long now = player.f_19853_.m_46467_();
        Session session = SESSIONS.get(player.m_142081_());
        // A new session starts when the player uses a different stack object or pauses too long.
        // Breaks at times 0, 50 and 140 give a streak of 3, but a following break at 260 (a gap of
        // 120) restarts it at 1.
        if (session == null || session.stack.get() != stack || now - session.lastBreak > STREAK_WINDOW) {
            session = new Session(player, stack, now);
            SESSIONS.put(player.m_142081_(), session);
        }
        session.streak = Math.min(MAX_STREAK, session.streak + 1);
        session.lastBreak = now;
    }

    public static int adjustDamageValue(ItemStack stack, int newDamageValue) {
        // Only the increase in damage is scaled. A decrease or no change returns the value
        // unchanged.
        int damage = newDamageValue - stack.m_41773_();
        if (damage <= 0 || !Forge18ServerConfig.enabled(Definition.ENDURANCE)
                || !(stack.m_41720_() instanceof PickaxeItem)) {
            return newDamageValue;
        }
        for (Session session : SESSIONS.values()) {
            // The match is by identity, so an equal but distinct copy of the stack gets no
            // reduction.
            if (session.stack.get() != stack) continue;
            ServerPlayer player = session.player.get();
            if (player == null || !player.m_6084_()) return newDamageValue;
            long now = player.f_19853_.m_46467_();
            if (session.streak == 0 || now - session.lastBreak > STREAK_WINDOW) return newDamageValue;
            int enchantment = level(player, stack);
            if (enchantment <= 0) return newDamageValue;
            // Fractional damage is carried over to the next damage event
            double effective = damage * (1.0
                    - Rules.endurance(session.streak, enchantment, Forge18ServerConfig.strength()))
                    + session.remainder;
            // Example: if Rules.endurance gives 0.3 and each event adds one point of damage, the
            // first event yields 0.7, applies 0 and keeps 0.7; the next yields 1.4, applies 1 and
            // keeps 0.4.
            int adjusted = (int) Math.floor(effective);
            session.remainder = effective - adjusted;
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
        // Returns zero when the enchantment is disabled, and both callers treat zero as not
        // enchanted.
        if (!Forge18ServerConfig.enabled(Definition.ENDURANCE)) return 0;
        return EnchantmentHelper.m_44843_(Forge18Enchantments.ALL
                .get(Definition.ENDURANCE).get(), stack);
    }

    private static final class Session {
        /**
         * Weak references let a dropped stack or a departed player be garbage-collected. After
         * that, get() returns null and the session no longer matches.
         */
        final WeakReference<ItemStack> stack;
        final WeakReference<ServerPlayer> player;
        int streak;
        long lastBreak;
        double remainder;

        Session(ServerPlayer player, ItemStack stack, long now) {
            this.stack = new WeakReference<>(stack);
            this.player = new WeakReference<>(player);
            lastBreak = now;
        }
    }
}
