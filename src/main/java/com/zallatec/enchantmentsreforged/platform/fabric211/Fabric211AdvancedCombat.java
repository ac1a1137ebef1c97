/*
 * Applies the server-side effects of several combat, shield and equipment enchantments through
 * public static hooks and through Fabric events wired up in register(). Every effect first reads a
 * level with level(), which returns 0 when the registry lookup is empty, and checks pvpAllowed
 * before touching class_1657 targets. Per-entity state is kept in weak-keyed maps, so entries
 * disappear along with their keys. CHARGE records the swing charge, STATE holds counterguard and
 * hunters_mark data, STAGGER holds slowdown end ticks and RICOCHET_USED allows one redirect per
 * projectile. Each server tick refreshes the equipment attribute modifiers and expires stagger
 * modifiers.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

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
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_7924;

public final class Fabric211AdvancedCombat {
    private Fabric211AdvancedCombat() {}
    /**
     * One TemporaryState per player. shieldBlocked arms "counterguard" here,
     * modifyAdditionalDamage reads it back, and projectileHit counts "hunters_mark" hits per
     * victim.
     */
    private static final Map<class_1657, TemporaryState> STATE = new WeakHashMap<>();
    private static final Map<class_3222, Integer> COOLDOWNS = new WeakHashMap<>();
    /**
     * Maps a staggered entity to the field_6012 value at which its speed modifier should be
     * removed.
     */
    private static final Map<class_1309, Integer> STAGGER = new WeakHashMap<>();
    /**
     * Projectiles that have already been redirected. Because the set is weak-backed, a projectile
     * drops out once nothing else refers to it.
     */
    private static final Set<class_1676> RICOCHET_USED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Each player's attack charge as the swing began, since the game resets it before the hit
     * lands. Fabric211Combat reads it too.
     */
    static final Map<class_1657, Float> CHARGE = new WeakHashMap<>();
    /**
     * Fixed modifier ids let the code find, replace or remove its own modifier instead of stacking
     * a new one each time.
     */
    private static final class_2960 VITALITY = class_2960.method_60655("enchantmentsreforged", "vitality_health");
    private static final class_2960 STAGGER_SPEED = class_2960.method_60655("enchantmentsreforged", "stagger_speed");
    private static final class_2960 GUARDING_BLOCK = class_2960.method_60655("enchantmentsreforged", "guarding_block");

    public static void register() {
        AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            // Samples the charge with method_7261(0.5F) only when world.field_9236 is false. The
            // callback returns the same result whatever happens, so recording the charge never
            // changes how the attack proceeds.
            if (!world.field_9236) CHARGE.put(player, player.method_7261(0.5F));
            return class_1269.field_5811;
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Recomputes Vitality and Guarding modifiers for every listed player on every tick, so
            // taking off gear or lowering a shield takes effect within one tick.
            for (class_3222 player : server.method_3760().method_14571()) updateEquipment(player);
            // Drop expired stagger slowdowns and their speed modifier.
            STAGGER.entrySet().removeIf(e -> {
                // An entry stays while the victim's field_6012 is below the stored end tick. For
                // example, a stagger at tick 100 stores 130 and is removed on the first pass where
                // field_6012 has reached 130.
                if (e.getKey().field_6012 < e.getValue()) return false;
                class_1324 speed = e.getKey().method_5996(class_5134.field_23723);
                if (speed != null) speed.method_6200(STAGGER_SPEED);
                return true;
            });
        });
        // Clears STATE, STAGGER and RICOCHET_USED when the server stops; CHARGE and COOLDOWNS are
        // not cleared here.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { STATE.clear(); STAGGER.clear(); RICOCHET_USED.clear(); });
    }

    /**
     * Returns amount unchanged unless both source accessors resolve to the same class_3222, the
     * victim is not the attacker and PvP rules allow the hit.
     */
    public static float modifyAdditionalDamage(class_1309 victim, class_1282 source, float amount) {
        if (!(source.method_5529() instanceof class_3222 attacker) || source.method_5526() != attacker) return amount;
        if (victim == attacker || !pvpAllowed(attacker, victim)) return amount;
        TemporaryState state = state(attacker); class_1799 weapon = attacker.method_6047();
        // A positive value means an earlier shieldBlocked arming is still live. That value, the
        // COUNTERGUARD level, is passed to Rules.addCappedDamageBonus.
        int counter = state.consumeValue("counterguard", attacker.field_6012);
        if (counter > 0) amount = Rules.addCappedDamageBonus(amount, counter, 1, 0.025D, 0.12D, 1.0D);
        int undertow = level(attacker, weapon, Definition.UNDERTOW);
        // The effect lasts 30 + 10 × level, which is 40 at level 1 and 60 at level 3, and applies
        // only when victim.method_5637() is true. It is added whether or not the damage amount
        // changed.
        if (victim.method_5637() && undertow > 0) victim.method_6092(new class_1293(class_1294.field_5909, 30 + 10 * undertow, 0));
        return amount;
    }

    public static void afterAdditionalDamage(class_1309 victim, class_1282 source, float damage) {
        // Runs after damage is applied and skips hits that dealt no positive damage.
        if (!(source.method_5529() instanceof class_3222 attacker) || source.method_5526() != attacker || damage <= 0.0F) return;
        if (!pvpAllowed(attacker, victim)) return;
        class_1799 weapon = attacker.method_6047();
        int stagger = level(attacker, weapon, Definition.STAGGER);
        // Needs a full charge as the swing began. The chance is 0.20 at level 1 and 0.32 at level
        // 2, so the 0.75 cap is never reached.
        if (stagger > 0 && CHARGE.getOrDefault(attacker, 0F) >= 1.0F
                && attacker.method_59922().method_43057() < Math.min(0.75D, 0.08D + 0.12D * stagger)) {
            victim.method_37222(new class_1293(class_1294.field_5909, 30, 0), attacker);
            class_1324 speed = victim.method_5996(class_5134.field_23723);
            if (speed != null && speed.method_6199(STAGGER_SPEED) == null)
                speed.method_26835(new class_1322(STAGGER_SPEED, -0.5D, class_1322.class_1323.field_6330));
            // Uses the same 30 as the effect's duration, so the speed modifier and the effect end
            // together.
            STAGGER.put(victim, victim.field_6012 + 30);
        }
        int cleave = level(attacker, weapon, Definition.CLEAVING_EDGE);
        // The guard keeps the extra cleave hits from cleaving again.
        if (cleave > 0 && weapon.method_7909() instanceof class_1829 && CHARGE.getOrDefault(attacker, 0F) >= 1.0F
                && attacker.method_24828() && !attacker.method_5624() && !attacker.method_5799()
                && attacker.field_6017 <= 0.0F && !CLEAVE_GUARD.contains(attacker.method_5667()) && CLEAVE_GUARD.add(attacker.method_5667())) {
            try {
                // The search box around the victim grows by 2.5 + 0.25 × min(3, level), which is
                // 2.75 at level 1 and 3.25 at level 3. Only living entities whose method_5864
                // matches the victim's are hit. Each one takes the attacker's field_23721
                // attribute × 0.1 × min(2, level), so with an attribute of 7 that is 0.7 at level
                // 1 and 1.4 at levels 2 and 3.
                for (class_1309 other : attacker.method_37908().method_8390(class_1309.class, victim.method_5829().method_1014(2.5D + 0.25D * Math.min(3, cleave)),
                        e -> e != attacker && e != victim && e.method_5805() && e.method_5864() == victim.method_5864() && pvpAllowed(attacker, e)))
                    other.method_5643(attacker.method_48923().method_48802(attacker), (float) (attacker.method_45325(class_5134.field_23721) * 0.1D * Math.min(2, cleave)));
            } finally { CLEAVE_GUARD.remove(attacker.method_5667()); }
        }
    }

    public static void shieldBlocked(class_1657 wearer, class_1309 attacker) {
        // The level is read from the player's method_6030() stack, and the arming lasts 80 + 20 ×
        // level (100 or 120) with the level stored as its value.
        if (!(wearer instanceof class_3222 player) || attacker == null) return;
        int guard = level(player, player.method_6030(), Definition.COUNTERGUARD);
        if (guard > 0 && pvpAllowed(player, attacker)) state(player).arm("counterguard", player.field_6012, 80 + 20 * guard, guard);
    }

    public static void projectileHit(class_1676 projectile, class_1309 victim) {
        // Levels come from the item the shooter holds when the projectile lands, not from the item
        // that fired it.
        if (!(projectile.method_24921() instanceof class_3222 shooter) || projectile.method_37908().field_9236) return;
        if (!pvpAllowed(shooter, victim)) return;
        class_1799 weapon = shooter.method_6047();
        if (projectile instanceof class_1667 arrow) {
            int longshot = level(shooter, weapon, Definition.LONGSHOT);
            double distance = shooter.method_5739(victim);
            int mark = level(shooter, weapon, Definition.HUNTERS_MARK);
            // Hits are counted per victim UUID, with 100 and 4 passed as the window and the cap.
            // Without Hunter's Mark the count stays 0.
            int hits = mark > 0 ? state(shooter).hit("hunters_mark", victim.method_5667(), shooter.field_6012, 100, 4) : 0;
            // Damage is rewritten only when one of the two enchantments is present and the
            // distance is positive, and Rules.projectileDamage receives the arrow's current base
            // damage.
            if ((longshot > 0 || mark > 0) && distance > 0.0D)
                arrow.method_7438(Rules.projectileDamage(arrow.method_7448(), hits, mark, 1.0D, distance, longshot, 1.0D));
            int pin = level(shooter, weapon, Definition.PINNING);
            // Requires an arrow moving at least 2.8 blocks per tick, as from a full draw. The chance
            // is 0.12 or 0.24, and the effect lasts 45 or 60 at amplifier 1.
            if (pin > 0 && projectile.method_18798().method_1033() >= 2.8
                    && shooter.method_59922().method_43057() < Math.min(0.7D, 0.12D * pin))
                victim.method_6092(new class_1293(class_1294.field_5909, 30 + 15 * pin, 1));
        }
        // Applies to any class_1676, not only arrows, lasting 30 + 15 × level (45 or 60) at
        // amplifier 0.
        int frost = level(shooter, weapon, Definition.FROSTSHOT);
        if (frost > 0) victim.method_6092(new class_1293(class_1294.field_5909, 30 + 15 * frost, 0));
    }

    public static boolean tryRicochet(class_1665 projectile, class_1309 originalTarget) {
        if (projectile.method_37908().field_9236 || RICOCHET_USED.contains(projectile) || !(projectile.method_24921() instanceof class_3222 shooter)) return false;
        class_1799 weapon = shooter.method_6047();
        int level = level(shooter, weapon, Definition.RICOCHET);
        // The chance is min(0.65, 0.22 × level), which is 0.22 at level 1 and 0.44 at level 2, so
        // the cap is not reached.
        if (level <= 0 || shooter.method_59922().method_43057() >= Math.min(0.65D, 0.22D * level)) return false;
        class_1309 target = null; double best = Double.MAX_VALUE;
        // Picks the candidate with the smallest method_5858 value inside an 8-block expansion of
        // the original target's box, excluding that target and the shooter.
        for (class_1309 candidate : projectile.method_37908().method_8390(class_1309.class, originalTarget.method_5829().method_1014(8.0D),
                e -> e != originalTarget && e != shooter && e.method_5805() && pvpAllowed(shooter, e))) {
            double distance = projectile.method_5858(candidate);
            if (distance < best) { best = distance; target = candidate; }
        }
        if (target == null) return false;
        // Aims from the projectile's position at the centre of the target's box, normalised, and
        // keeps the current speed with 0.8 as a floor and no inaccuracy.
        class_243 aim = target.method_5829().method_1005().method_1020(projectile.method_19538()).method_1029();
        double speed = projectile.method_18798().method_1033();
        projectile.method_7485(aim.field_1352, aim.field_1351, aim.field_1350, (float) Math.max(0.8D, speed), 0.0F);
        projectile.field_6007 = true;
        RICOCHET_USED.add(projectile);
        return true;
    }

    public static void salvageArrow(class_1665 projectile) {
        // The getClass() comparison excludes subclasses of class_1667. Arrows with a method_7460
        // other than -1 or a positive method_7447 are left untouched.
        if (projectile.getClass() != class_1667.class || ((class_1667) projectile).method_7460() != -1 ||
                projectile.method_7447() > 0 || !(projectile.method_24921() instanceof class_3222 shooter)) return;
        class_1799 weapon = shooter.method_6047();
        int level = level(shooter, weapon, Definition.SALVAGE);
        int infinity = shooter.method_37908().method_30349().method_30530(class_7924.field_41265).method_40264(class_1893.field_9125)
                .map(entry -> class_1890.method_8225(entry, weapon)).orElse(0);
        // Also skips shooters whose held item has infinity or whose method_7337 is true. The
        // chance is min(0.35, 0.08 × level), giving 0.08, 0.16 and 0.24, so the cap is never
        // reached.
        if (level <= 0 || infinity > 0 || shooter.method_7337() || shooter.method_59922().method_43057() >= Math.min(0.35D, 0.08D * level)) return;
        projectile.field_7572 = class_1665.class_1666.field_7593;
    }

    static void updateEquipment(class_3222 player) {
        class_1324 health = player.method_5996(class_5134.field_23716);
        // Uses the highest Vitality level across the four armor slots times 0.5, so the maximum
        // level of 2 gives 1.0, well under the 4.0 cap.
        if (health != null) setEquipmentModifier(health, VITALITY, Math.min(4.0D, 0.5D * armorLevel(player, Definition.VITALITY)));
        class_1799 shield = player.method_6079();
        int guarding = level(player, shield, Definition.GUARDING);
        class_1324 armor = player.method_5996(class_5134.field_23724);
        // Guarding adds 0.05 × level while method_6039() is true (0.15 at level 3). Otherwise the
        // amount is 0.0, which removes the modifier.
        if (armor != null) setEquipmentModifier(armor, GUARDING_BLOCK, guarding > 0 && player.method_6039() ? 0.05D * guarding : 0.0D);
    }
    /**
     * An amount of zero or less removes the modifier. Otherwise the modifier is replaced only when
     * the stored amount differs by Double.compare, so the per-tick refresh leaves unchanged
     * modifiers alone.
     */
    private static void setEquipmentModifier(class_1324 attribute, class_2960 id, double amount) {
        var current = attribute.method_6199(id);
        if (amount <= 0.0D) { if (current != null) attribute.method_6200(id); }
        else if (current == null || Double.compare(current.comp_2449(), amount) != 0) { if (current != null) attribute.method_6200(id);
            attribute.method_26835(new class_1322(id, amount, class_1322.class_1323.field_6328)); }
    }
    private static int armorLevel(class_1309 wearer, Definition enchantment) {
        // Takes the maximum over the four slots rather than the sum, so two pieces at level 2
        // still count as 2.
        int out = 0; for (class_1304 slot : new class_1304[] {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166})
            out = Math.max(out, level(wearer, wearer.method_6118(slot), enchantment)); return out;
    }
    public static int level(class_1309 owner, class_1799 stack, Definition enchantment) {
        return owner.method_37908().method_30349().method_30530(class_7924.field_41265).method_55841(class_2960.method_60655("enchantmentsreforged", enchantment.id()))
                .map(entry -> class_1890.method_8225(entry, stack)).orElse(0); }
    /**
     * Creates a player's state lazily on first use.
     */
    private static TemporaryState state(class_1657 player) { return STATE.computeIfAbsent(player, k -> new TemporaryState()); }
    /**
     * Targets that are not class_1657 instances are always allowed; otherwise the server's
     * method_3852 flag decides.
     */
    private static boolean pvpAllowed(class_3222 player, class_1309 target) { return !(target instanceof class_1657) || player.method_5682().method_3852(); }
    /**
     * UUIDs of attackers currently inside a cleave loop, used by afterAdditionalDamage as a
     * re-entry guard.
     */
    private static final Set<UUID> CLEAVE_GUARD = ConcurrentHashMap.newKeySet();
}
