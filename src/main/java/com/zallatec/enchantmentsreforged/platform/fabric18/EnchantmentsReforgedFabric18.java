/*
 * Initializes the mod on Fabric. onInitialize first lets six event-handler classes register
 * themselves, then wraps each release-catalog Definition in a private enchantment subclass and
 * registers it in class_2378.field_11160. The subclass takes all its behaviour from the wrapped
 * Definition: level cap, rarity, treasure flag, slot, and which items accept it through a
 * string-keyed switch.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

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

/** Fabric entrypoint: registers the event handlers and the release enchantment catalog. */
public final class EnchantmentsReforgedFabric18 implements ModInitializer {
    /**
     * Namespace for every registered enchantment; BowItemMixin repeats this string as a literal,
     * so the two must change together.
     */
    public static final String MOD_ID = "enchantmentsreforged";

    @Override public void onInitialize() {
        Fabric18AdvancedCombat.register();
        Fabric18EnduranceState.register();
        Fabric18MiningEvents.register();
        Fabric18MovementEvents.register();
        Fabric18MagnetismEvents.register();
        Fabric18RecoveryEvents.register();

        for (Definition definition : Definition.releaseCatalog()) {
            // Each Definition id becomes MOD_ID:id in field_11160, the registry BowItemMixin
            // queries, so its lookup finds the catalog entry whose id is quickdraw.
            class_2378.method_10230(class_2378.field_11160, new class_2960(MOD_ID, definition.id()), new Fabric18Enchantment(definition));
        }
    }

    private static final class Fabric18Enchantment extends class_1887 {
        private final Definition definition;

        Fabric18Enchantment(Definition definition) {
            // Rarity and slots come from static helpers because the super call must run before
            // this.definition is assigned. Every definition shares the same class_1886 constant,
            // leaving item filtering to method_8192.
            super(rarity(definition), class_1886.field_9082, slots(definition));
            this.definition = definition;
        }
        @Override public int method_8183() { return definition.maxLevel; }
        /**
         * Rises 10 per level from 1: level 1 gives 1, level 3 gives 21.
         */
        @Override public int method_8182(int level) { return 1 + 10 * (level - 1); }
        /**
         * Offset by 15 plus 8 per maximum level, so it exceeds method_8182 by 14 + 8 * maxLevel at
         * every level; with maxLevel 3, level 2 gives 15 + 24 + 10 = 49.
         */
        @Override public int method_20742(int level) { return 15 + 8 * definition.maxLevel + 10 * (level - 1); }
        @Override public boolean method_8193() { return definition.rarity == Definition.Rarity.TREASURE; }
        @Override public boolean method_8192(class_1799 stack) { return matches(definition.equipment, stack.method_7909()); }

        private static class_1887.class_1888 rarity(Definition d) {
            // Any rarity other than the three named ones, TREASURE included, maps to field_9091.
            return switch (d.rarity) { case COMMON -> class_1887.class_1888.field_9087; case UNCOMMON -> class_1887.class_1888.field_9090; case RARE -> class_1887.class_1888.field_9088; default -> class_1887.class_1888.field_9091; };
        }
        private static class_1304[] slots(Definition d) {
            return switch (d.slot()) {
                case "head" -> new class_1304[]{class_1304.field_6169};
                case "chest" -> new class_1304[]{class_1304.field_6174};
                case "legs" -> new class_1304[]{class_1304.field_6172};
                case "feet" -> new class_1304[]{class_1304.field_6166};
                case "offhand" -> new class_1304[]{class_1304.field_6171};
                // Any slot string not matched above falls back to field_6173.
                default -> new class_1304[]{class_1304.field_6173};
            };
        }
        /**
         * Group keywords such as tools, melee and ranged accept several item classes, and pickaxe
         * and mining are aliases.
         */
        private static boolean matches(String equipment, class_1792 item) {
            return switch (equipment) {
                case "sword" -> item instanceof class_1829; case "axe" -> item instanceof class_1743; case "pickaxe", "mining" -> item instanceof class_1810;
                case "shovel" -> item instanceof class_1821; case "hoe" -> item instanceof class_1794;
                case "tools" -> item instanceof class_1743 || item instanceof class_1810 || item instanceof class_1821 || item instanceof class_1794;
                case "melee" -> item instanceof class_1829 || item instanceof class_1743; case "bow" -> item instanceof class_1753; case "ranged" -> item instanceof class_1753 || item instanceof class_1764; case "crossbow" -> item instanceof class_1764; case "trident" -> item instanceof class_1835;
                case "fishing" -> item instanceof class_1787; case "shield" -> item instanceof class_1819; case "elytra" -> item instanceof class_1770;
                case "head" -> isArmor(item, class_1304.field_6169); case "chest" -> isArmor(item, class_1304.field_6174); case "legs" -> isArmor(item, class_1304.field_6172); case "feet" -> isArmor(item, class_1304.field_6166);
                case "armor" -> item instanceof class_1738;
                // An unknown keyword accepts no item, so this check passes for no stack.
                default -> false;
            };
        }
        /**
         * Per-slot keywords need an armor item whose method_7685 returns that exact slot, while
         * plain armor accepts any armor item.
         */
        private static boolean isArmor(class_1792 item, class_1304 slot) {
            return item instanceof class_1738 armor && armor.method_7685() == slot;
        }
    }
}
