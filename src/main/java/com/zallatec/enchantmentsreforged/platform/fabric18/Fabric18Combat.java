/*
 * Applies combat reactions around a hit: afterDamage runs the hit entity's reactions and then, for
 * a qualifying class_3222 attacker, on-hit effects, while modifyDamage raises the amount an
 * attacker deals. Both share per-player TemporaryState objects in COMBAT_STATES, so retaliation
 * armed when a player is hurt is read back when that player attacks.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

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
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class Fabric18Combat {
    /**
     * Earliest field_6012 tick for the next vampirism heal, where a missing player defaults to 0.
     * Weak keys drop the entries of players no longer reachable.
     */
    private static final Map<class_3222, Integer> NEXT_VAMPIRISM = new WeakHashMap<>();
    private static final Map<class_3222, TemporaryState> COMBAT_STATES = new WeakHashMap<>();
    private static final class_2960 MOLTEN_SKIN = new class_2960("enchantmentsreforged", "molten_skin");
    private static final class_2960 FROSTBITE = new class_2960("enchantmentsreforged", "frostbite");
    private static final class_2960 SECOND_WIND = new class_2960("enchantmentsreforged", "second_wind");
    private static final class_2960 LAST_STAND = new class_2960("enchantmentsreforged", "last_stand");
    /**
     * moltenSkin and armorReactions run before the attacker guard, which returns for most sources.
     * Retaliation arms for 100 + level*20, which is 140 at level 2.
     */
    private Fabric18Combat() {} public static void afterDamage(class_1309 victim, class_1282 source, float damageTaken) {
        moltenSkin(victim, source, damageTaken); armorReactions(victim, damageTaken);
        if (victim instanceof class_3222 defender && damageTaken > 0F) { int retaliation = class_1890.method_8225(class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged","retaliation")), defender.method_6047()); if (retaliation > 0) COMBAT_STATES.computeIfAbsent(defender, ignored -> new TemporaryState()).arm("retaliation", defender.field_6012, 100 + retaliation * 20, retaliation); }
        // Attacker effects need method_5529 to be a class_3222 that equals method_5526 and is not
        // the victim, with positive damage; class_1657 victims also need method_3852.
        if (!(source.method_5529() instanceof class_3222 player) || source.method_5526() != source.method_5529() || victim == source.method_5529() || damageTaken <= 0F) return;
        if (victim instanceof class_1657 && !player.method_5682().method_3852()) return;
        int frostbite = class_1890.method_8225(class_2378.field_11160.method_10223(FROSTBITE), player.method_6047());
        // Fires once hit reports 3 or more for this victim; level 2 builds the class_1293 with 50
        // and adds 20 to method_32312, capped at 140.
        if (frostbite > 0) { var state = COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState()); if (state.hit("frostbite", victim.method_5667(), player.field_6012, 60, 3) >= 3) { victim.method_37222(new class_1293(class_1294.field_5909, 30 + frostbite * 10, 0), player); victim.method_32317(Math.min(140, victim.method_32312() + frostbite * 10)); } }
        if (player.method_6032() >= player.method_6063()) return; int level = class_1890.method_8225(class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged","vampirism")), player.method_6047());
        // Level 3 succeeds when the random float is under 0.36 and heals 1.5, while level 2 heals
        // 1.0; a success blocks healing for the next 100 of field_6012.
        if (level <= 0 || player.field_6012 < NEXT_VAMPIRISM.getOrDefault(player, 0) || player.method_6051().nextFloat() >= Math.min(1.0, level * 0.12)) return;
        player.method_6025((float) Math.min(1.5, 0.5 * level)); NEXT_VAMPIRISM.put(player, player.field_6012 + 100);
    } public static float modifyDamage(class_1309 victim, class_1282 source, float amount) {
        // Bonuses apply in order, each given the running amount.
        if (!(source.method_5529() instanceof class_3222 attacker) || source.method_5526() != attacker || victim == attacker || victim instanceof class_1657 && !attacker.method_5682().method_3852()) return amount;
        var state = COMBAT_STATES.computeIfAbsent(attacker, ignored -> new TemporaryState()); var weapon = attacker.method_6047();
        // Applies at or below 30% of method_6063, e.g. 6 of 20.
        int executioner = level("executioner", weapon); if (executioner > 0 && victim.method_6032() <= victim.method_6063() * 0.3F) amount = Rules.addCappedDamageBonus(amount, executioner, 1, .05, .18, 1D);
        // The charge from Fabric18AdvancedCombat defaults to 0 when absent, and the victim must be
        // at full method_6032.
        int precision = level("precision", weapon); if (precision > 0 && Rules.charged(Fabric18AdvancedCombat.CHARGE.getOrDefault(attacker, 0f)) && victim.method_6032() >= victim.method_6063()) amount = Rules.addCappedDamageBonus(amount, precision, 1, .04, .15, 1D);
        // The count is hit's result minus one, floored at 0.
        int momentum = level("momentum", weapon); if (momentum > 0) amount = Rules.addCappedDamageBonus(amount, momentum, Math.max(0, state.hit("momentum", victim.method_5667(), attacker.field_6012, 50, 4) - 1), .025, .2, 1D);
        // Reads the value armed in afterDamage when this player was hurt.
        int retaliation = state.consumeValue("retaliation", attacker.field_6012); if (retaliation > 0) amount = Rules.addCappedDamageBonus(amount, retaliation, 1, .06, .15, 1D);
        return amount;
    } private static int level(String id, class_1799 weapon) { return class_1890.method_8225(class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", id)), weapon); }
    private static void armorReactions(class_1309 victim, float damageTaken) {
        if (!(victim instanceof class_3222 player) || damageTaken <= 0F) return;
        // Needs at least 4 damage and a successful take, and the amplifier is level - 1.
        int second = armorLevel(player, SECOND_WIND); var state = COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState());
        if (second > 0 && damageTaken >= 4F && state.take("second_wind", player.field_6012, 200)) player.method_37222(new class_1293(class_1294.field_5904, 50, second - 1), player);
        // Fires at or below a quarter of method_6063, e.g. 5 of 20, with 40 + level*10.
        int last = armorLevel(player, LAST_STAND); if (last > 0 && player.method_6032() <= player.method_6063() * .25F && state.take("last_stand", player.field_6012, 200)) player.method_37222(new class_1293(class_1294.field_5907, 40 + last * 10, 0), player);
    } private static int armorLevel(class_1657 player, class_2960 id) { int level = 0; for (var slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) level = Math.max(level, class_1890.method_8225(class_2378.field_11160.method_10223(id), player.method_6118(slot))); return level; }
    /**
     * Only class_1657 victims struck by a class_1309 source entity qualify; the attacker gets
     * method_5639(2 + highest level over four slots), e.g. 4 at level 2.
     */
    private static void moltenSkin(class_1309 victim, class_1282 source, float damageTaken) { if (!(victim instanceof class_1657 player) || !(source.method_5529() instanceof class_1309 attacker) || victim == source.method_5529() || source.method_5526() != source.method_5529() || damageTaken <= 0F) return; int level = 0; for (var slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) level = Math.max(level, class_1890.method_8225(class_2378.field_11160.method_10223(MOLTEN_SKIN), player.method_6118(slot))); if (level > 0) attacker.method_5639(2 + level); }
}
