// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: a few vanilla blocks, registered with the
// vanilla block tags the mod and its data pack refer to.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;

public final class Blocks {
    public static final Block AIR = register("air", new Block(0F, false, false, null));
    public static final Block STONE = register("stone", new Block(1.5F, true, false, "cobblestone"));
    public static final Block BEDROCK = register("bedrock", new Block(-1F, true, false, null));
    public static final Block DIRT = register("dirt", new Block(.5F, true, false, "dirt"));
    /**
     * Always drops gravel here; the game's loot table sometimes gives flint instead.
     */
    public static final Block GRAVEL = register("gravel", new Block(.6F, true, false, "gravel"));
    public static final Block SAND = register("sand", new Block(.5F, true, false, "sand"));
    public static final Block FARMLAND = register("farmland", new Block(.6F, true, false, "dirt"));
    /**
     * Soul sand, honey block, nether quartz ore, ancient debris and chest drop nothing here,
     * though each drops an item in the game.
     */
    public static final Block SOUL_SAND = register("soul_sand", new Block(.5F, true, false, null));
    public static final Block HONEY_BLOCK = register("honey_block", new Block(0F, false, false, null));
    public static final Block IRON_ORE = register("iron_ore", new Block(3F, true, false, "raw_iron"));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(4.5F, true, false, "raw_iron"));
    public static final Block GOLD_ORE = register("gold_ore", new Block(3F, true, false, "raw_gold"));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(3F, true, false, null));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(30F, true, false, null));
    public static final Block OAK_LOG = register("oak_log", new Block(2F, true, false, "oak_log"));
    public static final Block CHEST = register("chest", new Block(2.5F, false, true, null));
    public static final CropBlock WHEAT = register("wheat", new CropBlock("wheat_seeds", "wheat", 1));
    public static final CropBlock CARROTS = register("carrots", new CarrotBlock());

    static {
        // Tags are bound from code here, where the game reads them from data packs.
        tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, IRON_ORE, DEEPSLATE_IRON_ORE, GOLD_ORE, NETHER_QUARTZ_ORE,
                ANCIENT_DEBRIS);
        tag(BlockTags.MINEABLE_WITH_SHOVEL, DIRT, GRAVEL, SAND, FARMLAND, SOUL_SAND);
        tag(BlockTags.LOGS, OAK_LOG);
        tag(BlockTags.SOUL_SPEED_BLOCKS, SOUL_SAND);
        tag(vanilla("iron_ores"), IRON_ORE, DEEPSLATE_IRON_ORE);
        tag(vanilla("gold_ores"), GOLD_ORE);
        // These ore tags stay empty here, unlike the game, where each lists its ores.
        for (String empty : new String[] { "coal_ores", "copper_ores", "diamond_ores", "emerald_ores", "lapis_ores", "redstone_ores" })
            tag(vanilla(empty));
        tag(vanilla("sand"), SAND);
        tag(vanilla("dirt"), DIRT, FARMLAND);
    }

    private Blocks() {}

    /** Loading this class registers the blocks. */
    public static void bootstrap() {}

    private static <B extends Block> B register(String id, B block) {
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block);
        return block;
    }

    private static TagKey<Block> vanilla(String path) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(path));
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        BuiltInRegistries.BLOCK.bindTag(tag, List.of(blocks).stream().map(Block::builtInRegistryHolder).toList());
    }
}
