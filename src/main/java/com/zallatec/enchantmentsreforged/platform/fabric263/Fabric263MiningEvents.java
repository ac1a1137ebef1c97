/*
 * Applies mining enchantments on the player's main-hand tool by hooking Fabric's block-break and
 * end-of-server-tick events. The before-break listener records the item entities already within
 * one block of the target. The after-break handler reads enchantment levels, runs sifting at once,
 * and queues the rest for the end of the tick, because the block's drops do not exist yet. That
 * queued work is auto smelt, bountiful harvest, replanting and the chained breaking of vein miner,
 * lumberjack and excavator. The tick listener runs at most 128 queued tasks per tick. A
 * thread-local flag marks chained breaks so the blocks they break do not start further chains.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263;

import com.zallatec.enchantmentsreforged.core.Rules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Fabric263MiningEvents {
    /**
     * Upper bound on extra blocks one chain may break. For example, vein miner level 3 gives
     * min(64, 12) = 12 blocks, and lumberjack level 10 gives min(64, 80) = 64.
     */
    private static final int BLOCK_CAP = 64;

    /**
     * Sifting picks its loot table from the first of these tags that matches, checked in the order
     * gravel, sand, dirt.
     */
    private static final TagKey<Block> SAND = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("enchantmentsreforged", "sifting/sand"));
    private static final TagKey<Block> GRAVEL = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("enchantmentsreforged", "sifting/gravel"));
    private static final TagKey<Block> DIRT = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("enchantmentsreforged", "sifting/dirt"));
    private static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("enchantmentsreforged", "ores"));
    private static final TagKey<Block> LOGS = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "logs"));
    private static final TagKey<Block> SHOVEL_MINEABLE = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "mineable/shovel"));
    private static final TagKey<Item> PICKAXES = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "pickaxes"));
    private static final TagKey<Item> AXES = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "axes"));
    private static final TagKey<Item> SHOVELS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "shovels"));
    private static final TagKey<Item> HOES = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "hoes"));
    /**
     * Looked up in the level's enchantment registry at each break; an enchantment missing from the
     * registry counts as level 0 through orElse(0).
     */
    private static final ResourceKey<Enchantment> VEIN_MINER = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "vein_miner"));
    private static final ResourceKey<Enchantment> LUMBERJACK = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "lumberjack"));
    private static final ResourceKey<Enchantment> EXCAVATOR = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "excavator"));
    private static final ResourceKey<Enchantment> REPLENISH = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "replenish"));

    // Set while chained breaks are running so they do not start further chains.
    private static final ThreadLocal<Boolean> CHAIN = ThreadLocal.withInitial(() -> false);
    // Item entities that were already near the block before it broke, so only new drops are touched.
    private static final ThreadLocal<Set<UUID>> DROPS_BEFORE_BREAK = new ThreadLocal<>();
    // Work deferred to the end of the server tick.
    private static final ConcurrentLinkedQueue<Runnable> QUEUED = new ConcurrentLinkedQueue<>();

    private Fabric263MiningEvents() {}

    public static void register() {
        // Always returns true, so it never cancels a break; it only records the nearby drop UUIDs
        // for this thread, and afterBreak clears them.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            if (level instanceof ServerLevel serverLevel) {
                Set<UUID> existing = new HashSet<>();
                for (ItemEntity item : serverLevel.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.0))) existing.add(item.getUUID());
                DROPS_BEFORE_BREAK.set(existing);
            }
            return true;
        });
        PlayerBlockBreakEvents.AFTER.register(Fabric263MiningEvents::afterBreak);
        // Tasks that run past the first 128 wait for later ticks. Tasks added while this loop runs
        // join the same queue and can run in this tick if the budget allows. One example is the
        // auto smelt scan queued by a chained break.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (int i = 0; i < 128; i++) {
                Runnable task = QUEUED.poll();
                if (task == null) break;
                task.run();
            }
        });
    }

    /**
     * The shared snapshot in DROPS_BEFORE_BREAK must be read here before it is cleared, and the
     * CHAIN check comes after it. As a result, chained breaks still get auto smelt, bountiful
     * harvest and sifting, but they never replant or start another chain.
     */
    private static void afterBreak(Level level, Player player, BlockPos origin, BlockState originState, @org.jetbrains.annotations.Nullable BlockEntity blockEntity) {
        if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) return;
        // Runs for every server-side player break, chained ones included, before any enchantment
        // check.
        Fabric263EnduranceState.recordBreak(serverPlayer, serverPlayer.getMainHandItem());
        ItemStack tool = serverPlayer.getMainHandItem();
        Registry<Enchantment> enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        int autoSmelt = enchantments.get(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "auto_smelt"))).map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
        int silkTouchLevel = enchantments.get(Enchantments.SILK_TOUCH).map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
        // Silk Touch turns Auto Smelt off, so silk-touched blocks drop as themselves.
        // The drops spawn after this event, so the scan waits for the end of the tick.
        if (autoSmelt > 0 && silkTouchLevel == 0) {
            // May be null if no before-break snapshot was taken on this thread; autoSmelt then
            // does nothing.
            Set<UUID> existing = DROPS_BEFORE_BREAK.get();
            BlockPos smelted = origin.immutable();
            QUEUED.add(() -> autoSmelt(serverLevel, smelted, existing));
        }
        int bountiful = enchantments.get(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "bountiful_harvest"))).map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
        // Applies only to fully grown crops. The chance is min(0.25, 0.066 × level): level 1 gives
        // 0.066, level 3 gives 0.198, and level 4 gives 0.264, which is capped to 0.25.
        if (bountiful > 0 && originState.getBlock() instanceof CropBlock crop && crop.isMaxAge(originState) && serverPlayer.getRandom().nextFloat() < Math.min(0.25, 0.066 * bountiful)) {
            Set<UUID> existing = DROPS_BEFORE_BREAK.get();
            if (existing != null) {
                BlockPos harvested = origin.immutable();
                QUEUED.add(() -> bountifulHarvest(serverLevel, harvested, crop, existing));
            }
        }
        int sifting = enchantments.get(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "sifting"))).map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
        // Sifting spawns its own extra items right away and leaves the block's normal drops
        // untouched, so it needs no snapshot or deferral.
        if (sifting > 0 && tool.is(SHOVELS) && serverPlayer.getRandom().nextFloat() < Rules.siftingChance(sifting)) {
            sift(serverLevel, serverPlayer, originState, origin, tool, sifting);
        }
        // Cleared only after the queued lambdas have captured their own reference, so the next
        // break on this thread starts with no stale snapshot.
        DROPS_BEFORE_BREAK.remove();
        if (CHAIN.get()) return;
        int vein = enchantments.get(VEIN_MINER).map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
        int lumber = enchantments.get(LUMBERJACK).map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
        int excavator = enchantments.get(EXCAVATOR).map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
        int replenish = enchantments.get(REPLENISH).map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
        int silkTouch = enchantments.get(Enchantments.SILK_TOUCH).map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
        BlockPos start = origin.immutable();
        // Replanting needs the crop block's item in the inventory. The block's item is only
        // consumed after a replant is actually placed.
        if (replenish > 0 && tool.is(HOES) && originState.getBlock() instanceof CropBlock crop && crop.isMaxAge(originState)) {
            ItemStack seed = new ItemStack(crop.asItem());
            if (!seed.isEmpty() && serverPlayer.getInventory().contains(seed)) {
                BlockState replant = crop.getStateForAge(0);
                // Deferred until the broken block has turned to air. At tick end it checks that
                // the player is alive, the chunk is loaded, the spot is still air and the age-0
                // state can survive there. It shrinks the matching slot only if setBlock reports
                // success.
                QUEUED.add(() -> {
                    if (!serverPlayer.isAlive() || !serverLevel.isLoaded(start) || !serverLevel.getBlockState(start).isAir() || !replant.canSurvive(serverLevel, start)) return;
                    int slot = serverPlayer.getInventory().findSlotMatchingItem(seed);
                    if (slot >= 0 && serverLevel.setBlock(start, replant, 3)) serverPlayer.getInventory().getItem(slot).shrink(1);
                });
            }
        }
        // This else-if chain gives vein miner priority over lumberjack, and lumberjack over
        // excavator. Silk Touch disables vein miner. The cap is min(64, 4 × level), so level 2
        // allows 8 blocks.
        if (vein > 0 && silkTouch == 0 && serverPlayer.isShiftKeyDown() && tool.is(PICKAXES) && originState.is(ORES)) {
            int cap = Math.min(BLOCK_CAP, vein * 4);
            // Taken from the origin block, so a chain started on minecraft:deepslate_iron_ore also
            // follows minecraft:iron_ore, since both map to the same family.
            String family = oreFamily(originState);
            QUEUED.add(() -> {
                // If something has filled the origin spot by the end of the tick, the chain is
                // skipped.
                if (!serverPlayer.isAlive() || !serverLevel.isLoaded(start) || !serverLevel.getBlockState(start).isAir()) return;
                harvestConnected(serverPlayer, serverLevel, start, cap, state -> state.is(ORES) && family.equals(oreFamily(state)));
            });
        } else if (lumber > 0 && serverPlayer.isShiftKeyDown() && tool.is(AXES) && originState.is(LOGS)) {
            QUEUED.add(() -> {
                if (!serverPlayer.isAlive() || !serverLevel.isLoaded(start) || !serverLevel.getBlockState(start).isAir()) return;
                harvestConnected(serverPlayer, serverLevel, start, Math.min(BLOCK_CAP, lumber * 8), state -> state.is(LOGS));
            });
        } else if (excavator > 0 && serverPlayer.isShiftKeyDown() && tool.is(SHOVELS) && originState.is(SHOVEL_MINEABLE) && originState.getDestroySpeed(serverLevel, start) >= 0) {
            QUEUED.add(() -> excavate(serverPlayer, serverLevel, start, excavator));
        }
    }

    // Adds one extra item to a fresh drop, preferring one that is not the seed item.
    private static void bountifulHarvest(ServerLevel level, BlockPos pos, CropBlock crop, Set<UUID> existing) {
        // The first new, non-empty drop is kept as a fallback. The first new drop whose item
        // differs from the seed item replaces it and ends the scan.
        ItemStack seed = new ItemStack(crop.asItem());
        ItemEntity chosen = null;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.0))) {
            if (existing.contains(item.getUUID()) || item.getItem().isEmpty()) continue;
            if (chosen == null) chosen = item;
            if (!seed.isEmpty() && item.getItem().getItem() != seed.getItem()) { chosen = item; break; }
        }
        if (chosen == null) return;
        ItemStack stack = chosen.getItem();
        // A full stack is never pushed past its maximum; a separate one-item entity is spawned at
        // the same spot instead.
        if (stack.getCount() < stack.getMaxStackSize()) stack.grow(1);
        else {
            ItemEntity extra = new ItemEntity(level, chosen.getX(), chosen.getY(), chosen.getZ(), stack.copyWithCount(1));
            extra.setDefaultPickUpDelay();
            level.addFreshEntity(extra);
        }
    }

    /**
     * Blocks in none of the three sifting tags give nothing. The luck bonus is min(1.0, 0.25 ×
     * level), so level 2 adds 0.5 and level 4 or higher adds 1.0.
     */
    private static void sift(ServerLevel level, ServerPlayer player, BlockState state, BlockPos pos, ItemStack tool, int enchantmentLevel) {
        String type = state.is(GRAVEL) ? "gravel" : state.is(SAND) ? "sand" : state.is(DIRT) ? "dirt" : null;
        if (type == null) return;
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath("enchantmentsreforged", "sifting/" + type));
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        LootParams params = new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
            .withParameter(LootContextParams.BLOCK_STATE, state)
            .withParameter(LootContextParams.TOOL, tool)
            .withParameter(LootContextParams.THIS_ENTITY, player)
            .withLuck(player.getLuck() + Math.min(1.0f, 0.25f * enchantmentLevel))
            .create(LootContextParamSets.BLOCK);
        List<ItemStack> rewards = new ArrayList<>();
        table.getRandomItems(params, rewards::add);
        for (ItemStack reward : rewards) {
            // Rewards spawn at the block's centre as new entities, separate from the block's own
            // drops.
            if (!reward.isEmpty()) level.addFreshEntity(new ItemEntity(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, reward));
        }
    }

    /**
     * Only drops absent from the before-break snapshot are converted. Without a snapshot, nothing
     * is converted.
     */
    private static void autoSmelt(ServerLevel level, BlockPos pos, @org.jetbrains.annotations.Nullable Set<UUID> existing) {
        if (existing == null) return;
        AABB bounds = new AABB(pos).inflate(1.0);
        for (ItemEntity entity : level.getEntitiesOfClass(ItemEntity.class, bounds)) {
            if (existing.contains(entity.getUUID())) continue;
            ItemStack original = entity.getItem();
            if (original.isEmpty()) continue;
            // The recipe is matched against a single item, and the output count is then multiplied
            // by the whole stack size.
            SingleRecipeInput input = new SingleRecipeInput(original.copyWithCount(1));
            Optional<RecipeHolder<SmeltingRecipe>> recipe = level.getServer().getRecipeManager().getRecipeFor(RecipeType.SMELTING, input, level);
            if (recipe.isEmpty()) continue;
            ItemStack output = recipe.get().value().assemble(input);
            if (output.isEmpty()) continue;
            // For example, 100 items whose recipe yields 1 each, with a maximum of 64, leave 64 on
            // the original entity; the loop then spawns one extra entity holding 36.
            int remaining = output.getCount() * original.getCount();
            int max = output.getMaxStackSize();
            int first = Math.min(remaining, max);
            entity.setItem(output.copyWithCount(first));
            remaining -= first;
            while (remaining > 0) {
                int count = Math.min(remaining, max);
                ItemEntity extra = new ItemEntity(level, entity.getX(), entity.getY(), entity.getZ(), output.copyWithCount(count));
                extra.setDefaultPickUpDelay();
                level.addFreshEntity(extra);
                remaining -= count;
            }
        }
    }

    // Groups deepslate and nether variants with their base ore.
    private static String oreFamily(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id.getPath();
        if (path.startsWith("deepslate_")) path = path.substring("deepslate_".length());
        else if (path.startsWith("nether_")) path = path.substring("nether_".length());
        return id.getNamespace() + ":" + path;
    }

    /**
     * Breadth-first search that starts from the origin's six neighbours; the origin itself is
     * already broken. A position may be queued more than once, but seen.add lets each one be
     * processed only once. The search stops when the queue empties, the cap is reached or the
     * player dies. Air, block entities, blocks that fail the predicate and failed destroys are
     * skipped, neither counted nor expanded.
     */
    private static void harvestConnected(ServerPlayer player, ServerLevel level, BlockPos origin, int cap, Predicate<BlockState> valid) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        for (Direction direction : Direction.values()) queue.add(origin.relative(direction));
        int broken = 0;
        // Removed in finally, so an exception thrown during a destroy cannot leave this thread
        // permanently marked as chaining.
        CHAIN.set(true);
        try {
            while (!queue.isEmpty() && broken < cap && player.isAlive()) {
                BlockPos pos = queue.removeFirst();
                if (!seen.add(pos) || !level.isLoaded(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || state.hasBlockEntity() || !valid.test(state)) continue;
                // Breaking through the player's game mode fires the same break events, which
                // re-enters afterBreak with CHAIN set.
                if (!player.gameMode.destroyBlock(pos)) continue;
                broken++;
                for (Direction direction : Direction.values()) {
                    BlockPos adjacent = pos.relative(direction);
                    if (!seen.contains(adjacent)) queue.addLast(adjacent);
                }
            }
        } finally {
            CHAIN.remove();
        }
    }

    // Level 1 breaks the block above; higher levels break the surrounding 3x3 facing the player.
    private static void excavate(ServerPlayer player, ServerLevel level, BlockPos origin, int enchantmentLevel) {
        // getDirection is horizontal, so the broken plane is always vertical and runs across the
        // player's facing, even when the player looks down.
        Direction facing = player.getDirection();
        Direction right = facing.getClockWise();
        int broken = 0;
        // Level 1 gives wide = 0 and bottom = 1, so only (0, 1), the block above, is visited.
        // Level 2 or higher visits x and y from -1 to 1, minus the centre, which is 8 blocks.
        int wide = enchantmentLevel == 1 ? 0 : 1;
        int bottom = enchantmentLevel == 1 ? 1 : -1;
        CHAIN.set(true);
        try {
            for (int x = -wide; x <= wide; x++) {
                for (int y = bottom; y <= 1; y++) {
                    if (x == 0 && y == 0) continue;
                    // Returning from inside the loops still runs the finally block, so CHAIN is
                    // always cleared.
                    if (broken >= Math.min(BLOCK_CAP, enchantmentLevel == 1 ? 1 : 8)) return;
                    BlockPos pos = origin.relative(right, x).above(y);
                    if (!level.isLoaded(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    // Uses the same rules as the starting block: shovel-mineable, breakable, and
                    // not air or a block entity.
                    if (state.isAir() || state.hasBlockEntity() || !state.is(SHOVEL_MINEABLE) || state.getDestroySpeed(level, pos) < 0) continue;
                    if (player.gameMode.destroyBlock(pos)) broken++;
                }
            }
        } finally {
            CHAIN.remove();
        }
    }
}
