/*
 * Registers one enchantment for each definition in the release catalog and exposes the resulting
 * registry handles as a read-only map. Each enchantment is built lazily by the deferred register
 * through a supplier, and takes its rarity, equipment category and slots from its definition.
 * Categories are cached per equipment string, so definitions naming the same equipment share one
 * category object. The category's predicate is built from that equipment string, using item class
 * checks or, for armor, a comparison against the armor's slot name.
 */
package com.zallatec.enchantmentsreforged.platform.forge19;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class Forge19Enchantments {

    /**
     * Entries are only queued here; they are created once this register is attached to the mod
     * event bus.
     */
    static final DeferredRegister<Enchantment> REGISTER =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, EnchantmentsReforgedForge19.MOD_ID);

    private static final EnumMap<Definition, RegistryObject<Enchantment>> ENTRIES =
            new EnumMap<>(Definition.class);
    /**
     * Filled only as enchantments are constructed, keyed by the definition's equipment string.
     */
    private static final Map<String, EnchantmentCategory> TYPES = new HashMap<>();

    /**
     * A read-only view of the map above, so entries added in the static block show through it.
     */
    public static final Map<Definition, RegistryObject<Enchantment>> ALL =
            Collections.unmodifiableMap(ENTRIES);

    static {
        // Each catalog definition gets a registry entry named by its id. The lambda captures the
        // definition, so construction waits until the register runs its suppliers.
        for (var definition : Definition.releaseCatalog()) {
            ENTRIES.put(definition, REGISTER.register(definition.id(),
                    () -> new Forge19Enchantment(definition)));
        }
    }

    private Forge19Enchantments() {}

    private static final class Forge19Enchantment extends Enchantment {
        private final Definition definition;

        Forge19Enchantment(Definition definition) {
            // The superclass needs rarity, category and slots at construction, so they are derived
            // from the definition through static helpers before the field is set.
            super(rarity(definition), category(definition), slots(definition));
            this.definition = definition;
        }

        @Override public int m_6586_() { return definition.maxLevel; }
        /**
         * This grows by 10 per level starting at 1, so level 3 gives 21.
         */
        @Override public int m_6183_(int level) { return 1 + 10 * (level - 1); }
        /**
         * This value is always 14 + 8 × maxLevel above the previous method's value. For maxLevel 3
         * and level 2 it gives 15 + 24 + 10 = 49, against 11.
         */
        @Override public int m_6175_(int level) { return 15 + 8 * definition.maxLevel + 10 * (level - 1); }
        /**
         * True only for definitions whose rarity is TREASURE.
         */
        @Override public boolean m_6591_() { return definition.rarity == Definition.Rarity.TREASURE; }

        private static Rarity rarity(Definition definition) {
            return switch (definition.rarity) {
                case COMMON -> Rarity.COMMON;
                case UNCOMMON -> Rarity.UNCOMMON;
                case RARE -> Rarity.RARE;
                // TREASURE and any other rarity not listed above map to VERY_RARE.
                default -> Rarity.VERY_RARE;
            };
        }

        private static EnchantmentCategory category(Definition definition) {
            // When several definitions share an equipment string, only the first lookup creates a
            // category and the rest reuse it.
            return TYPES.computeIfAbsent(definition.equipment, Forge19Enchantment::createCategory);
        }

        private static EnchantmentCategory createCategory(String equipment) {
            // The category name is the equipment string in upper case behind a prefix, so "melee"
            // becomes "ER_MELEE". The predicate keeps the raw string for matching.
            return EnchantmentCategory.create("ER_" + equipment.toUpperCase(Locale.ROOT),
                    item -> matches(equipment, item));
        }

        private static boolean matches(String equipment, Item item) {
            return switch (equipment) {
                case "sword" -> item instanceof SwordItem;
                case "axe" -> item instanceof AxeItem;
                // "mining" accepts exactly the same items as "pickaxe".
                case "pickaxe", "mining" -> item instanceof PickaxeItem;
                case "shovel" -> item instanceof ShovelItem;
                case "hoe" -> item instanceof HoeItem;
                case "tools" -> item instanceof AxeItem || item instanceof PickaxeItem
                        || item instanceof ShovelItem || item instanceof HoeItem;
                case "melee" -> item instanceof SwordItem || item instanceof AxeItem;
                case "bow" -> item instanceof BowItem;
                case "ranged" -> item instanceof BowItem || item instanceof CrossbowItem;
                case "crossbow" -> item instanceof CrossbowItem;
                case "trident" -> item instanceof TridentItem;
                case "fishing" -> item instanceof FishingRodItem;
                case "shield" -> item instanceof ShieldItem;
                case "elytra" -> item instanceof ElytraItem;
                case "head" -> isArmor(item, "head");
                case "chest" -> isArmor(item, "chest");
                case "legs" -> isArmor(item, "legs");
                case "feet" -> isArmor(item, "feet");
                case "armor" -> item instanceof ArmorItem;
                // An unrecognized equipment string gives a category that matches no item.
                default -> false;
            };
        }

        private static boolean isArmor(Item item, String slot) {
            // Only armor items can match. The slot name taken from the armor must equal the given
            // string exactly.
            return item instanceof ArmorItem armor && armor.m_40402_().m_20751_().equals(slot);
        }

        private static EquipmentSlot[] slots(Definition definition) {
            // Any slot string other than the four armor slots and "offhand" falls back to the main
            // hand.
            return switch (definition.slot()) {
                case "head" -> new EquipmentSlot[] {EquipmentSlot.HEAD};
                case "chest" -> new EquipmentSlot[] {EquipmentSlot.CHEST};
                case "legs" -> new EquipmentSlot[] {EquipmentSlot.LEGS};
                case "feet" -> new EquipmentSlot[] {EquipmentSlot.FEET};
                case "offhand" -> new EquipmentSlot[] {EquipmentSlot.OFFHAND};
                default -> new EquipmentSlot[] {EquipmentSlot.MAINHAND};
            };
        }
    }
}
