/*
 * Tracks each player's streak of pickaxe breaks with one stack and uses it to cut durability
 * damage on that stack. beginBreak and recordBreak open and extend sessions. reduce finds sessions
 * through STACKS by identity hash and then checks the reference. validateHeldTool, logout and
 * remove drop sessions. PLAYERS and STACKS are shared static maps, and remove updates both, so
 * they stay in step. clear empties both maps.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import com.zallatec.enchantmentsreforged.config.ServerConfig;
import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/** Per-player endurance streak state; cleared on logout. */
public final class EnduranceState {
    /**
     * The window is 100 ticks, which is five seconds at 20 ticks per second. The streak stops
     * growing at 12.
     */
    private static final int STREAK_WINDOW_TICKS = 5 * 20, MAX_STREAK = 12;
    private static final Map<UUID, Session> PLAYERS = new HashMap<>();
    /**
     * The key is System.identityHashCode. Distinct stacks can share a code, so each list may hold
     * players of different stacks, and reduce re-checks the reference.
     */
    private static final Map<Integer, ArrayList<UUID>> STACKS = new HashMap<>();

    private static final class Session {
        /**
         * The weak reference lets the stack be collected. After that, get returns null, and the
         * session no longer matches any stack.
         */
        private final WeakReference<ItemStack> stack;
        private int streak;
        private long lastBreak;
        /**
         * Fractional damage carried from one reduce call to the next.
         */
        private double remainder;

        private Session(ItemStack stack, long tick) {
            this.stack = new WeakReference<>(stack);
            this.lastBreak = tick;
        }
    }

    private EnduranceState() {
    }

    public static void beginBreak(ServerPlayer player, ItemStack stack) {
        long now = player.level().getGameTime();
        Session current = PLAYERS.get(player.getUUID());
        // A new session replaces the old one when there is no session, when the stack differs, or
        // when the gap exceeds the window. Otherwise the current session is left untouched.
        if (current == null || current.stack.get() != stack || now - current.lastBreak > STREAK_WINDOW_TICKS) {
            remove(player.getUUID(), current);
            // Only pickaxes with Endurance above 0 get a session. In any other case the player is
            // left with none.
            if (stack.is(ItemTags.PICKAXES) && level(player.serverLevel(), stack) > 0) {
                Session next = new Session(stack, now);
                PLAYERS.put(player.getUUID(), next);
                STACKS.computeIfAbsent(System.identityHashCode(stack), ignored -> new ArrayList<>()).add(player.getUUID());
            }
        }
    }

    public static void recordBreak(ServerPlayer player, ItemStack stack) {
        beginBreak(player, stack);
        Session current = PLAYERS.get(player.getUUID());
        // beginBreak may not have created a session, for example for a non-pickaxe or a stack
        // without the enchantment.
        if (current == null || current.stack.get() != stack) return;
        long now = player.level().getGameTime();
        if (now - current.lastBreak > STREAK_WINDOW_TICKS) current.streak = 0;
        // A new session's streak goes from 0 to 1 on its first break. From the twelfth break on,
        // it stays at 12.
        current.streak = Math.min(MAX_STREAK, current.streak + 1);
        current.lastBreak = now;
    }

    public static void validateHeldTool(ServerPlayer player) {
        Session current = PLAYERS.get(player.getUUID());
        if (current != null && current.stack.get() != player.getMainHandItem()) {
            remove(player.getUUID(), current);
        }
    }

    /**
     * Returns damage unchanged unless an active session holds this exact stack. If Rules.endurance
     * gives 0.3 and damage is 1, the effective value is 0.7, so 0 is returned and 0.7 is kept. On
     * the next call the value is 1.4, so 1 is returned and 0.4 is kept.
     */
    public static int reduce(ServerLevel level, ItemStack stack, int damage) {
        if (damage <= 0 || !ServerConfig.enabled(Definition.ENDURANCE) || !stack.is(ItemTags.PICKAXES)) return damage;
        int enchantment = level(level, stack);
        if (enchantment == 0) return damage;
        ArrayList<UUID> candidates = STACKS.get(System.identityHashCode(stack));
        if (candidates == null) return damage;

        // The list is copied before iterating. The first session that still holds this stack
        // decides the result.
        for (UUID playerId : new ArrayList<>(candidates)) {
            Session session = PLAYERS.get(playerId);
            if (session == null || session.stack.get() != stack) continue;
            long now = level.getGameTime();
            // An expired streak, or a streak of zero, returns full damage and leaves the remainder
            // unchanged.
            if (now - session.lastBreak > STREAK_WINDOW_TICKS || session.streak == 0) return damage;
            double effective = damage * (1.0 - Rules.endurance(session.streak, enchantment, ServerConfig.strength())) + session.remainder;
            int adjusted = (int) Math.floor(effective);
            session.remainder = effective - adjusted;
            return adjusted;
        }
        return damage;
    }

    public static void logout(UUID player) {
        remove(player, PLAYERS.get(player));
    }

    public static void clear() {
        PLAYERS.clear();
        STACKS.clear();
    }

    private static int level(ServerLevel level, ItemStack stack) {
        if (!ServerConfig.enabled(Definition.ENDURANCE)) return 0;
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT,
            ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", Definition.ENDURANCE.id()));
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key).map(stack::getEnchantmentLevel).orElse(0);
    }

    private static void remove(UUID player, Session session) {
        // PLAYERS.remove(key, value) removes the entry only while the player still maps to this
        // session, so a stale session does nothing here. If the stack has been collected, its
        // identity code is unknown and STACKS is not touched.
        if (session == null || !PLAYERS.remove(player, session)) return;
        ItemStack stack = session.stack.get();
        if (stack == null) return;
        int key = System.identityHashCode(stack);
        ArrayList<UUID> ids = STACKS.get(key);
        if (ids != null) {
            ids.remove(player);
            // An empty list is removed, so the map holds no keys without players.
            if (ids.isEmpty()) STACKS.remove(key);
        }
    }
}
