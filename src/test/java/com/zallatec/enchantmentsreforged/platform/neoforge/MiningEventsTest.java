/*
 * Exercises the mining and farming enchantments by placing blocks, breaking them through the
 * player's gameMode, then checking which positions are air and counting the item entities left
 * behind. Vein miner, lumberjack, excavator and replenish only show their effect after the next
 * world tick, so those tests tick once before checking. Auto smelt, bountiful harvest and sifting
 * are checked straight after the break. Endurance tracks a streak of breaks that a tool switch or
 * a long pause ends. Each test stops the server and reloads the config afterwards.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import static com.zallatec.enchantmentsreforged.TestMod.enchanted;
import static com.zallatec.enchantmentsreforged.TestWorld.rolling;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.zallatec.enchantmentsreforged.TestMod;
import com.zallatec.enchantmentsreforged.TestWorld;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

class MiningEventsTest {
    private final TestWorld world = new TestWorld();

    @AfterEach
    void stop() {
        world.server.stopServer();
        TestMod.load();
    }

    private ServerPlayer holding(ItemStack tool, boolean sneaking) {
        var player = world.player();
        player.setItemSlot(EquipmentSlot.MAINHAND, tool);
        player.setShiftKeyDown(sneaking);
        // Tools start on the rolling(.1F) source; bountiful harvest's test shows its bonus fires
        // at .1 and misses at .3.
        player.setRandom(rolling(.1F));
        return player;
    }

    private void place(Block block, BlockPos... positions) {
        // Flag 3 is vanilla's flag for updating neighbours and clients.
        for (var pos : positions) world.level.setBlock(pos, block.defaultBlockState(), 3);
    }

    private void place(BlockState state, BlockPos pos) {
        world.level.setBlock(pos, state, 3);
    }

    private static BlockPos at(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    private int dropped(Item item) {
        // Stack counts are summed over every matching item entity in the level, so drops from
        // several breaks add together.
        return world.level.getAllEntities().stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(item))
                .mapToInt(e -> ((ItemEntity) e).getItem().getCount()).sum();
    }

    private boolean air(BlockPos pos) {
        return world.level.getBlockState(pos).isAir();
    }

    private List<BlockPos> row(int length) {
        var positions = new ArrayList<BlockPos>();
        for (int x = 0; x < length; x++) positions.add(at(x, 0, 0));
        return positions;
    }

    @Test
    void veinMinerBreaksConnectedOresOfTheSameFamilyAfterTheTick() {
        var ores = row(7);
        place(Blocks.IRON_ORE, ores.toArray(BlockPos[]::new));
        // Deepslate iron in the middle of the row is treated as the same family and does not stop
        // the chain.
        place(Blocks.DEEPSLATE_IRON_ORE, at(2, 0, 0));
        // Gold ore touching the first block is a different family and stays.
        place(Blocks.GOLD_ORE, at(0, 1, 0));
        var player = holding(enchanted(Items.DIAMOND_PICKAXE, "vein_miner", 1), true);
        player.gameMode.destroyBlock(at(0, 0, 0));
        // Before the tick, the neighbour at x=1 is still there.
        assertFalse(air(at(1, 0, 0)));
        world.tick(1);
        // Level 1 clears five blocks in all, x 0 to 4, leaving x=5 and x=6.
        for (int x = 0; x < 5; x++) assertTrue(air(at(x, 0, 0)), "x=" + x);
        assertFalse(air(at(5, 0, 0)));
        assertFalse(air(at(0, 1, 0)));
        // One raw iron drops and one point of tool damage is taken for each of the five blocks.
        assertEquals(5, dropped(Items.RAW_IRON));
        assertEquals(5, player.getMainHandItem().getDamageValue());
    }

    @Test
    void veinMinerNeedsSneakingAndNoSilkTouch() {
        place(Blocks.IRON_ORE, row(3).toArray(BlockPos[]::new));
        // Breaking at x=0 without sneaking does not chain.
        holding(enchanted(Items.DIAMOND_PICKAXE, "vein_miner", 3), false).gameMode.destroyBlock(at(0, 0, 0));
        var silky = enchanted(Items.DIAMOND_PICKAXE, "vein_miner", 3);
        silky.enchant(TestMod.enchantment("minecraft:silk_touch"), 1);
        // With silk touch nothing chains from x=2, and x=1 still standing after the tick shows
        // that neither break spread.
        holding(silky, true).gameMode.destroyBlock(at(2, 0, 0));
        world.tick(1);
        assertFalse(air(at(1, 0, 0)));
    }

    @Test
    void chainedBreaksPassThroughTheDropJobs() {
        place(Blocks.IRON_ORE, row(3).toArray(BlockPos[]::new));
        var pickaxe = enchanted(Items.DIAMOND_PICKAXE, "vein_miner", 1);
        pickaxe.enchant(TestMod.enchantment("auto_smelt"), 1);
        holding(pickaxe, true).gameMode.destroyBlock(at(0, 0, 0));
        world.tick(1);
        // Auto smelt on the same pickaxe also applies to the chained breaks: three ingots drop and
        // no raw iron.
        assertEquals(3, dropped(Items.IRON_INGOT));
        assertEquals(0, dropped(Items.RAW_IRON));
    }

    @Test
    void lumberjackFellsConnectedLogsUpToEightPerLevel() {
        for (int y = 0; y < 11; y++) place(Blocks.OAK_LOG, at(0, y, 0));
        // With the default setting, a log broken without sneaking does not chain.
        holding(enchanted(Items.DIAMOND_AXE, "lumberjack", 1), false).gameMode.destroyBlock(at(0, 0, 0));
        world.tick(1);
        assertFalse(air(at(0, 1, 0)));
        holding(enchanted(Items.DIAMOND_AXE, "lumberjack", 1), true).gameMode.destroyBlock(at(0, 1, 0));
        world.tick(1);
        // The log broken at y=1 plus eight more (y=2 to 9) fall at level 1; y=10 stays.
        for (int y = 0; y < 10; y++) assertTrue(air(at(0, y, 0)), "y=" + y);
        assertFalse(air(at(0, 10, 0)));
    }

    @Test
    void lumberjackWorksWithoutSneakingWhenTheSettingIsOff() {
        // Turning the sneaking requirement off lets an unsneaking break fell the log above.
        TestMod.load("[effects]\nlumberjackRequiresSneaking = false\n", null);
        place(Blocks.OAK_LOG, at(0, 0, 0), at(0, 1, 0));
        holding(enchanted(Items.DIAMOND_AXE, "lumberjack", 1), false).gameMode.destroyBlock(at(0, 0, 0));
        world.tick(1);
        assertTrue(air(at(0, 1, 0)));
    }

    @Test
    void excavatorBreaksTheBlockAboveAtLevelOne() {
        place(Blocks.DIRT, at(0, 0, 0), at(0, 1, 0), at(1, 0, 0));
        holding(enchanted(Items.DIAMOND_SHOVEL, "excavator", 1), true).gameMode.destroyBlock(at(0, 0, 0));
        world.tick(1);
        assertTrue(air(at(0, 1, 0)));
        // Level 1 breaks only the block above, not the one beside.
        assertFalse(air(at(1, 0, 0)));
    }

    @Test
    void excavatorBreaksTheThreeByThreePlaneAcrossTheFacing() {
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) place(Blocks.DIRT, at(x, y, 0));
        place(Blocks.DIRT, at(0, 0, -1));
        // Bedrock and a chest sit in two corners to show that those blocks are left standing.
        place(Blocks.BEDROCK, at(1, 1, 0));
        place(Blocks.CHEST, at(-1, -1, 0));
        var player = holding(enchanted(Items.DIAMOND_SHOVEL, "excavator", 2), true);
        // A yRot of 180 faces north along -z, so the plane is the x-y square at z=0.
        player.setYRot(180);
        player.gameMode.destroyBlock(at(0, 0, 0));
        world.tick(1);
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++)
            if (!(x == 1 && y == 1) && !(x == -1 && y == -1)) assertTrue(air(at(x, y, 0)), x + "," + y);
        assertFalse(air(at(1, 1, 0)));
        assertFalse(air(at(-1, -1, 0)));
        // The block one step further along the facing is untouched, so only one layer breaks.
        assertFalse(air(at(0, 0, -1)));
    }

    @Test
    void replenishReplantsAMatureCropWithASeedFromTheInventory() {
        place(Blocks.FARMLAND, at(0, -1, 0), at(1, -1, 0));
        place(Blocks.WHEAT.getStateForAge(7), at(0, 0, 0));
        place(Blocks.WHEAT.getStateForAge(7), at(1, 0, 0));
        var player = holding(enchanted(Items.DIAMOND_HOE, "replenish", 1), false);
        // Three seeds in slot 5; replanting at age 0 uses one and leaves 2.
        player.getInventory().setItem(5, new ItemStack(Items.WHEAT_SEEDS, 3));
        player.gameMode.destroyBlock(at(0, 0, 0));
        world.tick(1);
        assertEquals(Blocks.WHEAT.getStateForAge(0), world.level.getBlockState(at(0, 0, 0)));
        assertEquals(2, player.getInventory().getItem(5).getCount());
        var seedless = holding(enchanted(Items.DIAMOND_HOE, "replenish", 1), false);
        seedless.gameMode.destroyBlock(at(1, 0, 0));
        world.tick(1);
        // A player with no seeds leaves the harvested spot empty.
        assertTrue(air(at(1, 0, 0)));
    }

    @Test
    void delicateTouchInEitherHandStopsTrampling() {
        var player = holding(new ItemStack(Items.DIAMOND_SWORD), false);
        var farmland = Blocks.FARMLAND.defaultBlockState();
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(world.level, at(0, 0, 0), farmland, player)).isCanceled());
        player.setItemSlot(EquipmentSlot.OFFHAND, enchanted(Items.DIAMOND_HOE, "delicate_touch", 1));
        // The hoe in the off hand still cancels trampling while a plain sword is in the main hand.
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(world.level, at(0, 0, 0), farmland, player)).isCanceled());
    }

    @Test
    void autoSmeltSplitsTheResultIntoFullStacks() {
        var pickaxe = enchanted(Items.DIAMOND_PICKAXE, "auto_smelt", 1);
        var player = holding(pickaxe, false);
        var drops = new ArrayList<>(List.of(new ItemEntity(world.level, 0, 0, 0, new ItemStack(Items.RAW_IRON, 130)),
                new ItemEntity(world.level, 0, 0, 0, new ItemStack(Items.FLINT))));
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(world.level, at(0, 0, 0), Blocks.IRON_ORE.defaultBlockState(), drops, player, pickaxe));
        // 130 raw iron becomes 130 ingots split 64, 64 and 2. The first stack is replaced in
        // place, the flint keeps its position, and the extra stacks are appended after it.
        assertEquals(List.of("64 minecraft:iron_ingot", "1 minecraft:flint", "64 minecraft:iron_ingot", "2 minecraft:iron_ingot"),
                drops.stream().map(d -> d.getItem().toString()).toList());
        var silky = enchanted(Items.DIAMOND_PICKAXE, "auto_smelt", 1);
        silky.enchant(TestMod.enchantment("minecraft:silk_touch"), 1);
        place(Blocks.IRON_ORE, at(5, 0, 0));
        holding(silky, false).gameMode.destroyBlock(at(5, 0, 0));
        // With silk touch also on the pickaxe, the raw iron is not smelted.
        assertEquals(1, dropped(Items.RAW_IRON));
    }

    @Test
    void bountifulHarvestAddsOneProduceOnASuccessfulRoll() {
        place(Blocks.WHEAT.getStateForAge(7), at(0, 0, 0));
        place(Blocks.CARROTS.getStateForAge(7), at(1, 0, 0));
        place(Blocks.WHEAT.getStateForAge(7), at(2, 0, 0));
        var player = holding(enchanted(Items.DIAMOND_HOE, "bountiful_harvest", 3), false);
        player.gameMode.destroyBlock(at(0, 0, 0));
        player.gameMode.destroyBlock(at(1, 0, 0));
        // At .1 the first wheat drops 2 and the carrots drop 3; the wheat broken at .3 adds only
        // 1, missing the bonus.
        assertEquals(2, dropped(Items.WHEAT));
        assertEquals(3, dropped(Items.CARROT));
        player.setRandom(rolling(.3F));
        player.gameMode.destroyBlock(at(2, 0, 0));
        assertEquals(3, dropped(Items.WHEAT));
    }

    @Test
    void siftingAddsTheLootOfTheMatchingTable() {
        place(Blocks.GRAVEL, at(0, 0, 0));
        place(Blocks.SAND, at(1, 0, 0));
        place(Blocks.STONE, at(2, 0, 0));
        var player = holding(enchanted(Items.DIAMOND_SHOVEL, "sifting", 1), false);
        player.gameMode.destroyBlock(at(0, 0, 0));
        player.gameMode.destroyBlock(at(1, 0, 0));
        player.gameMode.destroyBlock(at(2, 0, 0));
        // One flint comes from the gravel and one clay ball from the sand.
        assertEquals(1, dropped(Items.FLINT));
        assertEquals(1, dropped(Items.CLAY_BALL));
    }

    /** Twelve breaks in a row build the full streak; returns the pickaxe's wear from ten more points of damage. */
    private int wearAfterStreak(ServerPlayer player) {
        // Twelve stone blocks at y=5 are broken in a row without any ticks between them.
        for (int x = 0; x < 12; x++) {
            place(Blocks.STONE, at(x, 5, 0));
            player.gameMode.destroyBlock(at(x, 5, 0));
        }
        var pickaxe = player.getMainHandItem();
        int before = pickaxe.getDamageValue();
        // A no-op break callback keeps the stack in place so its wear can be read from the damage
        // value.
        pickaxe.hurtAndBreak(10, world.level, player, item -> {});
        return pickaxe.getDamageValue() - before;
    }

    @Test
    void enduranceCutsPickaxeWearDuringAStreak() {
        var plain = holding(new ItemStack(Items.DIAMOND_PICKAXE), false);
        // A plain pickaxe takes all 10 points; with endurance 3 the assertion accepts 8 or 9.
        assertEquals(10, wearAfterStreak(plain));
        var enduring = holding(enchanted(Items.DIAMOND_PICKAXE, "endurance", 3), false);
        int wear = wearAfterStreak(enduring);
        assertTrue(wear == 8 || wear == 9, "wear " + wear);
    }

    @Test
    void switchingToolsOrWaitingEndsTheStreak() {
        var waiting = holding(enchanted(Items.DIAMOND_PICKAXE, "endurance", 3), false);
        wearAfterStreak(waiting);
        // 101 ticks of waiting end the streak, and full wear returns.
        world.tick(101);
        var pickaxe = waiting.getMainHandItem();
        int before = pickaxe.getDamageValue();
        pickaxe.hurtAndBreak(10, world.level, waiting, item -> {});
        assertEquals(10, pickaxe.getDamageValue() - before);

        var switching = holding(enchanted(Items.DIAMOND_PICKAXE, "endurance", 3), false);
        wearAfterStreak(switching);
        var held = switching.getMainHandItem();
        // Holding a sword for one tick ends the streak, even though the same pickaxe comes back
        // afterwards.
        switching.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        world.tick(1);
        switching.setItemSlot(EquipmentSlot.MAINHAND, held);
        before = held.getDamageValue();
        held.hurtAndBreak(10, world.level, switching, item -> {});
        assertEquals(10, held.getDamageValue() - before);
    }
}
