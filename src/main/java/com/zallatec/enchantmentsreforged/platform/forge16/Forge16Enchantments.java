/*
 * Registers one enchantment per release-catalog Definition through a Forge deferred register and
 * exposes the registry objects as an unmodifiable map keyed by definition. Each enchantment is
 * built by a supplier that wraps its Definition. The supplier turns the definition's rarity,
 * equipment string and slot string into the platform's Rarity, a cached EnchantmentType and a slot
 * array. The overrides read level limit, costs and treasure flag from the same Definition.
 */
package com.zallatec.enchantmentsreforged.platform.forge16;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentType;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.AxeItem;
import net.minecraft.item.BowItem;
import net.minecraft.item.CrossbowItem;
import net.minecraft.item.ElytraItem;
import net.minecraft.item.FishingRodItem;
import net.minecraft.item.HoeItem;
import net.minecraft.item.Item;
import net.minecraft.item.PickaxeItem;
import net.minecraft.item.ShieldItem;
import net.minecraft.item.ShovelItem;
import net.minecraft.item.SwordItem;
import net.minecraft.item.TridentItem;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** Forge enchantment registry. */
public final class Forge16Enchantments {
    /**
     * Must stay above the static block: static initializers run in textual order, so moving it
     * below would leave it null when the loop calls register.
     */
    static final DeferredRegister<Enchantment> REGISTER =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "enchantmentsreforged");

    /**
     * Backing map for ALL; as an EnumMap it iterates in Definition declaration order, and nothing
     * writes to it after the static block.
     */
    private static final EnumMap<Definition, RegistryObject<Enchantment>> ENTRIES =
            new EnumMap<>(Definition.class);
    /**
     * Holds one EnchantmentType per distinct equipment string, shared by every definition using
     * that string.
     */
    private static final Map<String, EnchantmentType> TYPES = new HashMap<>();

    /** Registry objects for every definition in the release catalog. */
    public static final Map<Definition, RegistryObject<Enchantment>> ALL;

    static {
        for (Definition definition : Definition.releaseCatalog()) {
            // The supplier captures this iteration's definition, so the enchantment is built only
            // when the register invokes it.
            ENTRIES.put(definition,
                    REGISTER.register(definition.id(), () -> new Forge16Enchantment(definition)));
        }
        ALL = Collections.unmodifiableMap(ENTRIES);
    }

    private Forge16Enchantments() {
    }

    private static final class Forge16Enchantment extends Enchantment {
        private final Definition definition;

        Forge16Enchantment(Definition definition) {
            // The helpers are static because the super call must run before the definition field
            // is assigned.
            super(rarity(definition), type(definition), slots(definition));
            this.definition = definition;
        }

        @Override
        public int func_77325_b() {
            return definition.maxLevel;
        }

        @Override
        public int func_77321_a(int level) {
            // Level 1 gives 1 and level 3 gives 21.
            return 1 + 10 * (level - 1);
        }

        @Override
        public int func_223551_b(int level) {
            // With maxLevel 3, level 1 gives 15 + 24 + 0 = 39 and level 3 gives 59, so level 3
            // spans 21 to 59.
            return 15 + 8 * definition.maxLevel + 10 * (level - 1);
        }

        @Override
        public boolean func_185261_e() {
            // TREASURE still maps to VERY_RARE below.
            return definition.rarity == Definition.Rarity.TREASURE;
        }

        private static Rarity rarity(Definition d) {
            switch (d.rarity) {
                case COMMON:   return Rarity.COMMON;
                case UNCOMMON: return Rarity.UNCOMMON;
                case RARE:     return Rarity.RARE;
                // Every rarity other than the three named ones, TREASURE included, lands here.
                default:       return Rarity.VERY_RARE;
            }
        }

        private static EnchantmentType type(Definition d) {
            // computeIfAbsent runs createType once per equipment string, so later definitions
            // reuse that type object.
            return TYPES.computeIfAbsent(d.equipment, Forge16Enchantment::createType);
        }

        private static EnchantmentType createType(String equipment) {
            // Locale.ROOT makes the name independent of the default locale, e.g. "sword" gives
            // "ER_SWORD".
            return EnchantmentType.create("ER_" + equipment.toUpperCase(Locale.ROOT),
                    item -> matches(equipment, item));
        }

        private static boolean matches(String equipment, Item item) {
            // Matching is exact and case-sensitive; an unknown string reaches default, so its type
            // accepts no item.
            switch (equipment) {
                case "sword":     return item instanceof SwordItem;
                case "axe":       return item instanceof AxeItem;
                // Both strings accept only pickaxes.
                case "pickaxe":
                case "mining":    return item instanceof PickaxeItem;
                case "shovel":    return item instanceof ShovelItem;
                case "hoe":       return item instanceof HoeItem;
                case "tools":
                    return item instanceof AxeItem || item instanceof PickaxeItem
                            || item instanceof ShovelItem || item instanceof HoeItem;
                case "melee":
                    return item instanceof SwordItem || item instanceof AxeItem;
                case "bow":       return item instanceof BowItem;
                case "ranged":    return item instanceof BowItem || item instanceof CrossbowItem;
                case "crossbow":  return item instanceof CrossbowItem;
                case "trident":   return item instanceof TridentItem;
                case "fishing":   return item instanceof FishingRodItem;
                case "shield":    return item instanceof ShieldItem;
                case "elytra":    return item instanceof ElytraItem;
                case "head":      return isArmor(item, "head");
                case "chest":     return isArmor(item, "chest");
                case "legs":      return isArmor(item, "legs");
                case "feet":      return isArmor(item, "feet");
                case "armor":     return item instanceof ArmorItem;
                default:          return false;
            }
        }

        private static boolean isArmor(Item item, String slot) {
            // The instanceof test runs before the cast, so non-armor items return false without a
            // ClassCastException.
            return item instanceof ArmorItem
                    && ((ArmorItem) item).func_185083_B_().func_188450_d().equals(slot);
        }

        private static EquipmentSlotType[] slots(Definition d) {
            switch (d.slot()) {
                case "head":    return new EquipmentSlotType[] {EquipmentSlotType.HEAD};
                case "chest":   return new EquipmentSlotType[] {EquipmentSlotType.CHEST};
                case "legs":    return new EquipmentSlotType[] {EquipmentSlotType.LEGS};
                case "feet":    return new EquipmentSlotType[] {EquipmentSlotType.FEET};
                case "offhand": return new EquipmentSlotType[] {EquipmentSlotType.OFFHAND};
                // Any slot string not listed above falls through to the main hand.
                default:        return new EquipmentSlotType[] {EquipmentSlotType.MAINHAND};
            }
        }
    }
}
