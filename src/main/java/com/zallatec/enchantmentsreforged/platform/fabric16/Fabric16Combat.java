/*
 * Runs reactions after an entity takes damage: afterDamage calls moltenSkin, then armorReactions,
 * then checks the attacker. moltenSkin calls method_5639(2 + level) on a direct living attacker of
 * a class_1657 victim whose armor carries molten_skin. armorReactions gives a hurt server player
 * class_1293 effects from the SECOND_WIND and LAST_STAND armor enchantments. Both effects are
 * gated by named cooldowns kept in Fabric16AdvancedCombat.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class Fabric16Combat {
    private static final class_2960 MOLTEN_SKIN = new class_2960(EnchantmentsReforgedFabric16.MOD_ID, "molten_skin");
    private Fabric16Combat() {}
    static void afterDamage(class_1309 victim, class_1282 source, float damageTaken) {
        moltenSkin(victim, source, damageTaken);
        armorReactions(victim, damageTaken);
        if (!(source.method_5529() instanceof class_3222 player) || source.method_5526() != source.method_5529()) return;
        if (victim == player || damageTaken <= 0) return;
        if (victim instanceof class_1657 && !player.method_5682().method_3852()) return;
    }
    private static void armorReactions(class_1309 victim, float damageTaken) {
        if (!(victim instanceof class_3222 player) || damageTaken <= 0) return;
        int secondWind = armorLevel(player, Definition.SECOND_WIND.id());
        // Second wind needs one hit of at least 4 damage. The cooldown is called only after the
        // other checks pass, so a smaller hit never reaches it. The amplifier is level minus 1 and
        // the duration is 50.
        if (secondWind > 0 && damageTaken >= 4 && Fabric16AdvancedCombat.cooldown(player, "second_wind", 200)) {
            player.method_6092(new class_1293(class_1294.field_5904, 50, secondWind - 1));
        }
        int lastStand = armorLevel(player, Definition.LAST_STAND.id());
        // Triggers when health is at or below a quarter of method_6063, for example 5 out of 20.
        // The duration is 40 + 10 * level, so level 1 gives 50, and the amplifier is 0.
        if (lastStand > 0 && player.method_6032() <= player.method_6063() * 0.25F
                && Fabric16AdvancedCombat.cooldown(player, "last_stand", 200)) {
            player.method_6092(new class_1293(class_1294.field_5907, 40 + 10 * lastStand, 0));
        }
    }

    /**
     * Takes the highest level found on the four armor slots rather than their sum, and returns 0
     * when no slot carries the enchantment.
     */
    private static int armorLevel(class_3222 player, String id) {
        int level = 0;
        class_1887 enchantment = class_2378.field_11160.method_10223(new class_2960(EnchantmentsReforgedFabric16.MOD_ID, id));
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            level = Math.max(level, class_1890.method_8225(enchantment, player.method_6118(slot)));
        }
        return level;
    }
    private static void moltenSkin(class_1309 victim, class_1282 source, float damageTaken) {
        // Only direct hits count: method_5526 must be the same entity as method_5529, and
        // self-damage or damage of zero or less is ignored.
        if (!(victim instanceof class_1657 player) || !(source.method_5529() instanceof class_1309 attacker) || victim == attacker || source.method_5526() != source.method_5529() || damageTaken <= 0) return;
        int level = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            level = Math.max(level, class_1890.method_8225(class_2378.field_11160.method_10223(MOLTEN_SKIN), player.method_6118(slot)));
        }
        if (level > 0) attacker.method_5639(2 + level);
    }
}
