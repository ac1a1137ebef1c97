// Stand-in for Minecraft's net.minecraft.world.item.Items: a few vanilla items, registered with their tags.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.Registries;

public final class Items {
    public static final Item AIR = register("air", 64, 0);
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", 1, 1561);
    public static final Item DIAMOND_AXE = register("diamond_axe", 1, 1561);
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", 1, 1561);
    public static final Item DIAMOND_HOE = register("diamond_hoe", 1, 1561);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1, 1561);
    public static final Item BOW = register("bow", 1, 384);
    public static final Item TRIDENT = register("trident", 1, 250);
    public static final Item FISHING_ROD = register("fishing_rod", 1, 64);
    public static final Item SHIELD = register("shield", 1, 336);
    public static final Item ELYTRA = register("elytra", 1, 432);
    public static final Item DIAMOND_HELMET = register("diamond_helmet", 1, 363);
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", 1, 528);
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", 1, 495);
    public static final Item DIAMOND_BOOTS = register("diamond_boots", 1, 429);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", 1, 0);
    public static final Item ENCHANTED_BOOK = register("enchanted_book", 1, 0);
    public static final Item ARROW = register("arrow", 64, 0);
    public static final Item RAW_IRON = register("raw_iron", 64, 0);
    public static final Item IRON_INGOT = register("iron_ingot", 64, 0);
    public static final Item RAW_GOLD = register("raw_gold", 64, 0);
    public static final Item COBBLESTONE = register("cobblestone", 64, 0);
    public static final Item DIRT = register("dirt", 64, 0);
    public static final Item GRAVEL = register("gravel", 64, 0);
    public static final Item SAND = register("sand", 64, 0);
    public static final Item OAK_LOG = register("oak_log", 64, 0);
    public static final Item FLINT = register("flint", 64, 0);
    public static final Item CLAY_BALL = register("clay_ball", 64, 0);
    public static final Item WHEAT_SEEDS = register("wheat_seeds", 64, 0);
    public static final Item WHEAT = register("wheat", 64, 0);
    public static final Item CARROT = register("carrot", 64, 0);

    static {
        // Each tag holds only the one diamond tool listed; the game's tags, loaded from data
        // packs, list every tier.
        tag(ItemTags.PICKAXES, DIAMOND_PICKAXE);
        tag(ItemTags.AXES, DIAMOND_AXE);
        tag(ItemTags.SHOVELS, DIAMOND_SHOVEL);
        tag(ItemTags.HOES, DIAMOND_HOE);
        tag(TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("swords")), DIAMOND_SWORD);
    }

    private Items() {}

    /** Loading this class registers the items. */
    public static void bootstrap() {}

    private static Item register(String id, int maxStackSize, int maxDamage) {
        Item item = new Item(maxStackSize, maxDamage);
        BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(id), item);
        return item;
    }

    private static void tag(TagKey<Item> tag, Item... items) {
        BuiltInRegistries.ITEM.bindTag(tag, List.of(items).stream().map(Item::builtInRegistryHolder).toList());
    }
}
