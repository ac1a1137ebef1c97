/*
 * Applies enchantment effects on the Forge event bus for block breaks, farmland trampling, server
 * ticks, server stop and knockback, reading each level through level(). breakBlocks reads the
 * levels on the stack in tool and then either acts at once (sifting, and collecting excavation
 * targets) or pushes Runnables onto QUEUED. serverTick drains QUEUED after the break has finished,
 * and each task re-checks the player, chunk and block before acting. harvestConnected and the
 * excavation task set CHAIN, so any break event they raise on the same thread is ignored by
 * breakBlocks. QUEUED is shared static state that is emptied when the server stops.
 */
package com.zallatec.enchantmentsreforged.platform.forge18;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge18MiningEvents {
    /**
     * Block tags under the enchantmentsreforged namespace: ORES limits vein mining, and the three
     * sifting tags pick which sifting loot table sift uses.
     */
    private static final TagKey<Block> ORES = TagKey.m_203882_(Registry.f_122901_,
            new ResourceLocation("enchantmentsreforged", "ores"));
    private static final TagKey<Block> SIFTING_SAND = TagKey.m_203882_(Registry.f_122901_,
            new ResourceLocation("enchantmentsreforged", "sifting/sand"));
    private static final TagKey<Block> SIFTING_GRAVEL = TagKey.m_203882_(Registry.f_122901_,
            new ResourceLocation("enchantmentsreforged", "sifting/gravel"));
    private static final TagKey<Block> SIFTING_DIRT = TagKey.m_203882_(Registry.f_122901_,
            new ResourceLocation("enchantmentsreforged", "sifting/dirt"));
    // Set while chained breaks run so they do not trigger further chains.
    private static final ThreadLocal<Boolean> CHAIN = ThreadLocal.withInitial(() -> false);
    // Deferred work, drained at the end of each server tick.
    private static final ConcurrentLinkedQueue<Runnable> QUEUED = new ConcurrentLinkedQueue<>();

    private Forge18MiningEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlocks(BlockEvent.BreakEvent event) {
        // Returns early for chained breaks, non-server players or non-server levels, so every
        // later step can rely on a ServerPlayer and a ServerLevel.
        if (CHAIN.get() || !(event.getPlayer() instanceof ServerPlayer player) || !(event.getWorld() instanceof ServerLevel level)) return;
        ItemStack tool = player.m_21205_();
        if (tool.m_41619_()) return;
        // The break is recorded whenever the stack in tool is not empty, whatever enchantments it
        // carries.
        Forge18EnduranceState.recordBreak(player, tool);
        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        // Each level comes from level(), which is 0 when config disables that definition, so each
        // "> 0" test below also covers config.
        int vein = level(player, tool, Definition.VEIN_MINER);
        int timber = level(player, tool, Definition.LUMBERJACK);
        int excavate = level(player, tool, Definition.EXCAVATOR);
        int replenish = level(player, tool, Definition.REPLENISH);
        int autostash = level(player, tool, Definition.AUTO_SMELT);
        int harvest = level(player, tool, Definition.BOUNTIFUL_HARVEST);
        int sift = level(player, tool, Definition.SIFTING);
        // Sifting runs at once, not deferred, so its drops spawn during the event itself.
        if (sift > 0 && tool.m_41720_() instanceof ShovelItem && player.m_21187_().nextFloat() < Rules.siftingChance(sift)) {
            sift(level, player, state, pos, tool, sift);
        }
        if (harvest > 0 && state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state)
                && player.m_21187_().nextFloat() < Math.min(0.25, 0.066 * harvest)) {
            // The UUIDs of item entities already within one block of pos are recorded before the
            // break, so the deferred task can tell them apart from entities that appear later.
            Set<UUID> existingDrops = new HashSet<>();
            for (ItemEntity item : level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1))) existingDrops.add(item.m_142081_());
            BlockPos brokenPos = pos.m_7949_();
            QUEUED.add(() -> bountifulHarvest(level, brokenPos, crop, existingDrops));
        }
        // Auto smelt is skipped when the stack in tool has any level of Enchantments.f_44985_; the
        // vein miner branch below applies the same test.
        if (autostash > 0 && EnchantmentHelper.m_44843_(Enchantments.f_44985_, tool) == 0) {
            Set<UUID> existingDrops = new HashSet<>();
            for (ItemEntity item : level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1))) existingDrops.add(item.m_142081_());
            BlockPos brokenPos = pos.m_7949_();
            QUEUED.add(() -> autoSmelt(level, brokenPos, existingDrops));
        }
        if (replenish > 0 && tool.m_41720_() instanceof HoeItem && state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state)) {
            ItemStack seed = crop.m_7397_(level, pos, state);
            // The replant is only queued when the m_36063_ check on the player's inventory passes
            // for the seed stack.
            if (!seed.m_41619_() && player.m_150109_().m_36063_(seed)) {
                BlockPos replanted = pos.m_7949_();
                BlockState replantedState = crop.m_52289_(0);
                QUEUED.add(() -> {
                    // By the time the task runs the player, chunk or block may have changed, so
                    // the task gives up unless all four checks still pass.
                    if (!player.m_6084_() || !isChunkLoaded(level, replanted) || !level.m_46859_(replanted) || !replantedState.m_60710_(level, replanted)) return;
                    int slot = player.m_150109_().m_36030_(seed);
                    // One item is taken from the found slot only when the slot is valid and the
                    // m_7731_ placement with flag 3 returns true.
                    if (slot >= 0 && level.m_7731_(replanted, replantedState, 3)) player.m_150109_().m_8020_(slot).m_41774_(1);
                });
            }
        }
        // Vein miner, lumberjack and excavator form an else-if chain, so a single break triggers
        // at most one of them, and vein miner is checked first.
        if (vein > 0 && EnchantmentHelper.m_44843_(Enchantments.f_44985_, tool) == 0
                && player.m_6144_() && tool.m_41720_() instanceof PickaxeItem && state.m_204336_(ORES)) {
            // The limit is computed now, and the task applies Math.min with blockCap() again,
            // using the cap as read when the task runs.
            int limit = Rules.blockLimit("vein_miner", vein, Forge18ServerConfig.blockCap());
            QUEUED.add(() -> {
                if (player.m_6084_() && isChunkLoaded(level, pos) && level.m_46859_(pos)) {
                    harvestConnected(player, level, pos, Math.min(limit, Forge18ServerConfig.blockCap()),
                            (candidate, candidateState) -> candidateState.m_204336_(ORES) && oreFamily(candidateState).equals(oreFamily(state)));
                }
            });
        } else if (timber > 0 && (!Forge18ServerConfig.lumberjackRequiresSneaking() || player.m_6144_()) && tool.m_41720_() instanceof AxeItem && state.m_204336_(BlockTags.f_13106_)) {
            QUEUED.add(() -> {
                if (player.m_6084_() && isChunkLoaded(level, pos) && level.m_46859_(pos)) {
                    // The limit is eight blocks per level, capped by blockCap(): level 3 allows 24
                    // blocks.
                    harvestConnected(player, level, pos, Math.min(timber * 8, Forge18ServerConfig.blockCap()),
                            (candidate, candidateState) -> candidateState.m_204336_(BlockTags.f_13106_));
                }
            });
        } else if (excavate > 0 && player.m_6144_() && tool.m_41720_() instanceof ShovelItem
                && state.m_204336_(BlockTags.f_144283_) && state.m_60800_(level, pos) >= 0) {
            // excavate picks its targets now and queues the breaking itself.
            excavate(player, level, pos, excavate);
        }
    }

    /**
     * Spawns loot from the sifting loot table that matches the broken block's tag.
     */
    private static void sift(ServerLevel level, ServerPlayer player, BlockState state, BlockPos pos, ItemStack tool, int siftingLevel) {
        // The tags are tested in the order gravel, sand, dirt, so a block with several of these
        // tags uses the first one that matches; a block with none of them gets nothing.
        String source = state.m_204336_(SIFTING_GRAVEL) ? "gravel" : state.m_204336_(SIFTING_SAND) ? "sand" : state.m_204336_(SIFTING_DIRT) ? "dirt" : null;
        if (source == null) return;
        ResourceLocation lootId = new ResourceLocation("enchantmentsreforged", "sifting/" + source);
        LootTable table = level.m_142572_().m_129898_().m_79217_(lootId);
        LootContext context = new LootContext.Builder(level)
                .m_78972_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                .m_78972_(LootContextParams.f_81461_, state)
                .m_78972_(LootContextParams.f_81463_, tool)
                .m_78972_(LootContextParams.f_81455_, player)
                .m_78963_(player.m_36336_() + Math.min(1, 0.25F * siftingLevel))
                .m_78975_(LootContextParamSets.f_81421_);
        for (ItemStack result : table.m_79129_(context)) {
            // Each non-empty result is spawned as an item entity at the centre of the block.
            if (!result.m_41619_()) level.m_7967_(new ItemEntity(level, pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5, result));
        }
    }

    @SubscribeEvent
    public static void farmland(BlockEvent.FarmlandTrampleEvent event) {
        // Trampling is cancelled when the stack from either m_21205_ or m_21206_ carries Delicate
        // Touch.
        if (event.getEntity() instanceof Player player
                && (level(player, player.m_21205_(), Definition.DELICATE_TOUCH) > 0
                || level(player, player.m_21206_(), Definition.DELICATE_TOUCH) > 0)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Work runs only in the END phase, so queued tasks run once per tick, after the tick's
        // other work.
        if (event.phase != TickEvent.Phase.END) return;
        // At most 128 tasks run per tick; any left over wait for later ticks, and the loop returns
        // as soon as the queue is empty.
        for (int i = 0; i < 128; i++) {
            Runnable task = QUEUED.poll();
            if (task == null) return;
            task.run();
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Emptying the queue stops tasks that hold a level or a player from running after the
        // server has stopped.
        QUEUED.clear();
    }

    /**
     * Adds one item to a drop that appeared after the break, leaving out the entities recorded in
     * existingDrops.
     */
    private static void bountifulHarvest(ServerLevel level, BlockPos pos, CropBlock crop, Set<UUID> existingDrops) {
        ItemStack expected = new ItemStack(crop.m_5456_());
        ItemEntity candidate = null;
        for (ItemEntity item : level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1))) {
            if (existingDrops.contains(item.m_142081_()) || item.m_32055_().m_41619_()) continue;
            if (candidate == null) candidate = item;
            // Prefer a drop that is not the crop's seed item.
            if (!expected.m_41619_() && item.m_32055_().m_41720_() != expected.m_41720_()) {
                candidate = item;
                break;
            }
        }
        if (candidate == null) return;
        ItemStack stack = candidate.m_32055_();
        // Below the stack's m_41741_ limit the count grows in place; at the limit a separate
        // one-item entity is spawned at the same position.
        if (stack.m_41613_() < stack.m_41741_()) {
            stack.m_41769_(1);
        } else {
            ItemStack bonus = stack.m_41777_();
            bonus.m_41764_(1);
            ItemEntity drop = new ItemEntity(level, candidate.m_20185_(), candidate.m_20186_(), candidate.m_20189_(), bonus);
            drop.m_32060_();
            level.m_7967_(drop);
        }
    }

    /**
     * Replaces each new drop near pos with the output of its smelting recipe.
     */
    private static void autoSmelt(ServerLevel level, BlockPos pos, Set<UUID> existingDrops) {
        for (ItemEntity drop : level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1))) {
            if (existingDrops.contains(drop.m_142081_())) continue;
            ItemStack original = drop.m_32055_();
            if (original.m_41619_()) continue;
            // The recipe is looked up with a single item, and the output is then scaled by the
            // original count.
            ItemStack one = original.m_41777_();
            one.m_41764_(1);
            SimpleContainer container = new SimpleContainer(one);
            Optional<SmeltingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44108_, container, level);
            if (recipe.isEmpty()) continue;
            ItemStack result = recipe.get().m_5874_(container);
            if (result.m_41619_()) continue;
            // For example, an output of 2 per item with an original count of 40 gives 80: 64 go on
            // the existing entity when maxSize is 64, and one extra entity carries 16.
            int total = result.m_41613_() * original.m_41613_();
            int maxSize = result.m_41741_();
            int first = Math.min(total, maxSize);
            ItemStack firstStack = result.m_41777_();
            firstStack.m_41764_(first);
            drop.m_32045_(firstStack);
            total -= first;
            while (total > 0) {
                int count = Math.min(total, maxSize);
                ItemStack stack = result.m_41777_();
                stack.m_41764_(count);
                ItemEntity extra = new ItemEntity(level, drop.m_20185_(), drop.m_20186_(), drop.m_20189_(), stack);
                extra.m_32060_();
                level.m_7967_(extra);
                total -= count;
            }
        }
    }

    private static int level(Player player, ItemStack stack, Definition definition) {
        // When the definition is disabled, 0 is returned without looking up the enchantment.
        return !Forge18ServerConfig.enabled(definition)
                ? 0
                : EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(definition).get(), stack);
    }

    private static String oreFamily(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // The family comes from Rules.oreFamily, given the two parts of the block's registry key
        // as returned by m_135827_ and m_135815_.
        return Rules.oreFamily(id.m_135827_(), id.m_135815_());
    }

    private static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
        // An arithmetic shift by 4 turns block coordinates into chunk coordinates and rounds
        // toward negative infinity: x = 35 gives 2, and x = -1 gives -1.
        return level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * Walks breadth-first from the six neighbours of origin (origin itself is left out) and counts
     * positions for which player.f_8941_.m_9280_ returns true, stopping once count reaches limit.
     */
    private static void harvestConnected(ServerPlayer player, ServerLevel level, BlockPos origin, int limit, BiPredicate<BlockPos, BlockState> matches) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        for (Direction direction : Direction.values()) queue.add(origin.m_142300_(direction));
        int count = 0;
        // CHAIN stays set while the walk runs, and the finally block removes it, so the
        // ThreadLocal goes back to its initial false even when an exception is thrown.
        CHAIN.set(true);
        try {
            while (!queue.isEmpty() && count < limit) {
                BlockPos pos = queue.removeFirst();
                // seen.add makes sure each position is looked at once, even if it was queued twice
                // from different neighbours.
                if (!seen.add(pos) || !isChunkLoaded(level, pos)) continue;
                BlockState candidate = level.m_8055_(pos);
                // A position that is skipped adds no neighbours, so the walk spreads only through
                // positions that passed every test.
                if (candidate.m_60795_() || candidate.m_155947_() || !matches.test(pos, candidate) || !player.f_8941_.m_9280_(pos)) continue;
                count++;
                // The contains check only cuts down queue growth; seen.add above is what actually
                // stops repeats.
                for (Direction direction : Direction.values()) if (!seen.contains(pos.m_142300_(direction))) queue.addLast(pos.m_142300_(direction));
            }
        } finally {
            CHAIN.remove();
        }
    }

    /**
     * Collects the positions to break now, from Rules.excavatorOffsets, and queues a task that
     * breaks them later.
     */
    private static void excavate(ServerPlayer player, ServerLevel level, BlockPos origin, int lvl) {
        Direction facing = player.m_6350_();
        Direction side = facing.m_122427_();
        ArrayDeque<BlockPos> targets = new ArrayDeque<>();
        int cap = Rules.blockLimit("excavator", lvl, Forge18ServerConfig.blockCap());
        for (Rules.Offset offset : Rules.excavatorOffsets(lvl)) {
            // Collection stops once targets holds cap positions, even if more offsets remain.
            if (targets.size() >= cap) break;
            // Offset x steps along side, y is passed to m_6630_, and z steps along facing, so the
            // pattern follows the player's facing.
            BlockPos pos = origin.m_5484_(side, offset.x()).m_6630_(offset.y()).m_5484_(facing, offset.z());
            if (!isChunkLoaded(level, pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_204336_(BlockTags.f_144283_) && !state.m_155947_() && state.m_60800_(level, pos) >= 0) {
                targets.add(pos);
            }
        }
        QUEUED.add(() -> {
            int count = 0;
            CHAIN.set(true);
            try {
                // The task re-checks each target, because blocks may have changed since they were
                // collected, and counts only the positions whose m_9280_ call returns true.
                while (!targets.isEmpty() && count < Math.min(cap, Forge18ServerConfig.blockCap())) {
                    BlockPos pos = targets.removeFirst();
                    if (isChunkLoaded(level, pos)) {
                        BlockState state = level.m_8055_(pos);
                        if (!state.m_60795_() && !state.m_155947_() && state.m_204336_(BlockTags.f_144283_) && !(state.m_60800_(level, pos) < 0)
                                && player.f_8941_.m_9280_(pos)) {
                            count++;
                        }
                    }
                }
            } finally {
                CHAIN.remove();
            }
        });
    }

    @SubscribeEvent
    public static void steadfast(LivingKnockBackEvent event) {
        if (!(event.getEntityLiving() instanceof Player player)) return;
        int mitigation = 0;
        // The highest Steadfast level across the four armour slots is used; levels from different
        // slots are not added together.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            mitigation = Math.max(mitigation, level(player, player.m_6844_(slot), Definition.STEADFAST));
        }
        // The knockback strength is multiplied by one minus the Rules.reduction result, which is
        // given the level, 0.1 times the configured strength and 0.35.
        if (mitigation > 0) event.setStrength((float) (event.getStrength() * (1 - Rules.reduction(mitigation, 0.1 * Forge18ServerConfig.strength(), 0.35))));
    }
}
