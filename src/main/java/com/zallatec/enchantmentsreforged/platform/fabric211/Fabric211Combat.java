/*
 * Applies the mod's combat enchantments on the server along two paths: register attaches
 * afterDamage to the after-damage event, and the public modifyDamage returns a rescaled amount to
 * whatever calls it. Both paths share COMBAT_STATES, one TemporaryState per player keyed by
 * strings such as "retaliation", "frostbite", "momentum", "second_wind" and "last_stand".
 * afterDamage arms "retaliation" on a wounded wearer, and modifyDamage consumes it on that
 * player's next qualifying hit. Levels come from the mod's registry identifiers, read from the
 * method_6047 stack or, for armor effects, as the highest level across four slots.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/** Attack and defense enchantment hooks. */
public final class Fabric211Combat {
    private static final class_2960 VAMPIRISM = class_2960.method_60655("enchantmentsreforged", "vampirism");
    /**
     * Weak keys let an entry go once its player object is no longer otherwise referenced; the
     * value is the field_6012 tick before which Vampirism cannot heal again.
     */
    private static final Map<class_3222, Integer> NEXT_VAMPIRISM = new WeakHashMap<class_3222, Integer>();
    /**
     * Entries are created lazily by computeIfAbsent at each use, so a player's timed counters
     * carry over between the after-damage hook and modifyDamage.
     */
    private static final Map<class_3222, TemporaryState> COMBAT_STATES = new WeakHashMap<class_3222, TemporaryState>();
    private static final class_2960 FROSTBITE = class_2960.method_60655("enchantmentsreforged", "frostbite");
    private static final class_2960 MOLTEN_SKIN = class_2960.method_60655("enchantmentsreforged", "molten_skin");
    private static final class_2960 SECOND_WIND = class_2960.method_60655("enchantmentsreforged", "second_wind");
    private static final class_2960 LAST_STAND = class_2960.method_60655("enchantmentsreforged", "last_stand");

    private Fabric211Combat() {
    }

    public static void register() {
        ServerLivingEntityEvents.AFTER_DAMAGE.register(Fabric211Combat::afterDamage);
        // This second listener drops baseDamage and blocked and passes on only the damage actually
        // taken.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damage, blocked) ->
                Fabric211AdvancedCombat.afterAdditionalDamage(entity, source, damage));
    }

    /**
     * Molten Skin and the armor reactions run before the attacker checks below, so they fire for
     * any damage source, not only a player's direct hit. The event hands the damage before armor
     * first; damageTaken is what the victim actually took.
     */
    private static void afterDamage(class_1309 victim, class_1282 source, float baseDamageTaken, float damageTaken, boolean blocked) {
        moltenSkin(victim, source, damageTaken);
        armorReactions(victim, damageTaken);

        // This block runs before the attacker filter, so Retaliation is armed by any damaging
        // source; its level is read from the wearer's method_6047 stack.
        if (victim instanceof class_3222 wearer && damageTaken > 0.0F) {
            class_2378<class_1887> retaliationRegistry = wearer.method_37908().method_30349().method_30530(class_7924.field_41265);
            int retaliation = retaliationRegistry.method_55841(class_2960.method_60655("enchantmentsreforged", "retaliation"))
                    .map(entry -> class_1890.method_8225(entry, wearer.method_6047())).orElse(0);
            if (retaliation > 0) {
                // arm gets the key, the current tick, a length of 100 + 20 * level and the level
                // as value; at level 2 the length is 140.
                COMBAT_STATES.computeIfAbsent(wearer, ignored -> new TemporaryState())
                        .arm("retaliation", wearer.field_6012, 100 + 20 * retaliation, retaliation);
            }
        }

        // Only a source whose method_5529 and method_5526 are the same class_3222, other than the
        // victim and not method_29504, reaches the attacker effects; a source where the two differ
        // stops here.
        if (!(source.method_5529() instanceof class_3222 attacker)
                || source.method_5526() != attacker || victim == attacker || damageTaken <= 0.0F || attacker.method_29504()) {
            return;
        }
        // Player victims are skipped unless method_3852 is true, the same gate modifyDamage uses.
        if (victim instanceof class_1657 && !attacker.method_5682().method_3852()) return;

        class_2378<class_1887> registry = attacker.method_37908().method_30349().method_30530(class_7924.field_41265);
        int frostbite = registry.method_55841(FROSTBITE)
                .map(entry -> class_1890.method_8225(entry, attacker.method_6047())).orElse(0);
        if (frostbite > 0) {
            // hit gets the victim's UUID, the tick, 60 and 3; the effects below fire once its
            // return reaches 3, and again on each later call returning 3 or more.
            if (COMBAT_STATES.computeIfAbsent(attacker, ignored -> new TemporaryState())
                    .hit("frostbite", victim.method_5667(), attacker.field_6012, 60, 3) >= 3) {
                victim.method_37222(new class_1293(class_1294.field_5909, 30 + 10 * frostbite, 0), attacker);
                // Adds 10 per level but never past 140: at 135 with level 1 the result is 140, not
                // 145.
                victim.method_32317(Math.min(140, victim.method_32312() + 10 * frostbite));
            }
        }

        // When method_6032 already reaches method_6063, Vampirism returns early, so no cooldown is
        // spent.
        if (attacker.method_6032() >= attacker.method_6063()) return;
        int level = registry.method_55841(VAMPIRISM)
                .map(entry -> class_1890.method_8225(entry, attacker.method_6047())).orElse(0);
        // Three gates: a level, the cooldown tick (0 when absent, so the first hit passes), and a
        // random roll below 0.12 * level capped at 1.0, e.g. 36% at level 3.
        if (level <= 0 || attacker.field_6012 < NEXT_VAMPIRISM.getOrDefault(attacker, 0)
                || attacker.method_59922().method_43057() >= Math.min(1.0D, 0.12D * level)) return;
        // The heal is 0.5 per level capped at 1.5, so level 3 and above heal the same.
        attacker.method_6025((float) Math.min(1.5D, 0.5D * level));
        // The cooldown is set only after a heal that happened, to 100 ticks past the current
        // field_6012.
        NEXT_VAMPIRISM.put(attacker, attacker.field_6012 + 100);
    }

    /**
     * Each matching enchantment passes the amount from the previous step through
     * Rules.addCappedDamageBonus, in the order Executioner, Precision, Momentum, Retaliation;
     * unlike afterDamage, the guard ignores the damage size and method_29504.
     */
    public static float modifyDamage(class_1309 victim, class_1282 source, float amount) {
        if (!(source.method_5529() instanceof class_3222 attacker)
                || source.method_5526() != attacker || victim == attacker
                || victim instanceof class_1657 && !attacker.method_5682().method_3852()) {
            return amount;
        }
        TemporaryState state = COMBAT_STATES.computeIfAbsent(attacker, ignored -> new TemporaryState());
        class_2378<class_1887> registry = attacker.method_37908().method_30349().method_30530(class_7924.field_41265);
        class_1799 weapon = attacker.method_6047();

        int executioner = registry.method_55841(class_2960.method_60655("enchantmentsreforged", "executioner"))
                .map(entry -> class_1890.method_8225(entry, weapon)).orElse(0);
        // Executioner needs the victim's method_6032 at or below 30% of method_6063, e.g. 6 out of
        // 20.
        if (executioner > 0 && victim.method_6032() <= victim.method_6063() * 0.3F) {
            amount = Rules.addCappedDamageBonus(amount, executioner, 1, 0.05D, 0.18D, 1.0D);
        }

        int precision = registry.method_55841(class_2960.method_60655("enchantmentsreforged", "precision"))
                .map(entry -> class_1890.method_8225(entry, weapon)).orElse(0);
        // Precision uses the attacker's value in Fabric211AdvancedCombat.CHARGE (0 when absent)
        // and needs method_6032 to be at least method_6063.
        if (precision > 0 && Rules.charged(Fabric211AdvancedCombat.CHARGE.getOrDefault(attacker, 0F)) && victim.method_6032() >= victim.method_6063()) {
            amount = Rules.addCappedDamageBonus(amount, precision, 1, 0.04D, 0.15D, 1.0D);
        }

        int momentum = registry.method_55841(class_2960.method_60655("enchantmentsreforged", "momentum"))
                .map(entry -> class_1890.method_8225(entry, weapon)).orElse(0);
        if (momentum > 0) {
            int hits = state.hit("momentum", victim.method_5667(), attacker.field_6012, 50, 4);
            // A return of 1 passes 0 hits, and 3 passes 2; Math.max keeps the count from going
            // negative if hit returns 0.
            amount = Rules.addCappedDamageBonus(amount, momentum, Math.max(0, hits - 1), 0.025D, 0.2D, 1.0D);
        }
        // This runs on every qualifying hit, whether or not another bonus applied, and reads the
        // value armed in afterDamage.
        int retaliation = state.consumeValue("retaliation", attacker.field_6012);
        if (retaliation > 0) amount = Rules.addCappedDamageBonus(amount, retaliation, 1, 0.06D, 0.15D, 1.0D);
        return amount;
    }

    private static void armorReactions(class_1309 victim, float damageTaken) {
        if (!(victim instanceof class_3222 wearer) || damageTaken <= 0.0F) return;
        class_2378<class_1887> registry = wearer.method_37908().method_30349().method_30530(class_7924.field_41265);
        int secondWind = armorLevel(wearer, registry.method_55841(SECOND_WIND));
        // Second Wind needs at least 4 damage taken in one hit and a successful take on
        // "second_wind" with 200; the amplifier is level - 1, capped at 2.
        if (secondWind > 0 && damageTaken >= 4.0F && COMBAT_STATES.computeIfAbsent(wearer, ignored -> new TemporaryState())
                .take("second_wind", wearer.field_6012, 200)) {
            wearer.method_37222(new class_1293(class_1294.field_5904, 50, Math.min(2, secondWind - 1)), wearer);
        }
        int lastStand = armorLevel(wearer, registry.method_55841(LAST_STAND));
        // method_6032 is read after the damage, and must be at or below 25% of method_6063 (5 of
        // 20); duration is 40 + 10 * level, e.g. 60 at level 2.
        if (lastStand > 0 && wearer.method_6032() <= wearer.method_6063() * 0.25F
                && COMBAT_STATES.computeIfAbsent(wearer, ignored -> new TemporaryState()).take("last_stand", wearer.field_6012, 200)) {
            wearer.method_37222(new class_1293(class_1294.field_5907, 40 + 10 * lastStand, Math.min(2, lastStand - 1)), wearer);
        }
    }

    /**
     * Returns the highest level among the four listed slots, not their sum, and 0 when the
     * enchantment is not registered.
     */
    private static int armorLevel(class_3222 wearer, Optional<class_6880.class_6883<class_1887>> entry) {
        if (entry.isEmpty()) return 0;
        int level = 0;
        for (class_1304 slot : new class_1304[] {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            level = Math.max(level, class_1890.method_8225(entry.get(), wearer.method_6118(slot)));
        }
        return level;
    }

    /**
     * Unlike armorReactions, this accepts any class_1657 victim and any class_1309 attacker, and
     * it repeats the four-slot maximum inline.
     */
    private static void moltenSkin(class_1309 victim, class_1282 source, float damageTaken) {
        if (!(victim instanceof class_1657 wearer) || !(source.method_5529() instanceof class_1309 attacker)
                || attacker == wearer || source.method_5526() != attacker || damageTaken <= 0.0F) return;

        class_2378<class_1887> enchantments = wearer.method_37908().method_30349().method_30530(class_7924.field_41265);
        Optional<class_6880.class_6883<class_1887>> entry = enchantments.method_55841(MOLTEN_SKIN);
        if (entry.isEmpty()) return;

        int level = 0;
        for (class_1304 slot : new class_1304[] {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            level = Math.max(level, class_1890.method_8225(entry.get(), wearer.method_6118(slot)));
        }
        // The attacker gets 2 + level through method_5639, e.g. 5 at level 3.
        if (level > 0) attacker.method_5639(2 + level);
    }

}
