/*
 * Adapts a shared Definition into a Forge Enchantment. The constructor derives rarity, item
 * category and equipment slots from the definition, and the overrides derive level limits, costs,
 * treasure status and incompatibilities from it. Categories are built lazily, one per equipment
 * string. Each one accepts an item if the item is tagged
 * enchantmentsreforged:enchantable/<equipment> or if VanillaItems.matches accepts it.
 */
package com.zallatec.enchantmentsreforged.platform.forge;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.Enchantments;

public final class ForgeVanillaPlusEnchantment extends Enchantment {
    /**
     * Caches categories by equipment string, so definitions that share equipment also share one
     * EnchantmentCategory.
     */
    private static final Map<String,EnchantmentCategory> CATEGORIES = new HashMap<>();
    private final Definition definition;
    ForgeVanillaPlusEnchantment(Definition definition) {
        super(rarity(definition), category(definition), slots(definition));
        this.definition = definition;
    }
    @Override public int m_6586_() { return definition.maxLevel; }
    /**
     * The minimum cost starts at 1 and grows by 10 per level, so level 3 needs 21.
     */
    @Override public int m_6183_(int level) { return 1 + 10 * (level - 1); }
    /**
     * The maximum cost also depends on maxLevel. With maxLevel 3, level 3 gives 15 + 24 + 20 = 59.
     */
    @Override public int m_6175_(int level) { return 15 + 8 * definition.maxLevel + 10 * (level - 1); }
    @Override public boolean m_6591_() { return definition.rarity == Definition.Rarity.TREASURE; }
    /**
     * Treasure enchantments are excluded here and in m_6592_, while non-treasure ones are allowed
     * in both.
     */
    @Override public boolean m_6594_() { return !m_6591_(); }
    @Override public boolean m_6592_() { return !m_6591_(); }
    @Override public boolean m_5975_(Enchantment other) {
        // The base compatibility check runs first, and the definition-specific exclusions can only
        // narrow it further.
        if (!super.m_5975_(other)) return false;
        if ((definition == Definition.VEIN_MINER || definition == Definition.AUTO_SMELT) && other == Enchantments.f_44985_) return false;
        if (definition == Definition.FROSTBITE && other == Enchantments.f_44981_) return false;
        if (definition == Definition.FROSTSHOT && other == Enchantments.f_44990_) return false;
        return true;
    }
    private static Rarity rarity(Definition definition) {
        return switch (definition.rarity) {
            case COMMON -> Rarity.COMMON;
            case UNCOMMON -> Rarity.UNCOMMON;
            case RARE -> Rarity.RARE;
            case TREASURE -> Rarity.VERY_RARE;
            // Any rarity without a case here throws an AssertionError during construction.
            default -> throw new AssertionError(definition.rarity);
        };
    }
    private static EnchantmentCategory category(Definition definition) { return CATEGORIES.computeIfAbsent(definition.equipment, ForgeVanillaPlusEnchantment::createCategory); }
    private static EnchantmentCategory createCategory(String equipment) {
        TagKey<Item> extensionTag = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("enchantmentsreforged", "enchantable/" + equipment));
        // The category name is the upper-cased equipment prefixed with ER_, so "bow" becomes
        // ER_BOW.
        return EnchantmentCategory.create("ER_" + equipment.toUpperCase(Locale.ROOT), item -> item.m_204114_().m_203656_(extensionTag) || VanillaItems.matches(equipment, item));
    }
    private static EquipmentSlot[] slots(Definition definition) {
        return switch (definition.slot()) {
            case "head" -> new EquipmentSlot[]{EquipmentSlot.HEAD};
            case "chest" -> new EquipmentSlot[]{EquipmentSlot.CHEST};
            case "legs" -> new EquipmentSlot[]{EquipmentSlot.LEGS};
            case "feet" -> new EquipmentSlot[]{EquipmentSlot.FEET};
            case "offhand" -> new EquipmentSlot[]{EquipmentSlot.OFFHAND};
            // Any slot string other than the five listed, including unknown ones, maps to the main
            // hand.
            default -> new EquipmentSlot[]{EquipmentSlot.MAINHAND};
        };
    }
}
