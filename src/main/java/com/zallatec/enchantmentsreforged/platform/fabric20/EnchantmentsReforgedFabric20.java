/*
 * On initialization, calls register on six platform helper classes. It then creates one
 * enchantment per release-catalog definition and registers it under the mod namespace. Each
 * enchantment is an adapter that reads its level cap, rarity, treasure flag, slot and accepted
 * items from its Definition. The definition's string tags are translated into game slot and
 * item-type checks.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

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
import net.minecraft.class_7923;

public final class EnchantmentsReforgedFabric20 implements ModInitializer {
    public static final String MOD_ID = "enchantmentsreforged";
    @Override public void onInitialize() {
        Fabric20AdvancedCombat.register();
        Fabric20EnduranceState.register();
        Fabric20MiningEvents.register();
        Fabric20MovementEvents.register();
        Fabric20MagnetismEvents.register();
        Fabric20RecoveryEvents.register();
        // Ids take the form MOD_ID:def.id(), the same form the bow mixin uses to find quickdraw.
        for (Definition def : Definition.releaseCatalog()) {
            class_2378.method_10230(class_7923.field_41176, new class_2960(MOD_ID, def.id()), new Fabric20Enchantment(def));
        }
    }

    private static final class Fabric20Enchantment extends class_1887 {
        private final Definition def;
        /**
         * Every enchantment gets the same fixed category constant, so item acceptance is decided
         * by the stack-check override below.
         */
        Fabric20Enchantment(Definition def) { super(rarity(def), class_1886.field_9082, slots(def)); this.def = def; }
        @Override public int method_8183() { return def.maxLevel; }
        /**
         * Rises by 10 per level from 1, so level 3 gives 1 + 10 * 2 = 21.
         */
        @Override public int method_8182(int level) { return 1 + 10 * (level - 1); }
        /**
         * Also depends on the definition's maximum level. With maxLevel 3, level 1 gives 15 + 24 +
         * 0 = 39 and level 3 gives 59.
         */
        @Override public int method_20742(int level) { return 15 + 8 * def.maxLevel + 10 * (level - 1); }
        @Override public boolean method_8193() { return def.rarity == Definition.Rarity.TREASURE; }
        @Override public boolean method_8192(class_1799 stack) { return matches(def.equipment, stack.method_7909()); }
        /**
         * COMMON, UNCOMMON and RARE each map to their own constant; any other rarity, TREASURE
         * included, takes the default.
         */
        private static class_1887.class_1888 rarity(Definition d) { switch (d.rarity) { case COMMON: return class_1887.class_1888.field_9087; case UNCOMMON: return class_1887.class_1888.field_9090; case RARE: return class_1887.class_1888.field_9088; default: return class_1887.class_1888.field_9091; } }
        /**
         * Each definition gets exactly one slot, and any string other than the five listed falls
         * back to the default slot.
         */
        private static class_1304[] slots(Definition d) { switch (d.slot()) { case "head": return new class_1304[]{ class_1304.field_6169 }; case "chest": return new class_1304[]{ class_1304.field_6174 }; case "legs": return new class_1304[]{ class_1304.field_6172 }; case "feet": return new class_1304[]{ class_1304.field_6166 }; case "offhand": return new class_1304[]{ class_1304.field_6171 }; default: return new class_1304[]{ class_1304.field_6173 }; } }
        /**
         * Unknown tags return false, so such an enchantment fits no item. "pickaxe" and "mining"
         * share one check. Group tags accept any of their listed item types.
         */
        private static boolean matches(String type, class_1792 item) { switch (type) { case "sword": return item instanceof class_1829; case "axe": return item instanceof class_1743; case "pickaxe": case "mining": return item instanceof class_1810; case "shovel": return item instanceof class_1821; case "hoe": return item instanceof class_1794; case "tools": return item instanceof class_1743 || item instanceof class_1810 || item instanceof class_1821 || item instanceof class_1794; case "melee": return item instanceof class_1829 || item instanceof class_1743; case "bow": return item instanceof class_1753; case "ranged": return item instanceof class_1753 || item instanceof class_1764; case "crossbow": return item instanceof class_1764; case "trident": return item instanceof class_1835; case "fishing": return item instanceof class_1787; case "shield": return item instanceof class_1819; case "elytra": return item instanceof class_1770; case "head": return isArmor(item, class_1304.field_6169); case "chest": return isArmor(item, class_1304.field_6174); case "legs": return isArmor(item, class_1304.field_6172); case "feet": return isArmor(item, class_1304.field_6166); case "armor": return item instanceof class_1738; default: return false; } }
        /**
         * Slot-specific tags require an armor item whose own slot matches, so armor made for
         * another slot is rejected.
         */
        private static boolean isArmor(class_1792 item, class_1304 slot) { return item instanceof class_1738 && ((class_1738) item).method_7685() == slot; }
    }
}
