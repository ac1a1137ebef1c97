/*
 * Maps the equipment strings used by definitions to instanceof checks on vanilla item classes. It
 * serves as the fallback half of each custom category's item test, alongside the item tag. Group
 * names such as tools, melee, weapon and ranged combine several classes, and the armor piece names
 * compare the slot of an ArmorItem by name.
 */
package com.zallatec.enchantmentsreforged.platform.forge;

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

final class VanillaItems {
    private VanillaItems() {}
    static boolean matches(String equipment, Item item) {
        return switch (equipment) {
            case "sword" -> item instanceof SwordItem;
            case "axe" -> item instanceof AxeItem;
            // "pickaxe" and "mining" accept exactly the same items.
            case "pickaxe", "mining" -> item instanceof PickaxeItem;
            case "shovel" -> item instanceof ShovelItem;
            case "hoe" -> item instanceof HoeItem;
            case "tools" -> item instanceof PickaxeItem || item instanceof ShovelItem || item instanceof HoeItem || item instanceof AxeItem;
            case "melee" -> item instanceof SwordItem || item instanceof AxeItem;
            case "weapon" -> item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem;
            case "bow" -> item instanceof BowItem;
            case "crossbow" -> item instanceof CrossbowItem;
            case "ranged" -> item instanceof BowItem || item instanceof CrossbowItem;
            case "fishing" -> item instanceof FishingRodItem;
            case "trident" -> item instanceof TridentItem;
            case "shield" -> item instanceof ShieldItem;
            case "elytra" -> item instanceof ElytraItem;
            case "head" -> isArmorSlot(item, "head");
            case "chest" -> isArmorSlot(item, "chest");
            case "legs" -> isArmorSlot(item, "legs");
            case "feet" -> isArmorSlot(item, "feet");
            case "armor" -> item instanceof ArmorItem;
            // Unknown equipment strings match no vanilla item, so only the item tag can admit
            // items for them.
            default -> false;
        };
    }
    private static boolean isArmorSlot(Item item, String slot) {
        // The armor's slot name must equal the given string exactly, for example "head"; items
        // that are not ArmorItem always fail.
        return item instanceof ArmorItem armor && armor.m_40402_().m_20751_().equals(slot);
    }
}
