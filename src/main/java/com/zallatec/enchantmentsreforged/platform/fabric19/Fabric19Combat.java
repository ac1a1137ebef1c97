/*
 * Applies enchantment effects around combat: afterDamage runs the defender's armor reactions and
 * the attacker's on-hit effects, while modifyDamage raises the outgoing amount from the attacker's
 * weapon levels. The two share COMBAT_STATES, one TemporaryState per player, so a retaliation
 * value armed in afterDamage when a player is hurt is read by modifyDamage when that player next
 * strikes. Attacker-side effects in both methods require that the source's method_5529 and
 * method_5526 are the same player and that the target is someone else. Player targets count only
 * when the server's method_3852 returns true. Both maps are weak, so an entry can be dropped once
 * its player object is no longer referenced.
 */
package com.zallatec.enchantmentsreforged.platform.fabric19;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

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
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class Fabric19Combat {
    /**
     * Value of field_6012 from which each player's next vampirism heal may trigger; a missing
     * entry defaults to 0, so the first heal is not delayed.
     */
    private static final Map<class_3222, Integer> NEXT_VAMPIRISM = new WeakHashMap<>();
    private static final Map<class_3222, TemporaryState> COMBAT_STATES = new WeakHashMap<>();
    private static final class_2960 MOLTEN_SKIN = new class_2960("enchantmentsreforged", "molten_skin");
    private static final class_2960 FROSTBITE = new class_2960("enchantmentsreforged", "frostbite");
    private static final class_2960 SECOND_WIND = new class_2960("enchantmentsreforged", "second_wind");
    private static final class_2960 LAST_STAND = new class_2960("enchantmentsreforged", "last_stand");

    private Fabric19Combat() {}

    public static void afterDamage(class_1309 entity, class_1282 source, float amount) {
        moltenSkin(entity, source, amount);
        armorReactions(entity, amount);
        if (entity instanceof class_3222 defender && amount > 0.0f) {
            class_2378<class_1887> registry = defender.method_14220().method_30349().method_30530(class_7924.field_41265);
            // The registry lookup returns an Optional, so when no retaliation enchantment is
            // registered the level is 0 and nothing is armed.
            int retaliation = registry.method_40264(class_5321.method_29179(class_7924.field_41265,
                            new class_2960("enchantmentsreforged", "retaliation")))
                    .map(e -> class_1890.method_8225(e.comp_349(), defender.method_6047()))
                    .orElse(0);
            // Being hurt arms a retaliation window of 100 + 20 per level that carries the level as
            // its value; for example, level 2 gives 140.
            if (retaliation > 0) {
                COMBAT_STATES.computeIfAbsent(defender, ignored -> new TemporaryState())
                        .arm("retaliation", defender.field_6012, 100 + 20 * retaliation, retaliation);
            }
        }
        // All the code below needs a player attacker whose source method_5526 is that same player,
        // a different target, positive damage, and method_29504 false on the player.
        if (!(source.method_5529() instanceof class_3222 player)
                || source.method_5526() != player
                || entity == player
                || amount <= 0.0f
                || player.method_29504()) {
            return;
        }
        // Player targets are skipped unless the server's method_3852 returns true, matching the
        // check in modifyDamage.
        if (entity instanceof class_1657 && !player.method_5682().method_3852()) return;
        class_2378<class_1887> registry = player.method_14220().method_30349().method_30530(class_7924.field_41265);
        int frostbite = registry.method_40264(class_5321.method_29179(class_7924.field_41265, FROSTBITE))
                .map(e -> class_1890.method_8225(e.comp_349(), player.method_6047())).orElse(0);
        // Frostbite counts hits per target UUID through hit with 60 and 3 and fires once the count
        // reaches 3. At level 2 the effect lasts 50 and method_32317 gains 20, held at no more
        // than 140.
        if (frostbite > 0 && COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState())
                .hit("frostbite", entity.method_5667(), player.field_6012, 60, 3) >= 3) {
            entity.method_37222(new class_1293(class_1294.field_5909, 30 + 10 * frostbite, 0), player);
            entity.method_32317(Math.min(140, entity.method_32312() + 10 * frostbite));
        }
        // Vampirism only runs while method_6032 is below method_6063, so no roll or cooldown is
        // spent at that limit.
        if (player.method_6032() >= player.method_6063()) return;

        int level = class_1890.method_8225(class_7923.field_41176.method_10223(new class_2960("enchantmentsreforged", "vampirism")),
                player.method_6047());
        if (level <= 0 || player.field_6012 < NEXT_VAMPIRISM.getOrDefault(player, 0)) return;
        // The chance is 0.12 per level capped at 1, and the heal is 0.5 per level capped at 1.5.
        // Level 2 gives a 24% chance of 1.0, and level 3 gives a 36% chance of 1.5. The cooldown
        // of 100 is set only when the roll succeeds.
        if (player.method_6051().method_43057() < Math.min(1.0, 0.12d * level)) {
            player.method_6025((float) Math.min(1.5d, 0.5d * level));
            NEXT_VAMPIRISM.put(player, player.field_6012 + 100);
        }
    }

    /**
     * Applies each bonus to the amount already raised by the one before, so their order affects
     * the result. It returns the amount unchanged when the attacker checks fail.
     */
    public static float modifyDamage(class_1309 entity, class_1282 source, float amount) {
        if (!(source.method_5529() instanceof class_3222 player) || source.method_5526() != player
                || entity == player || entity instanceof class_1657 && !player.method_5682().method_3852()) {
            return amount;
        }
        TemporaryState state = COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState());
        class_1799 weapon = player.method_6047();
        int executioner = weaponLevel("executioner", weapon);
        // Executioner applies when the target's method_6032 is at or below 30% of its method_6063,
        // for example 6 of 20.
        if (executioner > 0 && entity.method_6032() <= entity.method_6063() * 0.30f) {
            amount = Rules.addCappedDamageBonus(amount, executioner, 1, 0.05d, 0.18d, 1.0d);
        }
        int precision = weaponLevel("precision", weapon);
        // Precision needs Rules.charged to accept method_7261(0.5f) and the target's method_6032
        // to be at least its method_6063.
        if (precision > 0 && Rules.charged(player.method_7261(0.5f)) && entity.method_6032() >= entity.method_6063()) {
            amount = Rules.addCappedDamageBonus(amount, precision, 1, 0.04d, 0.15d, 1.0d);
        }
        int momentum = weaponLevel("momentum", weapon);
        if (momentum > 0) {
            int hits = state.hit("momentum", entity.method_5667(), player.field_6012, 50, 4);
            // Passing hits - 1 means the first counted hit on a target adds no stacks. Math.max
            // keeps the count from going negative if hit returns 0.
            amount = Rules.addCappedDamageBonus(amount, momentum, Math.max(0, hits - 1), 0.025d, 0.20d, 1.0d);
        }
        // This is read on every qualifying hit, whatever the weapon's enchantments; only a
        // positive value adds the retaliation bonus.
        int retaliation = state.consumeValue("retaliation", player.field_6012);
        return retaliation > 0 ? Rules.addCappedDamageBonus(amount, retaliation, 1, 0.06d, 0.15d, 1.0d) : amount;
    }

    private static int weaponLevel(String id, class_1799 weapon) {
        return class_1890.method_8225(class_7923.field_41176.method_10223(new class_2960("enchantmentsreforged", id)), weapon);
    }

    private static void armorReactions(class_1309 entity, float amount) {
        if (!(entity instanceof class_3222 player) || amount <= 0.0f) return;
        class_2378<class_1887> registry = player.method_14220().method_30349().method_30530(class_7924.field_41265);
        int secondWind = armorLevel(player, registry.method_40264(class_5321.method_29179(class_7924.field_41265, SECOND_WIND)));
        TemporaryState state = COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState());
        // take is checked last, so the 200 cooldown is claimed only when Second Wind is worn and
        // the hit was at least 4. The effect's amplifier is level - 1.
        if (secondWind > 0 && amount >= 4.0f && state.take("second_wind", player.field_6012, 200)) {
            player.method_37222(new class_1293(class_1294.field_5904, 50, secondWind - 1), player);
        }
        int lastStand = armorLevel(player, registry.method_40264(class_5321.method_29179(class_7924.field_41265, LAST_STAND)));
        // Last Stand fires when method_6032 is at or below a quarter of method_6063; at level 2
        // its effect lasts 60.
        if (lastStand > 0 && player.method_6032() <= player.method_6063() * 0.25f && state.take("last_stand", player.field_6012, 200)) {
            player.method_37222(new class_1293(class_1294.field_5907, 40 + 10 * lastStand, 0), player);
        }
    }

    /**
     * Returns the highest level among the four listed slots rather than their sum, and 0 when the
     * registry had no entry.
     */
    private static int armorLevel(class_1657 player, Optional<class_6880.class_6883<class_1887>> entry) {
        if (entry.isEmpty()) return 0;
        int level = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166}) {
            level = Math.max(level, class_1890.method_8225(entry.get().comp_349(), player.method_6118(slot)));
        }
        return level;
    }

    /**
     * Calls method_5639 on an attacker of type class_1309 with 2 + level (3 at level 1), only when
     * the source's method_5526 and method_5529 match. Like armorLevel, it takes the best of the
     * four slots.
     */
    private static void moltenSkin(class_1309 entity, class_1282 source, float amount) {
        if (!(entity instanceof class_1657 player)
                || !(source.method_5529() instanceof class_1309 attacker)
                || entity == source.method_5529()
                || source.method_5526() != source.method_5529()
                || amount <= 0.0f) {
            return;
        }
        int level = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166}) {
            level = Math.max(level, class_1890.method_8225(class_7923.field_41176.method_10223(MOLTEN_SKIN),
                    player.method_6118(slot)));
        }
        if (level > 0) attacker.method_5639(2 + level);
    }
}
