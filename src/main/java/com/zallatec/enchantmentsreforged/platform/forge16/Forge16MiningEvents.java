/*
 * Applies tool enchantments when a server player breaks a block. Sifting rolls run at once, while
 * bountiful harvest, auto smelt, replanting and the chained vein, lumber and excavator breaks are
 * queued as tasks and drained at the end of a server tick, at most 128 per tick. Deferring lets
 * the original break finish and its drops spawn first; tasks that change drops compare against
 * item entity UUIDs recorded before the break so only new items are touched. CHAIN is set while
 * chained breaks run so the break events they raise return at once instead of starting further
 * chains. Farmland trampling by a player holding Delicate Touch is cancelled.
 */
package com.zallatec.enchantmentsreforged.platform.forge16;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.CropsBlock;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.enchantment.Enchantments;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.Inventory;
import net.minecraft.item.AxeItem;
import net.minecraft.item.HoeItem;
import net.minecraft.item.ItemStack;
import net.minecraft.item.PickaxeItem;
import net.minecraft.item.ShovelItem;
import net.minecraft.item.crafting.FurnaceRecipe;
import net.minecraft.item.crafting.IRecipeType;
import net.minecraft.loot.LootContext;
import net.minecraft.loot.LootParameterSets;
import net.minecraft.loot.LootParameters;
import net.minecraft.loot.LootTable;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge16MiningEvents {
    /**
     * Upper bound on blocks a vein miner or lumberjack chain may break for one trigger, whatever
     * the enchantment level.
     */
    private static final int BLOCK_CAP = 64;
    /**
     * Optional tags for sifting; sift checks gravel, then sand, then dirt, and the first match
     * picks the loot table.
     */
    private static final Tags.IOptionalNamedTag<Block> SIFTING_SAND = BlockTags.createOptional(new ResourceLocation("enchantmentsreforged", "sifting/sand"));
    private static final Tags.IOptionalNamedTag<Block> SIFTING_GRAVEL = BlockTags.createOptional(new ResourceLocation("enchantmentsreforged", "sifting/gravel"));
    private static final Tags.IOptionalNamedTag<Block> SIFTING_DIRT = BlockTags.createOptional(new ResourceLocation("enchantmentsreforged", "sifting/dirt"));
    /**
     * Gates both whether excavator triggers at all and which surrounding blocks it may break.
     */
    private static final Tags.IOptionalNamedTag<Block> SHOVEL_MINEABLE = BlockTags.createOptional(new ResourceLocation("enchantmentsreforged", "shovel_mineable"));
    /**
     * Vein miner needs the origin in this tag, and each connected block must be in it and share
     * the origin's ore family.
     */
    private static final Tags.IOptionalNamedTag<Block> ORES = BlockTags.createOptional(new ResourceLocation("enchantmentsreforged", "ores"));
    /**
     * CHAIN is true only inside harvestConnected and excavate, and remove() returns it to its
     * initial false. QUEUED holds the deferred tasks from breakBlocks until serverTick runs them
     * in insertion order.
     */
    private static final ThreadLocal<Boolean> CHAIN = ThreadLocal.withInitial(() -> false); private static final ConcurrentLinkedQueue<Runnable> QUEUED = new ConcurrentLinkedQueue<>();
    private Forge16MiningEvents() {}

    /**
     * Lowest priority, so other subscribers see the event first. A level of 0 means the tool lacks
     * that enchantment.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlocks(BlockEvent.BreakEvent event) {
        // Skips events raised by this class's own chained breaks and any break outside a server
        // world or by a non-server player.
        if (CHAIN.get() || !(event.getPlayer() instanceof ServerPlayerEntity) || !(event.getWorld() instanceof ServerWorld)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        ServerWorld world = (ServerWorld) event.getWorld();
        // The break is recorded before the empty-tool check, so endurance tracking sees breaks
        // with an empty hand too.
        ItemStack tool = player.func_184614_ca(); Forge16EnduranceState.recordBreak(player, tool); if (tool.func_190926_b()) return;
        BlockPos origin = event.getPos();
        BlockState originState = event.getState(); int vein = level(tool, Definition.VEIN_MINER); int lumber = level(tool, Definition.LUMBERJACK);
        int replenish = level(tool, Definition.REPLENISH);
        int excavator = level(tool, Definition.EXCAVATOR);
        int autoSmelt = level(tool, Definition.AUTO_SMELT);
        int bountiful = level(tool, Definition.BOUNTIFUL_HARVEST);
        int sifting = level(tool, Definition.SIFTING);
        // Sifting needs a shovel and a roll below Rules.siftingChance; its loot is spawned now,
        // alongside the block's normal drops.
        if (sifting > 0 && tool.func_77973_b() instanceof ShovelItem
            && world.field_73012_v.nextFloat() < Rules.siftingChance(sifting)) {
            sift(world, player, originState, origin, tool, sifting);
        }
        // Chance is 0.066 per level capped at 0.25: level 3 gives 0.198, while level 4 would give
        // 0.264 and is clamped to 0.25.
        if (bountiful > 0 && originState.func_177230_c() instanceof CropsBlock
            && ((CropsBlock) originState.func_177230_c()).func_185525_y(originState)
            && world.field_73012_v.nextFloat() < Math.min(0.25D, 0.066D * bountiful)) {
            // Remember the items already lying here so only the drops of this break are touched next tick.
            Set<UUID> existing = new HashSet<>();
            // The search box is the broken block's cell grown by one block on every side.
            for (ItemEntity item : world.func_217357_a(
                    ItemEntity.class, new AxisAlignedBB(origin).func_186662_g(1.0D))) {
                existing.add(item.func_110124_au());
            }
            BlockPos harvested = origin.func_185334_h();
            CropsBlock crop = (CropsBlock) originState.func_177230_c();
            QUEUED.add(() -> bountifulHarvest(world, harvested, crop, existing));
        }
        // Auto Smelt (not with Silk Touch) smelts the drops that appear here by next tick.
        if (autoSmelt > 0 && EnchantmentHelper.func_77506_a(Enchantments.field_185306_r, tool) == 0) {
            Set<UUID> existing = new HashSet<>();
            for (ItemEntity item : world.func_217357_a(
                    ItemEntity.class, new AxisAlignedBB(origin).func_186662_g(1.0D))) {
                existing.add(item.func_110124_au());
            }
            BlockPos broken = origin.func_185334_h();
            QUEUED.add(() -> autoSmelt(world, broken, existing));
        }
        // Replenish needs a hoe and a crop block, and only replants when the crop check on the
        // broken state passes.
        if (replenish > 0 && tool.func_77973_b() instanceof HoeItem && originState.func_177230_c() instanceof CropsBlock) {
            CropsBlock crop = (CropsBlock) originState.func_177230_c();
            if (crop.func_185525_y(originState)) {
                ItemStack seed = crop.func_185473_a(world, origin, originState);
                // The seed slot is found now, at break time; the task rereads that same slot and
                // replants only if it still holds a matching item.
                int seedSlot = player.field_71071_by.func_184429_b(seed);
                if (!seed.func_190926_b() && seedSlot >= 0) {
                    BlockPos planted = origin.func_185334_h();
                    BlockState replant = crop.func_185528_e(0);
                    QUEUED.add(() -> {
                        // Replanting is skipped unless the player, the position and the new state
                        // all pass these checks when the task runs.
                        if (!player.func_70089_S() || !world.func_175667_e(planted)
                            || !world.func_175623_d(planted)
                            || !crop.func_196260_a(replant, world, planted)) {
                            return;
                        }
                        ItemStack available = player.field_71071_by.func_70301_a(seedSlot);
                        // One seed is taken only when the placement call with flag 3 succeeds, so
                        // a failed placement costs nothing.
                        if (!available.func_190926_b() && available.func_77969_a(seed)
                            && world.func_180501_a(planted, replant, 3)) {
                            available.func_190918_g(1);
                        }
                    });
                }
            }
        }
        // The chain enchantments are exclusive: vein miner is tried first, then lumberjack, then
        // excavator, and at most one is queued per break. Each needs a player check and a matching
        // tool type.
        if (vein > 0 && EnchantmentHelper.func_77506_a(Enchantments.field_185306_r, tool) == 0
            && player.func_225608_bj_() && tool.func_77973_b() instanceof PickaxeItem && isOre(originState)) {
            // Clamping to BLOCK_CAP keeps any value from Rules.blockLimit at or below 64.
            int cap = Math.min(BLOCK_CAP, Rules.blockLimit("vein_miner", vein, BLOCK_CAP));
            QUEUED.add(() -> {
                // The chain starts only if the origin passes these checks when the task runs,
                // after the original break has completed.
                if (player.func_70089_S() && world.func_175667_e(origin) && world.func_175623_d(origin)) {
                    // originState is captured, so every candidate's ore family is compared with
                    // the broken block's family, not with its neighbours'.
                    harvestConnected(player, world, origin, cap,
                        (state) -> isOre(state) && oreFamily(state).equals(oreFamily(originState)));
                }
            });
        } else if (lumber > 0 && player.func_225608_bj_() && tool.func_77973_b() instanceof AxeItem
                && originState.func_235714_a_(BlockTags.field_200031_h)) {
            // Eight logs per level: level 3 allows 24, and level 8 or more reaches the 64 cap.
            int cap = Math.min(BLOCK_CAP, lumber * 8);
            QUEUED.add(() -> {
                if (player.func_70089_S() && world.func_175667_e(origin) && world.func_175623_d(origin)) {
                    harvestConnected(player, world, origin, cap, (state) -> state.func_235714_a_(BlockTags.field_200031_h));
                }
            });
        } else if (excavator > 0 && player.func_225608_bj_()
                && tool.func_77973_b() instanceof ShovelItem && originState.func_235714_a_(SHOVEL_MINEABLE)) {
            // excavate repeats the player and origin checks itself when it runs.
            QUEUED.add(() -> excavate(player, world, origin, excavator));
        }
    }

    /**
     * Breaks blocks in the plane spanned by the "right" axis and vertical around the origin. Level
     * 1 covers only the block directly above (x 0, y 1, cap 1); higher levels cover the 3 by 3
     * square minus the origin, up to 8 blocks.
     */
    private static void excavate(ServerPlayerEntity player, ServerWorld world, BlockPos origin, int enchantmentLevel) {
        if (!player.func_70089_S() || !world.func_175667_e(origin) || !world.func_175623_d(origin)) {
            return;
        }
        Direction right = player.func_174811_aO().func_176746_e();
        int cap = enchantmentLevel == 1 ? 1 : 8;
        int broken = 0;
        // Set before breaking so the nested break events skip breakBlocks; the finally block
        // clears it even if a break throws.
        CHAIN.set(true);
        try {
            for (int x = enchantmentLevel == 1 ? 0 : -1; x <= (enchantmentLevel == 1 ? 0 : 1); x++) {
                for (int y = enchantmentLevel == 1 ? 1 : -1; y <= 1; y++) {
                    if ((x != 0 || y != 0) && broken < cap) {
                        BlockPos target = origin.func_177967_a(right, x).func_177981_b(y);
                        if (world.func_175667_e(target)) {
                            BlockState candidate = world.func_180495_p(target);
                            // A block counts only if it passes the first check, has no tile
                            // entity, is shovel-mineable and the harvest call returns true; failed
                            // attempts do not use up the cap.
                            if (!candidate.func_196958_f() && world.func_175625_s(target) == null
                                && candidate.func_235714_a_(SHOVEL_MINEABLE)
                                && player.field_71134_c.func_180237_b(target)) {
                                broken++;
                            }
                        }
                    }
                }
            }
        } finally {
            CHAIN.remove();
        }
    }

    /**
     * Rolls a sifting loot table for the broken block and drops each result at the block's centre.
     */
    private static void sift(ServerWorld world, ServerPlayerEntity player, BlockState state,
            BlockPos pos, ItemStack tool, int enchantmentLevel) {
        // A block in none of the three tags yields null, and the roll is wasted even though the
        // chance succeeded.
        String type = SIFTING_GRAVEL.func_230235_a_(state.func_177230_c()) ? "gravel"
            : SIFTING_SAND.func_230235_a_(state.func_177230_c()) ? "sand"
            : SIFTING_DIRT.func_230235_a_(state.func_177230_c()) ? "dirt" : null;
        if (type == null) {
            return;
        }
        ResourceLocation id = new ResourceLocation("enchantmentsreforged", "sifting/" + type);
        LootTable table = world.func_73046_m().func_200249_aQ().func_186521_a(id);
        // The context carries the block centre, the broken state, the tool and the player; the
        // luck-style value is the player's value plus 0.25 per level, capped at 1.0, so level 2
        // adds 0.5 and level 5 adds 1.0.
        LootContext context = new LootContext.Builder(world)
            .func_216015_a(LootParameters.field_237457_g_,
                new Vector3d(pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D))
            .func_216015_a(LootParameters.field_216287_g, state)
            .func_216015_a(LootParameters.field_216289_i, tool)
            .func_216015_a(LootParameters.field_216281_a, player)
            .func_186469_a(player.func_184817_da()
                + Math.min(1.0F, 0.25F * enchantmentLevel))
            .func_216022_a(LootParameterSets.field_216267_h);
        // Empty stacks are skipped, and each reward becomes its own item entity at the block
        // centre.
        for (ItemStack reward : table.func_216113_a(context)) {
            if (!reward.func_190926_b()) {
                world.func_217376_c(new ItemEntity(world, pos.func_177958_n() + 0.5D,
                    pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D, reward));
            }
        }
    }

    @SubscribeEvent
    public static void protectFarmland(BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getEntity() instanceof PlayerEntity)) return;
        PlayerEntity player = (PlayerEntity) event.getEntity();
        // Either of the two held stacks carrying Delicate Touch is enough to cancel the trample.
        if (level(player.func_184614_ca(), Definition.DELICATE_TOUCH) > 0 || level(player.func_184592_cb(), Definition.DELICATE_TOUCH) > 0) event.setCanceled(true);
    }

    /**
     * Adds one bonus item to a single drop that appeared after the crop was broken, using the
     * UUIDs in existing to ignore older items.
     */
    private static void bountifulHarvest(
            ServerWorld world, BlockPos pos, CropsBlock crop, Set<UUID> existing) {
        ItemStack seed = new ItemStack(crop.func_199767_j());
        ItemEntity chosen = null;
        // Prefer a new drop that is not the seed; fall back to the first new drop.
        for (ItemEntity item : world.func_217357_a(
                ItemEntity.class, new AxisAlignedBB(pos).func_186662_g(1.0D))) {
            if (existing.contains(item.func_110124_au()) || item.func_92059_d().func_190926_b()) continue;
            if (chosen == null) chosen = item;
            // When the seed stack is empty, no drop counts as a non-seed, so the first new drop is
            // kept.
            if (!seed.func_190926_b() && item.func_92059_d().func_77973_b() != seed.func_77973_b()) {
                chosen = item;
                break;
            }
        }
        if (chosen == null) return;
        ItemStack stack = chosen.func_92059_d();
        // Grows the stack in place while below its maximum; a full stack instead gets a separate
        // one-item copy at the same spot, so no stack exceeds its limit.
        if (stack.func_190916_E() < stack.func_77976_d()) {
            stack.func_190917_f(1);
        } else {
            ItemStack bonus = stack.func_77946_l();
            bonus.func_190920_e(1);
            ItemEntity extra = new ItemEntity(world, chosen.func_226277_ct_(), chosen.func_226278_cu_(), chosen.func_226281_cx_(), bonus);
            extra.func_174869_p();
            world.func_217376_c(extra);
        }
    }

    /**
     * Replaces each new drop near the broken block with its furnace result, keeping items that
     * have no recipe unchanged.
     */
    private static void autoSmelt(
            ServerWorld world, BlockPos pos, Set<UUID> existing) {
        for (ItemEntity entity : world.func_217357_a(
                ItemEntity.class, new AxisAlignedBB(pos).func_186662_g(1.0D))) {
            if (existing.contains(entity.func_110124_au())) continue;
            ItemStack original = entity.func_92059_d();
            if (original.func_190926_b()) continue;
            // The recipe is matched against a one-item copy, then the result is scaled by the
            // original count.
            ItemStack one = original.func_77946_l();
            one.func_190920_e(1);
            Inventory input = new Inventory(one);
            Optional<FurnaceRecipe> recipe = world.func_199532_z().func_215371_a(
                IRecipeType.field_222150_b, input, world);
            if (!recipe.isPresent()) continue;
            ItemStack output = recipe.get().func_77572_b(input);
            if (output.func_190926_b()) continue;
            // Split the smelted result into full stacks, reusing the original entity for the first one.
            int remaining = output.func_190916_E() * original.func_190916_E();
            int max = output.func_77976_d();
            int first = Math.min(remaining, max);
            ItemStack firstStack = output.func_77946_l();
            firstStack.func_190920_e(first);
            entity.func_92058_a(firstStack);
            remaining -= first;
            while (remaining > 0) {
                int count = Math.min(remaining, max);
                ItemStack extraStack = output.func_77946_l();
                extraStack.func_190920_e(count);
                ItemEntity extra = new ItemEntity(world, entity.func_226277_ct_(), entity.func_226278_cu_(),
                    entity.func_226281_cx_(), extraStack);
                extra.func_174869_p();
                world.func_217376_c(extra);
                remaining -= count;
            }
        }
    }

    /**
     * Runs only in the END phase and at most 128 tasks per tick; anything left waits in QUEUED for
     * later ticks.
     */
    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (int i = 0; i < 128; i++) {
            Runnable task = QUEUED.poll();
            if (task == null) break;
            task.run();
        }
    }

    /**
     * Looks up the registered enchantment for the definition and returns its level on the stack, 0
     * when absent.
     */
    static int level(ItemStack stack, Definition definition) { return EnchantmentHelper.func_77506_a(Forge16Enchantments.ALL.get(definition).get(), stack); }

    private static boolean isOre(BlockState state) {
        return state.func_177230_c().func_203417_a(ORES);
    }

    /**
     * Passes the block's registry namespace and path to Rules.oreFamily; callers compare the
     * returned strings with equals.
     */
    private static String oreFamily(BlockState state) {
        ResourceLocation id = Registry.field_212618_g.func_177774_c(state.func_177230_c());
        return Rules.oreFamily(id.func_110624_b(), id.func_110623_a());
    }

    /**
     * Breadth-first flood fill over the six face neighbours, starting from the origin's neighbours
     * rather than the origin. Only blocks that are actually broken add their neighbours to the
     * queue, and cap counts successful breaks only.
     */
    private static void harvestConnected(ServerPlayerEntity player, ServerWorld world,
            BlockPos origin, int cap, Predicate<BlockState> valid) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        for (Direction direction : Direction.values()) {
            queue.add(origin.func_177972_a(direction));
        }
        int broken = 0;
        CHAIN.set(true);
        try {
            while (!queue.isEmpty() && broken < cap) {
                BlockPos pos = queue.removeFirst();
                // A position may be queued more than once before it is visited; seen.add rejects
                // the repeats and positions in unloaded areas.
                if (!seen.add(pos) || !world.func_175667_e(pos)) {
                    continue;
                }
                BlockState state = world.func_180495_p(pos);
                // Air, tile-entity blocks, blocks the predicate rejects and blocks whose harvest
                // fails are passed over without expanding the search from them.
                if (state.isAir(world, pos) || state.hasTileEntity() || !valid.test(state)
                    || !player.field_71134_c.func_180237_b(pos)) {
                    continue;
                }
                broken++;
                for (Direction direction : Direction.values()) {
                    BlockPos adjacent = pos.func_177972_a(direction);
                    if (!seen.contains(adjacent)) {
                        queue.addLast(adjacent);
                    }
                }
            }
        } finally {
            CHAIN.remove();
        }
    }
}
