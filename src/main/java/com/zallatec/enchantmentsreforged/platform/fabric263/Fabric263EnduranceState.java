/*
 * Tracks per-player mining streaks with an Endurance pickaxe and uses them to reduce that
 * pickaxe's durability loss. recordBreak starts or extends a session on each break. adjustDamage
 * receives the new damage value about to be set and shrinks only the increment, scaled by
 * Rules.endurance of the streak and level, carrying fractional wear between calls.
 * validateHeldTool and logout discard sessions. Each session holds weak references to the player
 * and the exact ItemStack instance, so tool checks compare by identity.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263;

import com.zallatec.enchantmentsreforged.core.Rules;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Bounded continuous-mining state that scales down pickaxe wear for Endurance. */
public final class Fabric263EnduranceState {
    /**
     * The maximum gap, in game ticks, between breaks for a streak to continue.
     */
    private static final long STREAK_WINDOW = 100L;
    private static final int MAX_STREAK = 12;
    private static final ResourceKey<Enchantment> ENDURANCE = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "endurance"));
    /**
     * Sessions are keyed by player UUID. Entries leave only through the remove calls in
     * recordBreak, adjustDamage, validateHeldTool and logout.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private Fabric263EnduranceState() {}

    public static void recordBreak(ServerPlayer player, ItemStack tool) {
        // Breaking a block with anything other than an Endurance pickaxe ends the streak.
        if (!tool.is(ItemTags.PICKAXES) || level(player, tool) <= 0) { SESSIONS.remove(player.getUUID()); return; }
        long now = player.level().getGameTime();
        Session session = SESSIONS.get(player.getUUID());
        // A new session starts with streak 0 and remainder 0 when there is no session, the held
        // stack is a different instance, or more than 100 ticks have passed. Either way the next
        // line raises the streak to at least 1.
        if (session == null || session.stack.get() != tool || now - session.lastBreak > STREAK_WINDOW) {
            session = new Session(player, tool, now);
        }
        session.streak = Math.min(MAX_STREAK, session.streak + 1);
        session.lastBreak = now;
        SESSIONS.put(player.getUUID(), session);
    }

    /** Reduces the damage about to be applied to the held pickaxe while a mining streak is active. */
    public static int adjustDamage(ItemStack stack, int vanillaNewDamage, LivingEntity owner) {
        // Only the exact main-hand stack instance of a pickaxe is adjusted; any other damage
        // passes through unchanged.
        if (!(owner instanceof ServerPlayer player) || player.getMainHandItem() != stack || !stack.is(ItemTags.PICKAXES)) {
            return vanillaNewDamage;
        }
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return vanillaNewDamage;
        }
        // A session whose weak references no longer match this player or stack is stale, so it is
        // dropped.
        if (session.player.get() != player || session.stack.get() != stack) {
            SESSIONS.remove(player.getUUID());
            return vanillaNewDamage;
        }
        long now = player.level().getGameTime();
        int level = level(player, stack);
        if (session.streak <= 0 || now - session.lastBreak > STREAK_WINDOW || level <= 0) return vanillaNewDamage;
        // Only the wear added by this event is scaled; the damage already on the stack is kept as
        // it is.
        int vanillaIncrement = vanillaNewDamage - stack.getDamageValue();
        if (vanillaIncrement <= 0) return vanillaNewDamage;
        // The fraction is carried across calls. If Rules.endurance gave 0.3 for an increment of 1,
        // exact is 0.7, giving 0 wear and a 0.7 remainder. The next call then gives 1.4, which is
        // 1 wear and a 0.4 remainder.
        double exact = vanillaIncrement * (1.0 - Rules.endurance(session.streak, level)) + session.remainder;
        int increment = (int) Math.floor(exact);
        session.remainder = exact - increment;
        return stack.getDamageValue() + increment;
    }

    public static void validateHeldTool(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session != null && (session.stack.get() != player.getMainHandItem()
                || player.level().getGameTime() - session.lastBreak > STREAK_WINDOW)) {
            SESSIONS.remove(player.getUUID());
        }
    }

    public static void logout(UUID player) { SESSIONS.remove(player); }

    private static int level(ServerPlayer player, ItemStack stack) {
        return player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(ENDURANCE)
                .map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, stack)).orElse(0);
    }

    private static final class Session {
        final WeakReference<ServerPlayer> player;
        final WeakReference<ItemStack> stack;
        int streak;
        long lastBreak;
        double remainder;

        Session(ServerPlayer player, ItemStack stack, long now) {
            this.player = new WeakReference<>(player);
            this.stack = new WeakReference<>(stack);
            this.lastBreak = now;
        }
    }
}
