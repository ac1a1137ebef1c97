/*
 * Tracks each player's streak of consecutive breaks with one Endurance pickaxe and shrinks that
 * stack's durability damage. recordBreak opens, extends or drops the session; adjust finds the
 * session holding the same stack object and scales the damage increase, carrying the fraction
 * between calls. Sessions sit in a static map keyed by player UUID and hold the player and stack
 * only weakly.
 */
package com.zallatec.enchantmentsreforged.platform.forge16;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.PickaxeItem;

/**
 * Shared Endurance consecutive-break state for Forge. The damage multiplier is applied
 * with a fractional remainder accumulator.
 */
public final class Forge16EnduranceState {
    /**
     * Largest gap in the world's func_82737_E value that keeps a streak; exactly 100 still counts,
     * since the tests use >.
     */
    private static final long WINDOW = 100L;
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static final class Session {
        final WeakReference<ItemStack> stack;
        final WeakReference<ServerPlayerEntity> player;
        int streak;
        long lastBreak;
        double remainder;

        Session(ServerPlayerEntity player, ItemStack stack, long now) {
            this.player = new WeakReference<>(player);
            this.stack = new WeakReference<>(stack);
            this.lastBreak = now;
        }
    }

    private Forge16EnduranceState() {
    }

    public static void recordBreak(ServerPlayerEntity player, ItemStack stack) {
        if (!(stack.func_77973_b() instanceof PickaxeItem) || level(stack) <= 0) {
            SESSIONS.remove(player.func_110124_au());
            return;
        }
        long now = player.field_70170_p.func_82737_E();
        Session session = SESSIONS.get(player.func_110124_au());
        // Stacks match by identity. Breaks at times 0, 50 and 200 give streaks 1, 2, then 1.
        if (session == null || session.stack.get() != stack || now - session.lastBreak > WINDOW) {
            session = new Session(player, stack, now);
            SESSIONS.put(player.func_110124_au(), session);
        }
        // A new session starts at 0, so its first break gives 1.
        session.streak = Math.min(12, session.streak + 1);
        session.lastBreak = now;
    }

    public static int adjust(ItemStack stack, int nextDamage) {
        // Only the increase over the current damage is scaled.
        int damage = nextDamage - stack.func_77952_i();
        if (damage <= 0 || !(stack.func_77973_b() instanceof PickaxeItem)) {
            return nextDamage;
        }
        for (Session session : SESSIONS.values()) {
            if (session.stack.get() != stack) {
                continue;
            }
            ServerPlayerEntity player = session.player.get();
            if (player == null || !player.func_70089_S()) {
                return nextDamage;
            }
            long now = player.field_70170_p.func_82737_E();
            int level = level(stack);
            if (level <= 0 || session.streak == 0 || now - session.lastBreak > WINDOW) {
                return nextDamage;
            }
            // If Rules.endurance gave 0.25 with +1 per hit, the first call floors 0.75 to 0 and
            // keeps 0.75. The second call floors 1.5 to 1 and keeps 0.5.
            double effective = damage * (1.0 - Rules.endurance(session.streak, level, 1.0))
                    + session.remainder;
            int adjusted = (int) Math.floor(effective);
            session.remainder = effective - adjusted;
            return stack.func_77952_i() + adjusted;
        }
        return nextDamage;
    }

    public static void logout(UUID player) {
        SESSIONS.remove(player);
    }

    public static void clear() {
        SESSIONS.clear();
    }

    private static int level(ItemStack stack) {
        // Callers treat 0 or less as no Endurance.
        return EnchantmentHelper.func_77506_a(Forge16Enchantments.ALL.get(Definition.ENDURANCE).get(), stack);
    }
}
