/*
 * Reacts to server-side block breaks by a player holding a tool and, depending on this mod's
 * enchantments on that tool, queues follow-up work: replanting a grown crop, breaking connected
 * ores or logs, or breaking an area of shovel blocks. The work is queued in DEFERRED_TASKS and
 * drained after each server tick. Each task first checks that the player is alive, the chunk is
 * loaded and the target spot is now empty, so it only acts once the original break has gone
 * through. Breaks made by a chain raise the thread-local CHAIN flag, and breakBlocks ignores the
 * events they fire, so chains never start other chains. Farmland trampling is also cancelled for
 * Delicate Touch.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import com.zallatec.enchantmentsreforged.config.ServerConfig;
import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "enchantmentsreforged")
public final class MiningEvents {

    /**
     * Block tag in this mod's namespace; vein mining starts only on a block in it and only spreads
     * to blocks in it.
     */
    private static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "ores"));
    // Set while chained breaks run so they don't start further chains.
    private static final ThreadLocal<Boolean> CHAIN = ThreadLocal.withInitial(() -> false);
    /**
     * Every deferred task from this class: replants and chained breaks. It is drained after each
     * tick and emptied when the server stops.
     */
    private static final ConcurrentLinkedQueue<Runnable> DEFERRED_TASKS = new ConcurrentLinkedQueue<>();

    private MiningEvents() {
    }

    /**
     * Returns 0 when the config disables the definition or the enchantment key is missing from the
     * registry; otherwise returns the stack's level of the enchantment named by the mod namespace
     * plus id.id().
     */
    private static int level(Player player, ItemStack stack, Definition id) {
        if (!ServerConfig.enabled(id)) return 0;
        HolderLookup.RegistryLookup<Enchantment> lookup = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", id.id()));
        return lookup.get(key).map(holder -> stack.getEnchantmentLevel(holder)).orElse(0);
    }

    @SubscribeEvent
    public static void breakBlocks(BlockEvent.BreakEvent event) {
        // CHAIN being true means destroy or destroySelected fired this event, so returning here
        // keeps a chain from recursing.
        if (CHAIN.get() || !(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) return;
        ItemStack tool = player.getMainHandItem();
        if (tool.isEmpty()) return;
        // Reached for every non-empty tool, before any enchantment branch, so it runs whether or
        // not the tool has any of these enchantments.
        EnduranceState.beginBreak(player, tool);
        BlockPos origin = event.getPos();
        BlockState originState = event.getState();

        // Replenish is checked on its own; vein miner, lumberjack and excavator are exclusive,
        // tried in that order by the else-if chain below.
        int vein = level(player, tool, Definition.VEIN_MINER);
        int lumberjack = level(player, tool, Definition.LUMBERJACK);
        int excavator = level(player, tool, Definition.EXCAVATOR);
        int replenish = level(player, tool, Definition.REPLENISH);
        if (replenish > 0 && tool.is(ItemTags.HOES) && originState.getBlock() instanceof CropBlock crop && crop.isMaxAge(originState)) {
            ItemStack seed = crop.getCloneItemStack(level, origin, originState);
            if (!seed.isEmpty() && player.getInventory().contains(seed)) {
                // An immutable copy is kept because the task reads the position after the event
                // has returned.
                BlockPos planted = origin.immutable();
                BlockState replant = crop.getStateForAge(0);
                DEFERRED_TASKS.add(() -> {
                    // The task runs after the crop was removed: if the spot is unloaded, still
                    // occupied, or cannot hold the age-0 crop, nothing is planted and no seed is
                    // used.
                    if (!player.isAlive() || !isChunkLoaded(level, planted) || !level.isEmptyBlock(planted) || !replant.canSurvive(level, planted)) {
                        return;
                    }
                    // The slot is found when the task runs, not when the block breaks, because the
                    // inventory can change in between; the seed shrinks only if setBlock reports
                    // success.
                    int slot = player.getInventory().findSlotMatchingItem(seed);
                    if (slot < 0) return;
                    if (level.setBlock(planted, replant, 3)) {
                        player.getInventory().getItem(slot).shrink(1);
                    }
                });
            }
        }
        if (vein > 0 && !vanillaEnchanted(player, tool, "silk_touch") && player.isShiftKeyDown() && tool.is(ItemTags.PICKAXES) && originState.is(ORES)) {
            // Clamped again to blockCap when the task runs, so a config change made before then
            // still applies.
            int max = Rules.blockLimit("vein_miner", vein, ServerConfig.blockCap());
            DEFERRED_TASKS.add(() -> {
                // An empty origin shows the first break really happened; if it was cancelled
                // elsewhere, no chain runs.
                if (!player.isAlive() || !isChunkLoaded(level, origin) || !level.isEmptyBlock(origin)) return;
                harvestConnected(player, level, origin, originState, Math.min(max, ServerConfig.blockCap()),
                        (pos, state) -> state.is(ORES) && oreFamily(state).equals(oreFamily(originState)));
            });
        } else if (lumberjack > 0 && (!ServerConfig.lumberjackRequiresSneaking() || player.isShiftKeyDown()) && tool.is(ItemTags.AXES) && originState.is(BlockTags.LOGS)) {
            DEFERRED_TASKS.add(() -> {
                if (!player.isAlive() || !isChunkLoaded(level, origin) || !level.isEmptyBlock(origin)) return;
                // Lumberjack allows eight logs per level, for example 24 at level 3, unless
                // blockCap is lower.
                harvestConnected(player, level, origin, originState, Math.min(lumberjack * 8, ServerConfig.blockCap()), (pos, state) -> state.is(BlockTags.LOGS));
            });
        } else if (excavator > 0) {
            // A negative destroy speed marks an unbreakable block, which never starts an
            // excavation.
            if (!player.isShiftKeyDown() || !tool.is(ItemTags.SHOVELS) || !originState.is(BlockTags.MINEABLE_WITH_SHOVEL) || originState.getDestroySpeed(level, origin) < 0.0F) return;
            excavate(player, level, origin, originState, excavator);
        }
    }

    /**
     * Looks the id up in the default namespace; a missing enchantment counts as not present.
     */
    private static boolean vanillaEnchanted(Player player, ItemStack stack, String id) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(id));
        return player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key).map(holder -> stack.getEnchantmentLevel(holder) > 0).orElse(false);
    }

    @SubscribeEvent
    public static void finishTick(ServerTickEvent.Post event) {
        // Runs at most 128 tasks per tick in FIFO order; the rest wait for later ticks.
        for (int i = 0; i < 128; i++) {
            Runnable task = DEFERRED_TASKS.poll();
            if (task == null) break;
            task.run();
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Dropping pending tasks on server stop keeps tasks that hold a stopped server's players
        // and levels from running later.
        DEFERRED_TASKS.clear();
    }

    @SubscribeEvent
    public static void farmland(BlockEvent.FarmlandTrampleEvent event) {
        // Only trampling by a player is cancelled, and an enchantment in either hand is enough.
        if (!(event.getEntity() instanceof Player player)) return;
        if (level(player, player.getMainHandItem(), Definition.DELICATE_TOUCH) > 0 || level(player, player.getOffhandItem(), Definition.DELICATE_TOUCH) > 0) {
            event.setCanceled(true);
        }
    }

    private static String oreFamily(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return Rules.oreFamily(id.getNamespace(), id.getPath());
    }

    private static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
        // Shifting by 4 turns block coordinates into chunk coordinates, since a chunk is 16 blocks
        // wide; the chunk is only checked, not requested, so chains never load chunks.
        return level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * The queue starts from the six neighbours of origin, because origin itself was already broken
     * by the player.
     */
    private static void harvestConnected(ServerPlayer player, ServerLevel level, BlockPos origin, BlockState original, int cap, BiPredicate<BlockPos, BlockState> valid) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        for (Direction direction : Direction.values()) queue.add(origin.relative(direction));
        destroy(player, level, queue, seen, cap, valid);
    }

    /**
     * Breadth-first search; cap counts only successful breaks, and neighbours are queued only from
     * blocks that broke, so the chain spreads only through connected valid blocks.
     */
    private static void destroy(ServerPlayer player, ServerLevel level, ArrayDeque<BlockPos> queue, Set<BlockPos> seen, int cap, BiPredicate<BlockPos, BlockState> valid) {
        int broken = 0;
        CHAIN.set(true);
        try {
            while (!queue.isEmpty() && broken < cap) {
                BlockPos pos = queue.removeFirst();
                if (!seen.add(pos) || !isChunkLoaded(level, pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || state.hasBlockEntity()) continue;
                if (!valid.test(pos, state)) continue;
                if (player.gameMode.destroyBlock(pos)) {
                    broken++;
                    for (Direction direction : Direction.values()) {
                        BlockPos next = pos.relative(direction);
                        if (!seen.contains(next)) queue.addLast(next);
                    }
                }
            }
        } finally {
            // Cleared in finally so an exception cannot leave CHAIN set on the server thread and
            // silence every later chain.
            CHAIN.remove();
        }
    }

    /**
     * Breaks only the given positions without spreading to neighbours, stopping after the smaller
     * of cap and the current blockCap.
     */
    private static void destroySelected(ServerPlayer player, ServerLevel level, ArrayDeque<BlockPos> positions, int cap, BiPredicate<BlockPos, BlockState> valid) {
        int broken = 0;
        CHAIN.set(true);
        try {
            while (!positions.isEmpty() && broken < Math.min(cap, ServerConfig.blockCap())) {
                BlockPos pos = positions.removeFirst();
                if (!isChunkLoaded(level, pos)) continue;
                BlockState state = level.getBlockState(pos);
                // Each block is checked again because the world may have changed since excavate
                // chose it.
                if (!state.isAir() && !state.hasBlockEntity() && valid.test(pos, state) && player.gameMode.destroyBlock(pos)) broken++;
            }
        } finally {
            CHAIN.remove();
        }
    }

    /**
     * Shape offsets are turned relative to the player: x runs along the clockwise side of the
     * facing, y up, z forward. Facing north, clockwise is east, so offset (1, 0, 2) is one block
     * east and two blocks north of origin.
     */
    private static void excavate(ServerPlayer player, ServerLevel level, BlockPos origin, BlockState original, int enchantmentLevel) {
        Direction facing = player.getDirection();
        Direction sideways = facing.getClockWise();
        ArrayDeque<BlockPos> positions = new ArrayDeque<>();
        int cap = Rules.blockLimit("excavator", enchantmentLevel, ServerConfig.blockCap());
        int queued = 0;
        for (Rules.Offset shape : Rules.excavatorOffsets(enchantmentLevel)) {
            // Stops once cap positions are chosen; positions are filtered now and checked again
            // when the task runs.
            if (queued >= cap) break;
            BlockPos target = origin.relative(sideways, shape.x()).above(shape.y()).relative(facing, shape.z());
            if (!isChunkLoaded(level, target)) continue;
            BlockState targetState = level.getBlockState(target);
            if (!targetState.is(BlockTags.MINEABLE_WITH_SHOVEL) || targetState.hasBlockEntity() || targetState.getDestroySpeed(level, target) < 0.0F) continue;
            positions.add(target);
            queued++;
        }
        // Deferred so the empty-origin check can show the shovel break went through before the
        // area is broken.
        DEFERRED_TASKS.add(() -> {
            if (!player.isAlive() || !isChunkLoaded(level, origin) || !level.isEmptyBlock(origin)) return;
            destroySelected(player, level, positions, cap, (pos, state) -> state.is(BlockTags.MINEABLE_WITH_SHOVEL) && state.getDestroySpeed(level, pos) >= 0.0F);
        });
    }
}
