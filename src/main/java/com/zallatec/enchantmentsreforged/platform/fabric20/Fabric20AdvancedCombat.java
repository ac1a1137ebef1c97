/*
 * Combat enchantment effects for players. Hooks outside this class call the public methods around
 * damage, shield blocks, projectile hits and arrow pickup, while register wires a swing callback
 * and a per-tick pass. Each effect reads enchantment levels through level, and
 * player-versus-player effects go through pvpAllowed. State is shared through weak, player-keyed
 * maps: CHARGE is written at the swing and read on the hit, STATE holds timed TemporaryState
 * values that one event arms and a later one consumes, and STAGGER holds deadlines that the tick
 * pass clears. SERVER_STOPPED empties several of these maps.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_7923;

public final class Fabric20AdvancedCombat {
    /**
     * Per-player TemporaryState that holds counterguard, hunters_mark and cooldown labels
     * together, so cooldown labels must not reuse those names. Both state and cooldown create
     * entries on demand.
     */
    private static final Map<class_1657, TemporaryState> STATE = new WeakHashMap<>();
    private static final Map<class_3222, Integer> COOLDOWNS = new WeakHashMap<>();
    /**
     * Maps an entity to the field_6012 value at which its stagger ends. The tick pass removes
     * STAGGER_SPEED once the entity's own field_6012 reaches that value.
     */
    private static final Map<class_1309, Integer> STAGGER = new WeakHashMap<>();
    /**
     * Projectiles that have already ricocheted, so each one redirects at most once. Weak keys let
     * discarded projectiles drop out.
     */
    private static final Set<class_1676> RICOCHET_USED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Each player's attack charge as the swing began, since the game resets it before the hit
     * lands. Fabric20Combat reads it too.
     */
    static final Map<class_1657, Float> CHARGE = new WeakHashMap<>();
    /**
     * Name-based UUIDs are deterministic, so the same modifier can be found, replaced or removed
     * on any tick and after a restart.
     */
    private static final UUID CLEAVING = UUID.nameUUIDFromBytes("enchantmentsreforged:cleaving_edge".getBytes(StandardCharsets.UTF_8));
    private static final UUID VITALITY = UUID.nameUUIDFromBytes("enchantmentsreforged:vitality".getBytes(StandardCharsets.UTF_8));
    private static final UUID GUARDING = UUID.nameUUIDFromBytes("enchantmentsreforged:guarding".getBytes(StandardCharsets.UTF_8));
    private static final UUID STAGGER_SPEED = UUID.nameUUIDFromBytes("enchantmentsreforged:stagger_speed".getBytes(StandardCharsets.UTF_8));
    private static final UUID GUARDING_BLOCK = UUID.nameUUIDFromBytes("enchantmentsreforged:guarding_block".getBytes(StandardCharsets.UTF_8));
    private Fabric20AdvancedCombat() {}

    public static void register() {
        // The charge is captured here, before the hit resolves, and only when field_9236 is false.
        // The callback returns field_5811 in every case.
        AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            if (!world.field_9236) CHARGE.put(player, player.method_7261(0.5F));
            return class_1269.field_5811;
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Refreshes the vitality and guarding modifiers for each listed player on every tick,
            // so changes in gear or blocking take effect within one tick.
            for (class_3222 player : server.method_3760().method_14571()) updateEquipment(player);
            // An entry stays until the entity's field_6012 reaches its deadline. Then
            // STAGGER_SPEED is removed, if the attribute exists, and the entry is dropped.
            STAGGER.entrySet().removeIf(e -> {
                if (e.getKey().field_6012 < e.getValue()) return false;
                class_1324 speed = e.getKey().method_5996(class_5134.field_23723);
                if (speed != null) speed.method_6200(STAGGER_SPEED);
                return true;
            });
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { STATE.clear(); STAGGER.clear(); RICOCHET_USED.clear(); Vampirism.NEXT.clear(); Vampirism.REAPER.clear(); });
    }

    /**
     * Handles only direct hits, where the direct source is the attacking player itself, and skips
     * self-hits and blocked PvP. It spends the counterguard value that shieldBlocked armed.
     * UNDERTOW, held in reaver, adds a 30 + 10 per level tick effect while target.method_5637() is
     * true; level 3 gives 60 ticks.
     */
    public static float modifyAdditionalDamage(class_1309 target, class_1282 source, float amount) {
        if (!(source.method_5529() instanceof class_3222 player) || source.method_5526() != source.method_5529() || target == player || !pvpAllowed(player, target)) return amount;
        TemporaryState state = state(player);
        class_1799 stack = player.method_6047();
        int counterguard = state.consumeValue("counterguard", player.field_6012);
        if (counterguard > 0) amount = Rules.addCappedDamageBonus(amount, counterguard, 1, 0.025, 0.12, 1.0);
        int reaver = level(stack, Definition.UNDERTOW);
        if (target.method_5637() && reaver > 0)
            target.method_6092(new class_1293(class_1294.field_5909, 30 + 10 * reaver, 0));
        return amount;
    }

    /**
     * Does nothing for non-positive amounts or for hits whose direct source is not the player.
     * Both STAGGER and CLEAVING_EDGE need the CHARGE recorded at the swing to be at least 1.
     */
    public static void afterAdditionalDamage(class_1309 target, class_1282 source, float amount) {
        if (!(source.method_5529() instanceof class_3222 player) || source.method_5526() != source.method_5529()
                || amount <= 0F) return;
        if (!pvpAllowed(player, target)) return;
        class_1799 stack = player.method_6047();
        int stagger = level(stack, Definition.STAGGER);
        // Chance is 0.08 + 0.12 per level, capped at 0.75. Level 2 gives 0.32, and level 6 would
        // give 0.80, so it is capped.
        if (stagger > 0 && CHARGE.getOrDefault(player, 0F) >= 1F
                && player.method_6051().method_43057() < Math.min(0.75, 0.08 + 0.12 * stagger)) {
            target.method_37222(new class_1293(class_1294.field_5909, 30, 0), player);
            class_1324 speed = target.method_5996(class_5134.field_23723);
            // The modifier is added only if absent, so a repeat stagger only moves the deadline 30
            // ticks forward through the put below.
            if (speed != null && speed.method_6199(STAGGER_SPEED) == null)
                speed.method_26835(new class_1322(STAGGER_SPEED, "Enchantments Reforged Stagger",
                        -0.5, class_1322.class_1323.field_6331));
            STAGGER.put(target, target.field_6012 + 30);
        }
        int cleave = level(stack, Definition.CLEAVING_EDGE);
        // CLEAVE_GUARD.add marks the player and returns false if the player is already marked.
        // This stops a nested call for the same player from cleaving again while the loop below
        // deals damage.
        if (cleave > 0 && stack.method_7909() instanceof class_1829 && CHARGE.getOrDefault(player, 0F) >= 1F
                && player.method_24828() && !player.method_5624() && !player.method_5799()
                && player.field_6017 <= 0F && !CLEAVE_GUARD.contains(player.method_5667())
                && CLEAVE_GUARD.add(player.method_5667()))
            try {
                // Hits only living entities of target's type, other than player and target, within
                // target's box grown by 2.75 at level 1 up to 3.25 from level 3. Each one takes
                // the player's field_23721 value times 0.1 per level, capped at two levels; a
                // value of 8.0 at level 2 deals 1.6.
                for (class_1309 nearby : player.method_37908().method_8390(class_1309.class,
                        target.method_5829().method_1014(2.5 + 0.25 * Math.min(3, cleave)),
                        e -> e != player && e != target && e.method_5805()
                                && e.method_5864() == target.method_5864() && pvpAllowed(player, e)))
                    nearby.method_5643(player.method_48923().method_48802(player), (float)
                            (player.method_26825(class_5134.field_23721) * 0.1 * Math.min(2, cleave)));
            } finally { CLEAVE_GUARD.remove(player.method_5667()); }
    }

    /**
     * A blocked hit from a non-null attacker arms counterguard for 80 + 20 ticks per level, with
     * the level as its value; level 2 gives 120 ticks. The level comes from method_6030, not from
     * the main hand, and modifyAdditionalDamage reads the value on the next qualifying hit.
     */
    public static void shieldBlocked(class_1657 defender, class_1309 attacker) {
        if (!(defender instanceof class_3222 player) || attacker == null) return;
        int counterguard = level(player.method_6030(), Definition.COUNTERGUARD);
        if (counterguard > 0 && pvpAllowed(player, attacker))
            state(player).arm("counterguard", player.field_6012, 80 + 20 * counterguard, counterguard);
    }

    /**
     * Applies LONGSHOT, HUNTERS_MARK and PINNING to class_1667 arrows and FROSTSHOT to any
     * projectile. Levels come from the shooter's main-hand stack at impact, so switching items
     * while the projectile is in flight changes the result.
     */
    public static void projectileHit(class_1676 projectile, class_1309 target) {
        if (!(projectile.method_24921() instanceof class_3222 shooter) || projectile.method_37908().field_9236) return;
        if (!pvpAllowed(shooter, target)) return;
        class_1799 weapon = shooter.method_6047();
        if (projectile instanceof class_1667 arrow) {
            int longshot = level(weapon, Definition.LONGSHOT);
            double blocks = shooter.method_5739(target);
            int marked = level(weapon, Definition.HUNTERS_MARK);
            // Records a HUNTERS_MARK hit on this target in STATE, passing 100 and 4 as arguments.
            // The returned stacks feed projectileDamage.
            int stacks = marked > 0 ? state(shooter).hit("hunters_mark", target.method_5667(), shooter.field_6012, 100, 4) : 0;
            // Damage is recomputed from the arrow's current method_7448 value only when the
            // distance is positive; a distance of zero leaves it unchanged.
            if (longshot > 0 || marked > 0) if (blocks > 0.0) arrow.method_7438(Rules.projectileDamage(arrow.method_7448(), stacks, marked, 1.0, blocks, longshot, 1.0));
            int pinning = level(weapon, Definition.PINNING);
            // Needs an arrow moving at least 2.8 blocks per tick, as from a full draw. Chance is
            // 0.12 per level, capped at 0.70: level 5 gives 0.60, level 6 is capped.
            if (pinning > 0 && projectile.method_18798().method_1033() >= 2.8
                    && shooter.method_6051().method_43057() < Math.min(0.70, 0.12 * pinning))
                target.method_6092(new class_1293(class_1294.field_5909, 30 + 15 * pinning, 1));
        }
        int frost = level(weapon, Definition.FROSTSHOT);
        // FROSTSHOT effect lasts 30 + 15 ticks per level at amplifier 0, so level 2 gives 60
        // ticks.
        if (frost > 0) target.method_6092(new class_1293(class_1294.field_5909, 30 + 15 * frost, 0));
    }

    /**
     * Chance is 0.22 per level, capped at 0.65; level 2 gives 0.44, and level 3 is capped. The new
     * target is the living entity, within 8 of the original target's box, that is nearest to the
     * projectile by squared distance. The projectile is aimed at it at a speed of no less than
     * 0.8, field_6007 is set, and the projectile is recorded so it cannot ricochet again.
     */
    public static boolean tryRicochet(class_1665 projectile, class_1309 originalTarget) {
        if (projectile.method_37908().field_9236 || RICOCHET_USED.contains(projectile)
                || !(projectile.method_24921() instanceof class_3222 shooter)) return false;
        class_1799 stack = shooter.method_6047();
        int ricochet = level(stack, Definition.RICOCHET);
        if (ricochet <= 0 || shooter.method_6051().method_43057() >= Math.min(0.65, 0.22 * ricochet)) return false;
        class_1309 target = null; double best = Double.MAX_VALUE;
        for (class_1309 candidate : projectile.method_37908().method_8390(class_1309.class,
                originalTarget.method_5829().method_1014(8), c -> c != originalTarget && c != shooter
                        && c.method_5805() && pvpAllowed(shooter, c))) {
            double distance = projectile.method_5858(candidate);
            if (distance < best) { best = distance; target = candidate; }
        }
        if (target == null) return false;
        // Unit vector from the projectile to the target's box centre, so method_7485 receives a
        // pure direction with the speed passed separately.
        class_243 direction = target.method_5829().method_1005().method_1020(projectile.method_19538()).method_1029();
        double speed = projectile.method_18798().method_1033();
        projectile.method_7485(direction.field_1352, direction.field_1351, direction.field_1350,
                (float) Math.max(0.8, speed), 0F);
        projectile.field_6007 = true;
        RICOCHET_USED.add(projectile);
        return true;
    }

    /**
     * Only exact class_1667 instances qualify, not subclasses, and only with method_7460 at -1 and
     * method_7447 not above 0. A SALVAGE roll of 0.08 per level, capped at 0.35 (level 4 gives
     * 0.32), sets field_7572 to field_7593. The roll is skipped when the stack has
     * class_1893.field_9125 or method_7337 is true.
     */
    public static void salvageArrow(class_1665 arrow) {
        if (arrow.getClass() != class_1667.class
                || ((class_1667)(Object)arrow).method_7460() != -1 || arrow.method_7447() > 0
                || !(arrow.method_24921() instanceof class_3222 shooter)) return;
        class_1799 stack = shooter.method_6047();
        int level = level(stack, Definition.SALVAGE);
        if (level <= 0 || class_1890.method_8225(class_1893.field_9125, stack) > 0 || shooter.method_7337()
                || shooter.method_6051().method_43057() >= Math.min(0.35, 0.08 * level)) return;
        arrow.field_7572 = class_1665.class_1666.field_7593;
    }

    /**
     * Vitality uses the highest armor level at 0.5 per level, up to 4.0, so level 3 gives 1.5.
     * Guarding gives 0.05 per off-hand level only while method_6039 holds; otherwise the value
     * drops to 0.0, which removes the modifier.
     */
    static void updateEquipment(class_3222 player) {
        class_1324 health = player.method_5996(class_5134.field_23716);
        if (health != null) setEquipmentModifier(health, VITALITY, "Enchantments Reforged Vitality",
                Math.min(4.0, 0.5 * armorLevel(player, Definition.VITALITY)));
        class_1799 shield = player.method_6079();
        int guarding = level(shield, Definition.GUARDING);
        class_1324 armor = player.method_5996(class_5134.field_23724);
        if (armor != null) setEquipmentModifier(armor, GUARDING_BLOCK, "Enchantments Reforged Guarding",
                guarding > 0 && player.method_6039() ? 0.05 * guarding : 0.0);
    }

    /**
     * Keeps at most one modifier per uuid. It removes the modifier for values of zero or less and
     * leaves it alone when the stored value is exactly equal. Otherwise it replaces the modifier,
     * so calling this every tick adds nothing while gear is unchanged.
     */
    private static void setEquipmentModifier(class_1324 instance, UUID uuid, String name, double value) {
        class_1322 current = instance.method_6199(uuid);
        if (value <= 0.0) { if (current != null) instance.method_6200(uuid); return; }
        if (current == null || Double.compare(current.method_6186(), value) != 0) {
            if (current != null) instance.method_6200(uuid);
            instance.method_26835(new class_1322(uuid, name, value,
                    class_1322.class_1323.field_6328));
        }
    }

    private static void reaper(class_3222 player) {
        int level = level(player.method_6047(), Definition.REAPER);
        if (level <= 0 || player.field_6012 < Vampirism.REAPER.getOrDefault(player, 0)
                || player.method_6051().method_43057() >= Math.min(0.35, 0.12 * level)) return;
        class_1799 stack = player.method_6047();
        if (stack.method_7963() && stack.method_7919() > 0) stack.method_7974(stack.method_7919() - 1);
        Vampirism.REAPER.put(player, player.field_6012 + 200);
    }

    private static void moltenSkin(class_1657 player, class_3222 atacante) {
        int nivel = armorLevel(player, Definition.MOLTEN_SKIN);
        if (nivel > 0) atacante.method_5639(2 + nivel);
    }

    /**
     * Returns the highest level found among the four listed slots, not their sum.
     */
    private static int armorLevel(class_1309 entity, Definition e) {
        int best = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166})
            best = Math.max(best, level(entity.method_6118(slot), e));
        return best;
    }

    /**
     * Looks the enchantment up in the registry under the enchantmentsreforged namespace with the
     * Definition id, then returns the stack's level through method_8225.
     */
    public static int level(class_1799 stack, Definition enchantment) {
        return class_1890.method_8225((class_1887) class_7923.field_41176.method_10223(
                new class_2960("enchantmentsreforged", enchantment.id())), stack);
    }

    /**
     * Creates the player's TemporaryState on first use; the weak key lets the entry go along with
     * the player object.
     */
    private static TemporaryState state(class_1657 player) { return STATE.computeIfAbsent(player, ignored -> new TemporaryState()); }
    /** Shared cooldown store keyed by player. */
    public static boolean cooldown(class_3222 player, String label, int ticks) {
        // Uses the same STATE entry as state, so labels share one namespace with counterguard and
        // hunters_mark. The result is whatever take reports for this label at the player's
        // field_6012.
        return STATE.computeIfAbsent(player, ignored -> new TemporaryState())
                .take(label, player.field_6012, ticks);
    }
    public static int adjustEndurance(class_1799 stack, int nextDamage, class_3222 player) {
        // The mining streak is the one Fabric20EnduranceState records on each break.
        return Fabric20EnduranceState.adjustDamage(stack, nextDamage, player);
    }
    /**
     * Non-player defenders are always allowed; player defenders are allowed only when the
     * attacker's server returns true from method_3852.
     */
    private static boolean pvpAllowed(class_3222 attacker, class_1309 defender) {
        return !(defender instanceof class_1657) || attacker.method_5682().method_3852();
    }

    /**
     * Player-keyed tick deadlines, emptied on server stop along with the other maps.
     */
    private static final class Vampirism {
        static final Map<class_3222, Integer> NEXT = new WeakHashMap<>();
        static final Map<class_3222, Integer> REAPER = new WeakHashMap<>();
    }

    private static final class Endurance {
        static final Map<class_3222, Mining> STREAK = new WeakHashMap<>();
        static void remember(class_3222 player, class_1799 stack, long now) {
            Mining mining = STREAK.get(player);
            if (mining == null || mining.stack != stack || now - mining.last > 100) mining = new Mining(stack, now, 0);
            mining.last = now; mining.count = Math.min(12, mining.count + 1); STREAK.put(player, mining);
        }
        static int adjusted(class_1799 stack, int damage, class_3222 player) {
            if (player == null) return damage;
            Mining mining = STREAK.get(player);
            if (mining == null || mining.stack != stack || player.method_37908().method_8510() - mining.last > 100 || mining.count == 0)
                return damage;
            int uncommitted = damage - stack.method_7919(); if (uncommitted <= 0) return damage;
            double exact = uncommitted * (1.0 - Rules.endurance(mining.count,
                    level(stack, Definition.ENDURANCE), 1.0)) + mining.remainder;
            int reduced = (int) Math.floor(exact); mining.remainder = exact - reduced;
            return stack.method_7919() + reduced;
        }
        static final class Mining { final class_1799 stack; long last; int count; double remainder;
            Mining(class_1799 stack, long last, int count) { this.stack = stack; this.last = last; this.count = count; }
        }
    }
    /**
     * Player UUIDs currently inside a cleave loop. Removal happens in a finally block, so an
     * exception cannot leave a player marked.
     */
    private static final Set<UUID> CLEAVE_GUARD = ConcurrentHashMap.newKeySet();
}
