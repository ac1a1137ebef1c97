/*
 * Damage hooks for melee and armor enchantments: modifyDamage returns an adjusted outgoing amount
 * for a player's direct hit, and afterDamage reacts once the amount is known. Timed state lives in
 * COMBAT_STATES, a weak map of per-player TemporaryState. Retaliation is armed in afterDamage when
 * a player is hurt and spent by modifyDamage on that player's next direct hit. Full-charge checks
 * read CHARGE from Fabric20AdvancedCombat, which fills it at swing time.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;

import java.util.Map;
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
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class Fabric20Combat {
    private static final class_2960 VAMPIRISM = new class_2960("enchantmentsreforged", "vampirism");
    /**
     * Tick value before which vampirism cannot heal again; each heal sets it 100 ticks ahead.
     */
    private static final Map<class_3222, Integer> NEXT_VAMPIRISM = new WeakHashMap<>();
    private static final Map<class_3222, TemporaryState> COMBAT_STATES = new WeakHashMap<>();
    private static final class_2960 FROSTBITE = new class_2960("enchantmentsreforged", "frostbite");
    private static final class_2960 MOLTEN_SKIN = new class_2960("enchantmentsreforged", "molten_skin");
    private static final class_2960 SECOND_WIND = new class_2960("enchantmentsreforged", "second_wind");
    private static final class_2960 LAST_STAND = new class_2960("enchantmentsreforged", "last_stand");
    private Fabric20Combat() {}
    /**
     * Victim-side effects run first for any source. The method then returns early unless a living
     * player dealt positive damage directly, did not hit itself, and PvP allows a player victim.
     */
    public static void afterDamage(class_1309 victim, class_1282 source, float amount) {
        moltenSkin(victim, source, amount);
        armorReactions(victim, amount);
        if (victim instanceof class_3222 player && amount > 0f) {
            // A player hurt by positive damage arms retaliation for 100 + 20 ticks per main-hand
            // level, whatever the source; level 2 gives 140 ticks.
            int retaliation = class_1890.method_8225(
                    (class_1887) class_7923.field_41176.method_10223(
                            new class_2960("enchantmentsreforged", "retaliation")),
                    player.method_6047());
            if (retaliation > 0)
                COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState()).arm(
                        "retaliation", player.field_6012, 100 + 20 * retaliation, retaliation);
        }
        if (!(source.method_5529() instanceof class_3222 player) || source.method_5526() != player
                || victim == player || amount <= 0f || player.method_29504()) return;
        if (victim instanceof class_1657 && !player.method_5682().method_3852()) return;
        class_1887 frostbite = (class_1887) class_7923.field_41176.method_10223(FROSTBITE);
        int frostbiteLevel = class_1890.method_8225(frostbite, player.method_6047());
        // Fires when hit returns 3 or more for this victim, with 60 and 3 as arguments. It applies
        // class_1294.field_5909 for 30 + 10 ticks per level and raises method_32312 by 10 per
        // level, capped at 140.
        if (frostbiteLevel > 0 && COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState())
                .hit("frostbite", victim.method_5667(), player.field_6012, 60, 3) >= 3) {
            victim.method_37222(new class_1293(class_1294.field_5909, 30 + 10 * frostbiteLevel, 0), player);
            victim.method_32317(Math.min(140, victim.method_32312() + 10 * frostbiteLevel));
        }
        if (player.method_6032() >= player.method_6063()) return;
        class_1887 enchantment = (class_1887) class_7923.field_41176.method_10223(VAMPIRISM);
        int level = class_1890.method_8225(enchantment, player.method_6047());
        // Chance is 0.12 per level, capped at 1.0, and the heal is 0.5 per level, capped at 1.5,
        // followed by a 100-tick wait. Level 2 rolls 0.24 and heals 1.0. Nothing happens while
        // method_6032 is at least method_6063.
        if (level <= 0 || player.field_6012 < NEXT_VAMPIRISM.getOrDefault(player, 0)
                || player.method_6051().method_43057() >= Math.min(1.0, 0.12 * level)) return;
        player.method_6025((float) Math.min(1.5, 0.5 * level)); NEXT_VAMPIRISM.put(player, player.field_6012 + 100);
    }

    /**
     * Each bonus passes through Rules.addCappedDamageBonus in turn, so later bonuses start from
     * the amount the earlier ones returned.
     */
    public static float modifyDamage(class_1309 victim, class_1282 source, float amount) {
        if (!(source.method_5529() instanceof class_3222 attacker)) return amount;
        if (source.method_5526() != attacker || victim == attacker) return amount;
        if (victim instanceof class_1657 && !attacker.method_5682().method_3852()) return amount;
        TemporaryState state = COMBAT_STATES.computeIfAbsent(attacker, ignored -> new TemporaryState());
        class_1799 stack = attacker.method_6047();
        int executioner = weaponLevel("executioner", stack);
        // Executioner applies when the victim's method_6032 is at or below 30% of its method_6063,
        // for example 6 of 20. Precision needs a charged swing and a victim at full method_6032.
        if (executioner > 0 && victim.method_6032() <= victim.method_6063() * 0.30f)
            amount = com.zallatec.enchantmentsreforged.core.Rules.addCappedDamageBonus(amount, executioner, 1, 0.05, 0.18, 1.0);
        int precision = weaponLevel("precision", stack);
        if (precision > 0 && com.zallatec.enchantmentsreforged.core.Rules.charged(Fabric20AdvancedCombat.CHARGE.getOrDefault(attacker, 0f)) && victim.method_6032() >= victim.method_6063())
            amount = com.zallatec.enchantmentsreforged.core.Rules.addCappedDamageBonus(amount, precision, 1, 0.04, 0.15, 1.0);
        int momentum = weaponLevel("momentum", stack);
        if (momentum > 0) {
            // Passes stacks - 1, so the first recorded hit counts as zero stacks and the bonus
            // starts on the next one.
            int stacks = state.hit("momentum", victim.method_5667(), attacker.field_6012, 50, 4);
            amount = com.zallatec.enchantmentsreforged.core.Rules.addCappedDamageBonus(amount, momentum, Math.max(0, stacks - 1), 0.025, 0.20, 1.0);
        }
        // Consumes the value that afterDamage armed when this player was last hurt.
        int retaliation = state.consumeValue("retaliation", attacker.field_6012);
        if (retaliation > 0) amount = com.zallatec.enchantmentsreforged.core.Rules.addCappedDamageBonus(amount, retaliation, 1, 0.06, 0.15, 1.0);
        return amount;
    }
    private static int weaponLevel(String id, class_1799 stack) {
        return class_1890.method_8225(
                (class_1887) class_7923.field_41176.method_10223(
                        new class_2960("enchantmentsreforged", id)), stack);
    }
    /**
     * take is reached only when the other conditions hold, so a cooldown is spent only when its
     * effect fires. Second wind needs a single hit of at least 4; last stand needs method_6032 at
     * or below a quarter of method_6063. Level 1 gives amplifier 0 and level 3 or higher gives 2;
     * last stand lasts 40 + 10 ticks per level, so level 2 gives 60.
     */
    private static void armorReactions(class_1309 victim, float amount) {
        if (!(victim instanceof class_3222 player) || amount <= 0f) return;
        int wind = armorLevel(player, SECOND_WIND);
        if (wind > 0 && amount >= 4.0f
                && COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState())
                .take("second_wind", player.field_6012, 200))
            player.method_37222(new class_1293(class_1294.field_5904, 50, Math.min(2, wind - 1)), player);
        int stand = armorLevel(player, LAST_STAND);
        if (stand > 0 && player.method_6032() <= player.method_6063() * 0.25f
                && COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState())
                .take("last_stand", player.field_6012, 200))
            player.method_37222(new class_1293(class_1294.field_5907, 40 + 10 * stand, Math.min(2, stand - 1)), player);
    }
    /**
     * Returns the highest level of id among the four listed slots.
     */
    private static int armorLevel(class_3222 player, class_2960 id) {
        int best = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166})
            best = Math.max(best, class_1890.method_8225(
                    (class_1887) class_7923.field_41176.method_10223(id), player.method_6118(slot)));
        return best;
    }
    /**
     * Any living attacker that hits a player directly is set alight through method_5639 for 2 +
     * the highest armor level, so level 2 gives 4. Self-hits and non-positive amounts are ignored.
     */
    private static void moltenSkin(class_1309 victim, class_1282 source, float amount) {
        if (!(victim instanceof class_1657 player) || !(source.method_5529() instanceof class_1309 attacker) || attacker == player || source.method_5526() != attacker || amount <= 0f) return;
        int molten = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166})
            molten = Math.max(molten, class_1890.method_8225(
                    (class_1887) class_7923.field_41176.method_10223(MOLTEN_SKIN),
                    player.method_6118(slot)));
        if (molten > 0) attacker.method_5639(2 + molten);
    }
}
