/*
 * Registers one enchantment for each Definition in the release catalog through Forge's deferred
 * register, and exposes the resulting handles keyed by Definition. Each enchantment takes its
 * rarity, item category, equipment slot, level limits and treasure flag from its Definition. Item
 * categories are built from the definition's equipment string and cached in TYPES, so definitions
 * with the same string share one category. The suppliers run only when the register fires, so the
 * enchantment objects and the TYPES lookups they trigger are created then, not during class
 * initialization.
 */
package com.zallatec.enchantmentsreforged.platform.forge18;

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

public final class Forge18Enchantments {
    /**
     * Every id registered below goes under the enchantmentsreforged namespace.
     */
    static final DeferredRegister<Enchantment> REGISTER = DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "enchantmentsreforged");
    /**
     * EnumMap keeps entries in Definition declaration order. Only catalog members get keys, so a
     * lookup for any other definition yields null.
     */
    private static final EnumMap<Definition, RegistryObject<Enchantment>> ENTRIES = new EnumMap<>(Definition.class);
    /**
     * Maps an equipment string to its category. It is filled lazily by category() while the
     * enchantments are being constructed.
     */
    private static final Map<String, EnchantmentCategory> TYPES = new HashMap<>();
    public static final Map<Definition, RegistryObject<Enchantment>> ALL;

    static {
        // Register only the definitions in the release catalog
        for (Definition definition : Definition.releaseCatalog())
            ENTRIES.put(definition, REGISTER.register(definition.id(),
                    () -> new Forge18Enchantment(definition)));
        // Read-only view of ENTRIES. ENTRIES is private and filled only in this block, so ALL
        // cannot change after class initialization.
        ALL = Collections.unmodifiableMap(ENTRIES);
    }

    private Forge18Enchantments() {
    }

    /**
     * An enchantment whose behavior comes entirely from one Definition.
     */
    private static final class Forge18Enchantment extends Enchantment {
        private final Definition definition;

        Forge18Enchantment(Definition definition) {
            // These helpers run before super() and cannot touch instance state, which is why they
            // are static and take the definition as an argument.
            super(rarity(definition), category(definition), slots(definition));
            this.definition = definition;
        }

        @Override
        public int m_6586_() {
            return definition.maxLevel;
        }

        @Override
        public int m_6183_(int level) {
            // The minimum cost rises by 10 per level starting from 1: level 1 gives 1 and level 3
            // gives 21.
            return 1 + 10 * (level - 1);
        }

        @Override
        public int m_6175_(int level) {
            // The maximum cost also grows with maxLevel: with maxLevel 3, level 1 gives 39 and
            // level 3 gives 59.
            return 15 + 8 * definition.maxLevel + 10 * (level - 1);
        }

        @Override
        public boolean m_6591_() {
            return definition.rarity == Definition.Rarity.TREASURE;
        }

        private static Rarity rarity(Definition definition) {
            return switch (definition.rarity) {
                case COMMON -> Rarity.COMMON;
                case UNCOMMON -> Rarity.UNCOMMON;
                case RARE -> Rarity.RARE;
                // Every other rarity, TREASURE included, maps to VERY_RARE.
                default -> Rarity.VERY_RARE;
            };
        }

        private static EnchantmentCategory category(Definition definition) {
            // computeIfAbsent creates a category only on the first request for each equipment
            // string; later definitions with the same string reuse it.
            return TYPES.computeIfAbsent(definition.equipment, Forge18Enchantment::createCategory);
        }

        private static EnchantmentCategory createCategory(String equipment) {
            // The name is "ER_" plus the upper-cased string, so "mining" becomes "ER_MINING".
            // Locale.ROOT keeps the result the same whatever the server's locale.
            return EnchantmentCategory.create("ER_" + equipment.toUpperCase(java.util.Locale.ROOT),
                    item -> matches(equipment, item));
        }

        private static boolean matches(String equipment, Item item) {
            // "pickaxe" and "mining" accept the same items. An unknown equipment string falls to
            // default, which gives a category that accepts no item.
            return switch (equipment) {
                case "sword" -> item instanceof SwordItem;
                case "axe" -> item instanceof AxeItem;
                case "pickaxe", "mining" -> item instanceof PickaxeItem;
                case "shovel" -> item instanceof ShovelItem;
                case "hoe" -> item instanceof HoeItem;
                case "tools" -> item instanceof AxeItem || item instanceof PickaxeItem || item instanceof ShovelItem || item instanceof HoeItem;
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
                default -> false;
            };
        }

        private static boolean isArmor(Item item, String slot) {
            // True only for an ArmorItem whose chained m_40402_().m_20751_() result equals the
            // slot string.
            return item instanceof ArmorItem armor && armor.m_40402_().m_20751_().equals(slot);
        }

        private static EquipmentSlot[] slots(Definition definition) {
            // The slot comes from definition.slot(), which is separate from equipment. Any value
            // other than the five listed names, including an unknown one, gets MAINHAND.
            return switch (definition.slot()) {
                case "head" -> new EquipmentSlot[]{EquipmentSlot.HEAD};
                case "chest" -> new EquipmentSlot[]{EquipmentSlot.CHEST};
                case "legs" -> new EquipmentSlot[]{EquipmentSlot.LEGS};
                case "feet" -> new EquipmentSlot[]{EquipmentSlot.FEET};
                case "offhand" -> new EquipmentSlot[]{EquipmentSlot.OFFHAND};
                default -> new EquipmentSlot[]{EquipmentSlot.MAINHAND};
            };
        }
    }
}
