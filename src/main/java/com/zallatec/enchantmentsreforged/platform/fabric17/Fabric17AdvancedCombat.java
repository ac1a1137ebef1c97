/*
 * Adds enchantment effects for combat, armor and tools on a Fabric server. The register method
 * hooks attack, block-break, server-tick and server-stopped events. The public static methods and
 * the nested mixins are entry points called around damage, projectiles, shields, durability,
 * fishing and crossbow shots. Per-player and per-entity state lives in static weak-keyed maps, so
 * an entry can go once its key object is collected, and the server-stopped hook clears several of
 * these maps. Each effect reads a level through level, turns it into a chance, bonus or duration,
 * and checks player targets with pvpAllowed. Charge-based effects depend on register having run,
 * because only its attack callback fills CHARGE.
 */
package com.zallatec.enchantmentsreforged.platform.fabric17;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1536;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1676;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1810;
import net.minecraft.class_1829;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Fabric17AdvancedCombat {
    /**
     * Timed per-player values, created lazily by state and cooldown and read by the damage and
     * shield hooks through TemporaryState.
     */
    private static final Map<class_1657, TemporaryState> STATE = new WeakHashMap<>();
    private static final Map<class_3222, Integer> COOLDOWNS = new WeakHashMap<>();
    // Staggered entities, mapped to the tick at which their slowdown ends.
    private static final Map<class_1309, Integer> STAGGER = new WeakHashMap<>();
    /**
     * Projectiles that have already been redirected. tryRicochet rejects any member, so each
     * projectile ricochets at most once until the server stops and the set is cleared.
     */
    private static final Set<class_1676> RICOCHET_USED = Collections.newSetFromMap(new WeakHashMap<>());
    // Each player's attack charge as the swing began, since the game resets it before the hit lands.
    private static final Map<class_1657, Float> CHARGE = new WeakHashMap<>();
    /**
     * Name-based UUIDs give the same id on every run, so a modifier added earlier can be looked up
     * and removed or replaced instead of stacking a second copy.
     */
    private static final UUID CLEAVING=UUID.nameUUIDFromBytes("enchantmentsreforged:cleaving_edge".getBytes(StandardCharsets.UTF_8));
    private static final UUID VITALITY=UUID.nameUUIDFromBytes("enchantmentsreforged:vitality".getBytes(StandardCharsets.UTF_8));
    private static final UUID GUARDING=UUID.nameUUIDFromBytes("enchantmentsreforged:guarding".getBytes(StandardCharsets.UTF_8));
    private static final UUID STAGGER_SPEED=UUID.nameUUIDFromBytes("enchantmentsreforged:stagger_speed".getBytes(StandardCharsets.UTF_8));
    private static final UUID GUARDING_BLOCK=UUID.nameUUIDFromBytes("enchantmentsreforged:guarding_block".getBytes(StandardCharsets.UTF_8));

    private Fabric17AdvancedCombat() {}

    public static void register() {
        AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            // Sampled with 0.5 as the argument and stored only when field_9236 is false. A missing
            // entry reads as 0, which fails every full-charge test in modifyDamage and
            // afterDamage.
            if (!world.field_9236) CHARGE.put(player, player.method_7261(0.5f));
            // Always returns the same result constant, because the callback only records state.
            return class_1269.field_5811;
        });
        // Each block broken with an Endurance pickaxe extends that tool's mining streak.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, entity) -> {
            if (!(player instanceof class_3222 miner)) return;
            class_1799 tool = miner.method_6047();
            // Streak timing uses the world clock from method_8510, not the per-entity tick
            // counters used elsewhere.
            if (tool.method_7909() instanceof class_1810 && level(tool, Definition.ENDURANCE) > 0) Endurance.remember(miner, tool, world.method_8510());
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                // Refreshes the Vitality and Guarding modifiers each tick, so removing gear or
                // lowering the shield takes effect within one tick.
                updateEquipment(player);
            }
            // An entry stays while the entity's tick counter is below its end tick. Example:
            // staggered at tick 200, the end is 230, and the speed modifier is removed on the
            // first tick the counter reaches 230.
            STAGGER.entrySet().removeIf(e -> {
                if (e.getKey().field_6012 < e.getValue()) return false;
                class_1324 speed = e.getKey().method_5996(class_5134.field_23723);
                if (speed != null) speed.method_6200(STAGGER_SPEED);
                return true;
            });
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { STATE.clear(); STAGGER.clear(); RICOCHET_USED.clear(); Vampirism.NEXT.clear(); Vampirism.REAPER.clear(); });
    }

    /**
     * Returns the damage after raising it with each bonus in turn, so every later bonus builds on
     * the amount left by the earlier ones.
     */
    public static float modifyDamage(class_1309 victim, class_1282 source, float amount) {
        // A source named flyIntoWall is reduced by the highest Cushioning level worn and returned
        // at once, skipping all attacker bonuses.
        if (source.method_5525().equals("flyIntoWall")) {
            int cushioning = armorLevel(victim, Definition.CUSHIONING);
            if (cushioning > 0) return Rules.reduceDamage(amount, cushioning, 0.20, 0.60, 1.0);
        }
        // Bonuses apply only when both source accessors return the same server player. Otherwise
        // the amount passes through unchanged.
        if (!(source.method_5529() instanceof class_3222 player) || source.method_5526() != source.method_5529()) return amount;
        if (victim == player || !pvpAllowed(player, victim)) return amount;
        TemporaryState state = state(player);
        class_1799 weapon = player.method_6047();
        int executioner = level(weapon, Definition.EXECUTIONER);
        // Executioner applies when method_6032 is at most 30% of method_6063. Example: with 20,
        // the threshold is 6.
        if (executioner > 0 && victim.method_6032() <= victim.method_6063() * 0.30f) amount = Rules.addCappedDamageBonus(amount, executioner, 1, 0.05, 0.18, 1.0);
        int precision = level(weapon, Definition.PRECISION);
        // Precision needs a charged swing as judged by Rules.charged, and the victim at or above
        // method_6063.
        if (precision > 0 && Rules.charged(CHARGE.getOrDefault(player, 0f)) && victim.method_6032() >= victim.method_6063()) amount = Rules.addCappedDamageBonus(amount, precision, 1, 0.04, 0.15, 1.0);
        int momentum = level(weapon, Definition.MOMENTUM);
        // Counts repeated hits on this victim within a 50-tick window, capped at 4, and subtracts
        // one so the first hit gets no bonus. Example: a third hit gives 2 stacks.
        if (momentum > 0) amount = Rules.addCappedDamageBonus(amount, momentum, Math.max(0, state.hit("momentum", victim.method_5667(), player.field_6012, 50, 4) - 1), 0.025, 0.20, 1.0);
        // Value armed by afterDamage when this player was last hurt while holding a Retaliation
        // item.
        int retaliation = state.consumeValue("retaliation", player.field_6012);
        if (retaliation > 0) amount = Rules.addCappedDamageBonus(amount, retaliation, 1, 0.06, 0.15, 1.0);
        // Value armed by shieldBlocked after this player's shield took a hit.
        int counter = state.consumeValue("counterguard", player.field_6012);
        if (counter > 0) amount = Rules.addCappedDamageBonus(amount, counter, 1, 0.025, 0.12, 1.0);
        // Lasts 30 + 10 × level ticks. Example: level 2 gives 50 ticks.
        if (victim.method_5637() && level(weapon, Definition.UNDERTOW) > 0) victim
.method_6092(new class_1293(class_1294.field_5909, 30 + 10 * level(weapon, Definition.UNDERTOW), 0));
        return amount;
    }

    /**
     * Called once damage has landed. The first block treats the victim as a defender, and the rest
     * treat the source as the attacker.
     */
    public static void afterDamage(class_1309 victim, class_1282 source, float damage) {
        if (victim instanceof class_3222 player && damage > 0) {
            int retaliationLevel = level(player.method_6047(), Definition.RETALIATION);
            // Armed for 100 + 20 × level ticks, holding the level. Example: level 2 gives 140
            // ticks.
            if (retaliationLevel > 0) state(player).arm("retaliation", player.field_6012, 100 + 20 * retaliationLevel, retaliationLevel);
        }
        if (!(source.method_5529() instanceof class_3222 attacker) || source.method_5526() != source.method_5529() || damage <= 0.0f) return;
        if (!pvpAllowed(attacker, victim)) return;
        class_1799 weapon = attacker.method_6047();

        int stagger = level(weapon, Definition.STAGGER);
        // Needs a full charge. The chance is 0.08 + 0.12 × level, capped at 0.75. Example: level 1
        // gives 20%, level 5 gives 68%, and level 6 would give 80%, so it is capped at 75%.
        if (stagger > 0 && CHARGE.getOrDefault(attacker, 0f) >= 1.0f && attacker.method_6051().nextFloat() < Math.min(0.75, 0.08 + 0.12 * stagger)) {
            victim.method_37222(new class_1293(class_1294.field_5909, 30, 0), attacker);
            class_1324 speed = victim.method_5996(class_5134.field_23723);
            // The -0.5 modifier is added only if absent, so repeated staggers do not stack. The
            // STAGGER end tick is still pushed back on each stagger.
            if (speed != null && speed.method_6199(STAGGER_SPEED) == null) speed.method_26835(new class_1322(STAGGER_SPEED, "Enchantments Reforged Stagger", -0.5, class_1322.class_1323.field_6331));
            STAGGER.put(victim, victim.field_6012 + 30);
        }

        int cleave = level(weapon, Definition.CLEAVING_EDGE);
        // The add call inside the condition both marks the attacker and, together with the
        // contains check, blocks a cleave from inside another cleave.
        if (cleave > 0 && weapon.method_7909() instanceof class_1829 && CHARGE.getOrDefault(attacker, 0f) >= 1.0f
                && attacker.method_24828() && !attacker.method_5624() && !attacker.method_5799() && attacker.field_6017 <= 0.0f
                && !CLEAVE_GUARD.contains(attacker.method_5667()) && CLEAVE_GUARD.add(attacker.method_5667())) {
            // The finally block removes the guard even if a damage call throws. Without it, that
            // attacker could never cleave again.
            try {
                // The box grows by 2.5 + 0.25 × min(3, level), so it reaches at most 3.25. Only
                // living entities whose method_5864 matches the victim's are hit, for field_23721
                // × 0.10 × min(2, level) damage. Example: 7 at level 2 deals 1.4.
                for (class_1309 other : attacker.field_6002.method_8390(class_1309.class, victim.method_5829().method_1014(2.5 + 0.25 * Math.min(3, cleave)), entity -> entity != attacker && entity != victim && entity.method_5805() && entity.method_5864() == victim.method_5864() && pvpAllowed(attacker, entity))) {
                    other.method_5643(class_1282.method_5532(attacker), (float)(attacker.method_26825(class_5134.field_23721) * 0.10 * Math.min(2, cleave)));
                }
            } finally { CLEAVE_GUARD.remove(attacker.method_5667()); }
        }

        int frost = level(attacker.method_6047(), Definition.FROSTBITE);
        // Fires once state.hit reports 3 hits on this victim within a 60-tick window. It then
        // raises method_32312 by 10 × level, capped at 140.
        if (frost > 0 && state(attacker).hit("frostbite", victim.method_5667(), attacker.field_6012, 60, 3) >= 3) {
            victim.method_6092(new class_1293(class_1294.field_5909, 30 + 10 * frost, 0));
            victim.method_32317(Math.min(140, victim.method_32312() + 10 * frost));
        }
        // Vampirism needs the attacker below method_6063. The chance is 0.12 × level, and the heal
        // is 0.5 × level capped at 1.5. Each success blocks further heals for 100 ticks. Example:
        // level 2 gives a 24% chance to heal 1.0.
        if (attacker.method_6032() < attacker.method_6063()) {
            int vampirism = level(attacker.method_6047(), Definition.VAMPIRISM);
            if (vampirism > 0 && attacker.field_6012 >= Vampirism.NEXT.getOrDefault(attacker, 0) && attacker.method_6051().nextFloat() < Math.min(1.0, 0.12 * vampirism)) {
                attacker.method_6025((float)Math.min(1.5, 0.5 * vampirism));

                Vampirism.NEXT.put(attacker, attacker.field_6012 + 100);
            }
        }
        // Molten Skin uses the highest level worn by the player victim. The attacker gets
        // method_5639 with 2 + level.
        if (victim instanceof class_1657 wearer) moltenSkin(wearer, attacker);
    }

    /**
     * Called by ShieldMixin after a shield hit. Counterguard is read from the method_6030 stack
     * and armed for 80 + 20 × level ticks.
     */
    public static void shieldBlocked(class_1657 wearer, class_1309 attacker) {
        if (!(wearer instanceof class_3222 player) || attacker == null) return;
        int guard = level(player.method_6030(), Definition.COUNTERGUARD);
        if (guard > 0 && pvpAllowed(player, attacker)) state(player).arm("counterguard", player.field_6012, 80 + 20 * guard, guard);
    }

    public static void projectileHit(class_1676 projectile, class_1309 victim) {
        if (!(projectile.method_24921() instanceof class_3222 shooter) || projectile.field_6002.field_9236) return;
        if (!pvpAllowed(shooter, victim)) return;
        // Uses whatever the shooter holds when the projectile lands, which is not necessarily the
        // launcher.
        class_1799 weapon = shooter.method_6047();
        if (projectile instanceof class_1667 arrow) {
            int longshot = level(weapon, Definition.LONGSHOT);
            double distance = shooter.method_5739(victim);
            int mark = level(weapon, Definition.HUNTERS_MARK);
            // Hunter's Mark counts hits on this victim within 100 ticks, capped at 4. A count is
            // taken only when Hunter's Mark is present.
            int hits = mark > 0 ? state(shooter).hit("hunters_mark", victim.method_5667(), shooter.field_6012, 100, 4) : 0;
            // Base damage is replaced only when the distance is positive, which keeps a zero
            // distance out of Rules.projectileDamage.
            if (longshot > 0 || mark > 0) if (distance > 0.0) arrow.method_7438(Rules.projectileDamage(arrow.method_7448(), hits, mark, 1.0, distance, longshot, 1.0));
            int pin = level(weapon, Definition.PINNING);
            // Only arrows moving at least 2.8 blocks per tick, as from a full draw, pin. The chance
            // is 12% per level, capped at 70% from level 6.
            if (pin > 0 && projectile.method_18798().method_1033() >= 2.8 && shooter.method_6051().nextFloat() < Math.min(0.70, 0.12 * pin)) {
                // Uses amplifier 1 for 30 + 15 × level ticks.
                victim.method_6092(new class_1293(class_1294.field_5909, 30 + 15 * pin, 1));
            }
        }
        int frost = level(weapon, Definition.FROSTSHOT);
        // Frostshot applies to any projectile, not only arrows. Example: level 2 gives 60 ticks.
        if (frost > 0) victim.method_6092(new class_1293(class_1294.field_5909, 30 + 15 * frost, 0));
    }

    /**
     * Returns true only when the projectile was redirected. Callers should treat false as a normal
     * hit.
     */
    public static boolean tryRicochet(class_1665 projectile, class_1309 originalTarget) {
        if (projectile.field_6002.field_9236 || RICOCHET_USED.contains(projectile)) return false;
        if (!(projectile.method_24921() instanceof class_3222 shooter)) return false;
        class_1799 weapon = shooter.method_6047();
        int level = level(weapon, Definition.RICOCHET);
        // The chance is 0.22 × level, capped at 0.65. Example: level 3 would give 0.66, so it is
        // capped.
        if (level <= 0 || shooter.method_6051().nextFloat() >= Math.min(0.65, 0.22 * level)) return false;
        class_1309 target = null;
        double best = Double.MAX_VALUE;
        // Takes the candidate with the smallest method_5858 value within 8 blocks of the original
        // target's box, excluding that target and the shooter.
        for (class_1309 candidate : projectile.field_6002.method_8390(class_1309.class, originalTarget.method_5829().method_1014(8.0), e -> e != originalTarget && e != shooter && e.method_5805() && pvpAllowed(shooter, e))) {
            double distance = projectile.method_5858(candidate);
            if (distance < best) { best = distance; target = candidate; }
        }
        if (target == null) return false;
        class_243 aim = target.method_5829().method_1005().method_1020(projectile.method_19538()).method_1029();
        double speed = projectile.method_18798().method_1033();
        // Aims at the centre of the target's box with zero divergence. The current speed is kept,
        // but never below 0.8.
        projectile.method_7485(aim.field_1352, aim.field_1351, aim.field_1350, (float)Math.max(0.8, speed), 0.0f);
        projectile.field_6007 = true;
        RICOCHET_USED.add(projectile);
        return true;
    }

    public static void salvageArrow(class_1665 arrow) {
        // Exact class match excludes subclasses. Also requires method_7460 to return -1 and
        // method_7447 to return 0.
        if (arrow.getClass() != class_1667.class || ((class_1667) arrow).method_7460() != -1 || arrow.method_7447() > 0) return;
        if (!(arrow.method_24921() instanceof class_3222 shooter)) return;
        class_1799 weapon = shooter.method_6047();
        int level = level(weapon, Definition.SALVAGE);
        // Skipped when the weapon has field_9125 or method_7337 is true. The chance is 0.08 ×
        // level, capped at 0.35. Example: level 4 gives 32%.
        if (level <= 0 || class_1890.method_8225(class_1893.field_9125, weapon) > 0 || shooter.method_7337() || shooter.method_6051().nextFloat() >= Math.min(0.35, 0.08 * level)) return;
        arrow.field_7572 = class_1665.class_1666.field_7593;
    }

    static void updateEquipment(class_3222 player) {
        class_1324 health = player.method_5996(class_5134.field_23716);
        // Vitality adds 0.5 per level of the highest armor piece, capped at 4.0 from level 8.
        if (health != null) setEquipmentModifier(health, VITALITY, "Enchantments Reforged Vitality", Math.min(4.0, 0.5 * armorLevel(player, Definition.VITALITY)));
        class_1799 shield = player.method_6079();
        int guarding = level(shield, Definition.GUARDING);
        class_1324 armor = player.method_5996(class_5134.field_23724);
        // Guarding adds 0.05 × level only while method_6039 is true. Otherwise the amount is 0,
        // which removes the modifier.
        if (armor != null) setEquipmentModifier(armor, GUARDING_BLOCK, "Enchantments Reforged Guarding", guarding > 0 && player.method_6039() ? 0.05 * guarding : 0.0);
    }

    /**
     * Idempotent. An amount of 0 or less removes the modifier, and a modifier is replaced only
     * when its value differs, so the per-tick calls do not churn attributes.
     */
    private static void setEquipmentModifier(class_1324 attribute, UUID id, String name, double amount) {
        class_1322 current = attribute.method_6199(id);
        if (amount <= 0.0) { if (current != null) attribute.method_6200(id); }
        else if (current == null || Double.compare(current.method_6186(), amount) != 0) {
            if (current != null) attribute.method_6200(id);
            attribute.method_26835(new class_1322(id, name, amount, class_1322.class_1323.field_6328));
        }
    }

    private static void reaper(class_3222 player) {
        int level = level(player.method_6047(), Definition.REAPER);
        if (level <= 0 || player.field_6012 < Vampirism.REAPER.getOrDefault(player, 0) || player.method_6051().nextFloat() >= Math.min(0.35, 0.12 * level)) return;
        class_1799 weapon = player.method_6047();
        if (weapon.method_7963() && weapon.method_7919() > 0) weapon.method_7974(weapon.method_7919() - 1);
        Vampirism.REAPER.put(player, player.field_6012 + 200);
    }

    private static void moltenSkin(class_1657 wearer, class_3222 attacker) {
        int molten = armorLevel(wearer, Definition.MOLTEN_SKIN);
        if (molten > 0) attacker.method_5639(2 + molten);
    }

    /**
     * Takes the highest level across the four slots, not the sum. Returns 0 when nothing is worn.
     */
    private static int armorLevel(class_1309 entity, Definition definition) {
        int out = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) out = Math.max(out, level(entity.method_6118(slot), definition));
        return out;
    }

    public static int level(class_1799 stack, Definition definition) {
        // Looks up the enchantment in the registry under the enchantmentsreforged namespace with
        // the definition's id.
        return class_1890.method_8225(class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", definition.id())), stack);
    }

    private static TemporaryState state(class_1657 player) { return STATE.computeIfAbsent(player, k -> new TemporaryState()); }
    /**
     * Delegates to TemporaryState.take keyed by name, using the player's tick counter as the
     * current time.
     */
    static boolean cooldown(class_3222 player, String name, int ticks) { return STATE.computeIfAbsent(player, k -> new TemporaryState()).take(name, player.field_6012, ticks); }
    static int adjustEndurance(class_1799 stack, int next, class_3222 player) { return Endurance.adjusted(stack, next, player); }

    private static boolean pvpAllowed(class_3222 attacker, class_1309 target) {
        // Non-player targets are always allowed. Player targets are allowed only while the
        // server's method_3852 is true.
        return !(target instanceof class_1657) || attacker.method_5682().method_3852();
    }

    /**
     * Each map stores the earliest tick at which that player's effect may fire again.
     */
    private static final class Vampirism { static final Map<class_3222, Integer> NEXT = new WeakHashMap<>(); static final Map<class_3222, Integer> REAPER = new WeakHashMap<>(); }
    private static final class Endurance {
        static final Map<class_3222, Mining> STREAK = new WeakHashMap<>();
        /**
         * Starts a new streak when there is no record, when the stack is a different object
         * (identity, not equality), or when more than 100 clock units have passed. The count is
         * capped at 12. Example: breaks at 1000, 1050 and 1160 leave the count at 1.
         */
        static void remember(class_3222 player, class_1799 stack, long now) {
            Mining mining = STREAK.get(player);
            if (mining == null || mining.stack != stack || now - mining.last > 100) mining = new Mining(stack, now, 0);
            mining.last = now;
            mining.count = Math.min(12, mining.count + 1);
            STREAK.put(player, mining);
        }
        /**
         * Returns the durability value to store. It falls back to next whenever no live streak
         * applies to this exact stack.
         */
        public static int adjusted(class_1799 stack, int next, class_3222 player) {
            if (player == null) return next;
            Mining mining = STREAK.get(player);
            if (mining == null || mining.stack != stack || player.field_6002.method_8510() - mining.last > 100 || mining.count == 0) return next;
            // Only added wear is reduced. Repairs and unchanged values pass through.
            int damage = next - stack.method_7919();
            if (damage <= 0) return next;
            // Fractional wear is carried over so reductions below one point still add up.
            double adjusted = damage * (1.0 - Rules.endurance(mining.count, level(stack, Definition.ENDURANCE), 1.0)) + mining.remainder;
            // Example: if the factor is 0.4 and each use adds 1 point, the writes add 0, 0 and
            // then 1, leaving 0.2 carried over.
            int actual = (int) Math.floor(adjusted);
            mining.remainder = adjusted - actual;
            return stack.method_7919() + actual;
        }
        /**
         * One object per player, replaced when a streak resets, so the remainder does not carry
         * across streaks.
         */
        static final class Mining {
            final class_1799 stack;
            long last;
            int count;
            double remainder;
            Mining(class_1799 stack, long time, int count) { this.stack = stack; this.last = time; this.count = count; }
        }
    }
    // Players whose cleave is in progress, so the splash damage cannot trigger another cleave.
    private static final Set<UUID> CLEAVE_GUARD=ConcurrentHashMap.newKeySet();

    /**
     * Redirects the setDamage call inside ItemStack.damage so the written value goes through
     * Endurance.adjusted. A null player leaves the value unchanged.
     */
    @Mixin(class_1799.class)
    abstract static class EnduranceMixin {
        @Redirect(method="damage(ILjava/util/Random;Lnet/minecraft/server/network/ServerPlayerEntity;)Z", at=@At(value="INVOKE", target="Lnet/minecraft/item/ItemStack;setDamage(I)V"))
        private void endurance(class_1799 stack, int damage, int amount, Random random, class_3222 player) { stack.method_7974(Endurance.adjusted(stack, damage, player)); }
    }

    /**
     * Changes the wear amount passed to the rod's damage call in use. It is unchanged when
     * field_9236 is set or the owner is not a server player.
     */
    @Mixin(class_1536.class)
    abstract static class FishingMixin {
        @ModifyArg(method="use(Lnet/minecraft/item/ItemStack;)I", at=@At(value="INVOKE", target="Lnet/minecraft/item/ItemStack;damage(I)Lnet/minecraft/item/ItemStack;"), index=0)
        private int firmLine(int amount, class_1799 rod) {
            class_1536 hook=(class_1536)(Object)this;
            if (hook.field_6002.field_9236 || !(hook.method_24921() instanceof class_3222)) return amount;
            return Rules.firmLineWear(amount, level(rod, Definition.FIRM_LINE), hook.field_6002.field_9229.nextFloat(), 0.12, 1.0);
        }
    }

    /**
     * Links shield events to Counterguard and Guarding.
     */
    @Mixin(class_1657.class)
    abstract static class ShieldMixin {
        @Inject(method="takeShieldHit(Lnet/minecraft/entity/LivingEntity;)V", at=@At("RETURN"))
        private void counterguard(class_1309 attacker, CallbackInfo ci) { shieldBlocked((class_1657)(Object)this, attacker); }

        @ModifyArg(method="damageShield(F)V", at=@At(value="INVOKE", target="Lnet/minecraft/item/ItemStack;damage(I)Lnet/minecraft/item/ItemStack;"), index=0)
        private int guarding(int amount) {
            class_1657 player=(class_1657)(Object)this;
            int level=level(player.method_6030(), Definition.GUARDING);
            return level>0 && player.method_6051().nextFloat()<Math.min(0.45, 0.12*level) ? 0 : amount;
        }
    }

    @Mixin(class_1764.class)
    abstract static class SteadyAimMixin {
        // Scales the divergence parameter, the second float, which every shot of the volley uses.
        @ModifyVariable(method="shootAll(Lnet/minecraft/world/World;Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/util/Hand;Lnet/minecraft/item/ItemStack;FF)V", at=@At("HEAD"), ordinal=1, argsOnly=true)
        private float spread(float value, class_1937 world, class_1309 user, class_1268 hand, class_1799 crossbow, float velocity, float divergence) {
            // Example: the factor is 0.90 at level 1, 0.85 at level 2 and 0.80 from level 3 on.
            int level=level(crossbow, Definition.STEADY_AIM); return value * (level>0 ? Math.max(0.50F, 0.95F-0.05F*Math.min(3, level)) : 1.0F);
        }
    }
}
