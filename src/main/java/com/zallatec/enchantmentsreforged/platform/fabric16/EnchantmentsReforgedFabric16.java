/*
 * Wires the mod up at startup: onInitialize calls register on five event classes, then walks
 * Definition.releaseCatalog() and registers one Fabric16Enchantment per definition into
 * class_2378.field_11160 under the identifier MOD_ID:definition.id(). Each Fabric16Enchantment
 * keeps its Definition and derives all its behaviour from it: the rarity tier and slot passed to
 * the superclass constructor, the max level, the two level-cost formulas, the treasure flag and
 * whether a stack's item fits the definition's equipment string.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1304;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1770;
import net.minecraft.class_1787;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_1810;
import net.minecraft.class_1819;
import net.minecraft.class_1821;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_1886;
import net.minecraft.class_1887;
import net.minecraft.class_2378;
import net.minecraft.class_2960;

public final class EnchantmentsReforgedFabric16 implements ModInitializer {
    /**
     * Namespace for the identifiers built here and in Fabric16Combat and Fabric16MagnetismEvents,
     * which look registered entries up again under this same namespace, so it must not differ
     * between them.
     */
    public static final String MOD_ID = "enchantmentsreforged";

    @Override public void onInitialize() {
        Fabric16MiningEvents.register();
        Fabric16MovementEvents.register();
        Fabric16MagnetismEvents.register();
        Fabric16RecoveryEvents.register();
        Fabric16AdvancedCombat.register();
        for (Definition definition : Definition.releaseCatalog()) {
            // The identifier path is definition.id(), the same value other classes pass as
            // Definition.X.id() to fetch the registered object back out of field_11160.
            class_2378.method_10230(class_2378.field_11160, new class_2960(MOD_ID, definition.id()), new Fabric16Enchantment(definition));
        }
    }

    private static final class Fabric16Enchantment extends class_1887 {
        private final Definition definition;
        Fabric16Enchantment(Definition definition) { super(rarity(definition), class_1886.field_9082, slots(definition)); this.definition = definition; }
        @Override public int method_8183() { return definition.maxLevel; }
        /**
         * Minimum cost grows by 10 for each level above 1: level 1 gives 1 and level 3 gives 21.
         */
        @Override public int method_8182(int level) { return 1 + 10 * (level - 1); }
        /**
         * Maximum cost is 15 plus 8 times maxLevel, plus 10 for each level above 1; with maxLevel
         * 3, level 1 gives 39 and level 3 gives 59, so level 3 spans 21 to 59.
         */
        @Override public int method_20742(int level) { return 15 + 8 * definition.maxLevel + 10 * (level - 1); }
        /**
         * True only for TREASURE rarity.
         */
        @Override public boolean method_8193() { return definition.rarity == Definition.Rarity.TREASURE; }
        @Override public boolean method_8192(class_1799 stack) { return matches(definition.equipment, stack.method_7909()); }
        /**
         * COMMON, UNCOMMON and RARE each get their own class_1888 constant; every other rarity,
         * TREASURE included, falls to field_9091.
         */
        private static class_1887.class_1888 rarity(Definition d) { return switch (d.rarity) {
            case COMMON -> class_1887.class_1888.field_9087; case UNCOMMON -> class_1887.class_1888.field_9090; case RARE -> class_1887.class_1888.field_9088; default -> class_1887.class_1888.field_9091; };
        }
        /**
         * Only head, chest, legs, feet and offhand get their own class_1304; any other slot
         * string, unknown ones included, falls to field_6173.
         */
        private static class_1304[] slots(Definition d) { return switch (d.slot()) {
            case "head" -> new class_1304[]{class_1304.field_6169}; case "chest" -> new class_1304[]{class_1304.field_6174};
            case "legs" -> new class_1304[]{class_1304.field_6172}; case "feet" -> new class_1304[]{class_1304.field_6166};
            case "offhand" -> new class_1304[]{class_1304.field_6171}; default -> new class_1304[]{class_1304.field_6173}; };
        }
        /**
         * The equipment string picks one or more instanceof checks: tools, melee and ranged accept
         * any of several item classes, pickaxe and mining run the same check, head, chest, legs
         * and feet need a class_1738 for that slot, and an unknown string matches nothing.
         */
        private static boolean matches(String equipment, class_1792 item) { return switch (equipment) {
            case "sword" -> item instanceof class_1829; case "axe" -> item instanceof class_1743; case "pickaxe", "mining" -> item instanceof class_1810;
            case "shovel" -> item instanceof class_1821; case "hoe" -> item instanceof class_1794;
            case "tools" -> item instanceof class_1743 || item instanceof class_1810 || item instanceof class_1821 || item instanceof class_1794;
            case "melee" -> item instanceof class_1829 || item instanceof class_1743; case "bow" -> item instanceof class_1753;
            case "ranged" -> item instanceof class_1753 || item instanceof class_1764; case "crossbow" -> item instanceof class_1764;
            case "trident" -> item instanceof class_1835; case "fishing" -> item instanceof class_1787; case "shield" -> item instanceof class_1819;
            case "elytra" -> item instanceof class_1770; case "head" -> isArmor(item, class_1304.field_6169); case "chest" -> isArmor(item, class_1304.field_6174);
            case "legs" -> isArmor(item, class_1304.field_6172); case "feet" -> isArmor(item, class_1304.field_6166);
            case "armor" -> item instanceof class_1738; default -> false; };
        }
        /**
         * The pattern variable means an item that is not a class_1738 returns false before
         * method_7685 is called.
         */
        private static boolean isArmor(class_1792 item, class_1304 slot) { return item instanceof class_1738 armor && armor.method_7685() == slot; }
    }
}
