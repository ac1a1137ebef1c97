/*
 * Server-side break and farmland-trample handlers that apply the mod's mining and farming
 * enchantments using the levels on the player's m_21205_ stack. breakBlocks runs sifting and
 * excavator block selection at once. Bountiful harvest, auto-smelt, replanting, vein and lumber
 * work, and the excavator breaking step, are deferred as Runnables in QUEUED, which serverTick
 * drains at the end of each tick. While the chained loops call player.f_8941_.m_9280_ for each
 * position, CHAIN is true, so any break event that reaches breakBlocks on that thread returns at
 * once. The queue is cleared when the server stops.
 */
package com.zallatec.enchantmentsreforged.platform.forge;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = EnchantmentsReforgedForge.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForgeMiningEvents {
    /**
     * Tags under this mod's namespace: ORES gates vein mining and the ore match, and the three
     * sifting tags select which sifting loot table is rolled.
     */
    private static final TagKey<Block> ORES = TagKey.m_203882_(
            Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath(EnchantmentsReforgedForge.MOD_ID, "ores"));
    private static final TagKey<Block> SIFTING_SAND = TagKey.m_203882_(
            Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath(EnchantmentsReforgedForge.MOD_ID, "sifting/sand"));
    private static final TagKey<Block> SIFTING_GRAVEL = TagKey.m_203882_(
            Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath(EnchantmentsReforgedForge.MOD_ID, "sifting/gravel"));
    private static final TagKey<Block> SIFTING_DIRT = TagKey.m_203882_(
            Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath(EnchantmentsReforgedForge.MOD_ID, "sifting/dirt"));
    /**
     * True only while harvestConnected or an excavator task runs; remove() resets it to the
     * initial false even when the loop throws.
     */
    private static final ThreadLocal<Boolean> CHAIN = ThreadLocal.withInitial(() -> false);
    /**
     * Concurrent queue: the break handler adds tasks and serverTick polls them.
     */
    private static final ConcurrentLinkedQueue<Runnable> QUEUED = new ConcurrentLinkedQueue<>();

    private ForgeMiningEvents() {
    }

    /**
     * LOWEST priority places this handler after the other listeners of the break event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlocks(BlockEvent.BreakEvent event) {
        // Chained breaks and any player or level that is not the server type are ignored.
        if (CHAIN.get() || event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ItemStack tool = player.m_21205_();
        if (tool.m_41619_()) {
            return;
        }

        // The endurance streak is updated for every break with a non-empty held stack, before and
        // regardless of the other effects.
        ForgeEnduranceState.recordBreak(player, tool);
        BlockPos origin = event.getPos();
        BlockState originState = event.getState();
        // Each level is 0 when the config disables that definition, so the checks below only need
        // to test > 0.
        int vein = level(player, tool, Definition.VEIN_MINER);
        int lumber = level(player, tool, Definition.LUMBERJACK);
        int excavator = level(player, tool, Definition.EXCAVATOR);
        int replenish = level(player, tool, Definition.REPLENISH);
        int autoSmelt = level(player, tool, Definition.AUTO_SMELT);
        int bountiful = level(player, tool, Definition.BOUNTIFUL_HARVEST);
        int sifting = level(player, tool, Definition.SIFTING);

        // Sifting is checked independently of the chained area effects below.
        if (sifting > 0 && tool.m_204117_(ItemTags.f_271138_)
                && player.m_217043_().m_188501_() < Rules.siftingChance(sifting)) {
            // Sifting only adds loot; it does not cancel the block's normal drops.
            sift(level, player, originState, origin, tool, sifting);
        }

        // The chance is 0.066 per level, capped at 0.25: level 2 gives 0.132, and level 4 would
        // give 0.264, so it is capped to 0.25.
        if (bountiful > 0 && originState.m_60734_() instanceof CropBlock crop && crop.m_52307_(originState)
                && player.m_217043_().m_188501_() < Math.min(0.25D, 0.066D * bountiful)) {
            // Records the item entities already near the block so the deferred task can skip them
            // and work only on entities that appear after this event.
            Set<UUID> existing = new HashSet<>()
;
            for (var item : level.m_45976_(ItemEntity.class, new AABB(origin).m_82400_(1))) {
                existing.add(item.m_20148_());
            }
            BlockPos harvested = origin.m_7949_();
            QUEUED.add(() -> bountifulHarvest(level, harvested, crop, existing));
        }

        // Skipped when the tool has any level of Enchantments.f_44985_; vein mining below uses the
        // same exclusion.
        if (autoSmelt > 0 && EnchantmentHelper.m_44843_(Enchantments.f_44985_, tool) == 0) {
            Set<UUID> existing = new HashSet<>()
;
            for (ItemEntity item : level.m_45976_(ItemEntity.class, new AABB(origin).m_82400_(1))) {
                existing.add(item.m_20148_());
            }
            BlockPos broken = origin.m_7949_();
            QUEUED.add(() -> autoSmelt(level, broken, existing));
        }

        if (replenish > 0 && tool.m_204117_(ItemTags.f_271298_)
                && originState.m_60734_() instanceof CropBlock replenishCrop && replenishCrop.m_52307_(originState)) {
            ItemStack seed = replenishCrop.m_7397_(level, origin, originState);
            // A replant is queued only when the crop's seed stack is non-empty and passes the
            // inventory's m_36063_ check.
            if (!seed.m_41619_() && player.m_150109_().m_36063_(seed)) {
                BlockPos planted = origin.m_7949_();
                BlockState replant = replenishCrop.m_52289_(0);
                QUEUED.add(() -> {
                    // The task checks the player, the chunk and the target again, because the
                    // world can change before the tick runs; one item is taken from the found slot
                    // only if placing the block returns true.
                    if (player.m_6084_() && isChunkLoaded(level, planted) && level.m_46859_(planted)
                            && replant.m_60710_(level, planted)) {
                        int slot = player.m_150109_().m_36030_(seed);
                        if (slot >= 0 && level.m_7731_(planted, replant, 3)) {
                            player.m_150109_().m_8020_(slot).m_41774_(1);
                        }
                    }
                });
            }
        }

        // The else-if chain means at most one of vein miner, lumberjack or excavator runs for each
        // break, and they are tried in that order.
        if (vein > 0 && EnchantmentHelper.m_44843_(Enchantments.f_44985_, tool) == 0 && player.m_6144_()
                && tool.m_204117_(ItemTags.f_271360_) && originState.m_204336_(ORES)) {
            // The cap is worked out now and capped again by the current blockCap inside the task,
            // so lowering the config before the task runs still limits it.
            int cap = Rules.blockLimit("vein_miner", vein, ForgeServerConfig.blockCap());
            QUEUED.add(() -> {
                if (player.m_6084_() && isChunkLoaded(level, origin) && level.m_46859_(origin)) {
                    harvestConnected(player, level, origin, Math.min(cap, ForgeServerConfig.blockCap()),
                            (pos, state) -> state.m_204336_(ORES) && oreFamily(state).equals(oreFamily(originState)));
                }
            });
        } else if (lumber > 0 && (!ForgeServerConfig.lumberjackRequiresSneaking() || player.m_6144_())
                && tool.m_204117_(ItemTags.f_271207_) && originState.m_204336_(BlockTags.f_13106_)) {
            QUEUED.add(() -> {
                if (player.m_6084_() && isChunkLoaded(level, origin) && level.m_46859_(origin)) {
                    // Lumberjack allows 8 blocks per level: level 3 gives 24 unless blockCap is
                    // lower.
                    harvestConnected(player, level, origin, Math.min(lumber * 8, ForgeServerConfig.blockCap()),
                            (pos, state) -> state.m_204336_(BlockTags.f_13106_));
                }
            });
        } else if (excavator > 0 && player.m_6144_() && tool.m_204117_(ItemTags.f_271138_)
                && originState.m_204336_(BlockTags.f_144283_) && originState.m_60800_(level, origin) >= 0.0F) {
            // Excavator targets are chosen immediately, and the breaking is queued inside
            // excavate.
            excavate(player, level, origin, excavator);
        }
    }

    /**
     * Rolls the sand/gravel/dirt sifting loot table at the broken block.
     *
     * <p>The broken block's position is used as the loot origin, and the luck is the player's
     * luck plus a bonus that grows with the enchantment level.
     */
    private static void sift(ServerLevel level, ServerPlayer player, BlockState state, BlockPos pos,
            ItemStack tool, int enchantmentLevel) {
        // Gravel is tested before sand, and sand before dirt, so a block in several tags uses the
        // first match; a block in none rolls nothing.
        String type = state.m_204336_(SIFTING_GRAVEL) ? "gravel"
                : state.m_204336_(SIFTING_SAND) ? "sand"
                : state.m_204336_(SIFTING_DIRT) ? "dirt" : null;
        if (type == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                EnchantmentsReforgedForge.MOD_ID, "sifting/" + type);
        LootTable table = level.m_7654_().m_278653_().m_278676_(id);
        LootParams params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                .m_287286_(LootContextParams.f_81461_, state)
                .m_287286_(LootContextParams.f_81463_, tool)
                .m_287286_(LootContextParams.f_81455_, player)
                .m_287239_(player.m_36336_() + Math.min(1.0F, 0.25F * enchantmentLevel))
                .m_287235_(LootContextParamSets.f_81421_);
        for (ItemStack reward : table.m_287195_(params)) {
            if (!reward.m_41619_()) {
                // Each non-empty reward spawns at the block centre, offset by 0.5 on every axis.
                level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D,
                        pos.m_123343_() + 0.5D, reward));
            }
        }
    }

    @SubscribeEvent
    public static void farmland(BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Either the m_21205_ or the m_21206_ stack carrying the definition is enough to cancel
        // the trample.
        if (level(player, player.m_21205_(), Definition.DELICATE_TOUCH) > 0
                || level(player, player.m_21206_(), Definition.DELICATE_TOUCH) > 0) {
            event.setCanceled(true);
        }
    }

    /**
     * Picks one new, non-empty drop near the crop, preferring the first whose item differs from
     * the crop's m_5456_ item. It then adds one item to that drop, or spawns a one-item copy
     * beside it when m_41613_ has already reached m_41741_.
     */
    private static void bountifulHarvest(ServerLevel level, BlockPos pos, CropBlock crop, Set<UUID> existing) {
        ItemStack seed = new ItemStack(crop.m_5456_());
        ItemEntity chosen = null;
        for (ItemEntity item : level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1))) {
            if (existing.contains(item.m_20148_()) || item.m_32055_().m_41619_()) {
                continue;
            }
            if (chosen == null) {
                chosen = item;
            }
            if (!seed.m_41619_() && item.m_32055_().m_41720_() != seed.m_41720_()) {
                chosen = item;
                break;
            }
        }
        if (chosen == null) {
            return;
        }
        ItemStack stack = chosen.m_32055_();
        if (stack.m_41613_() < stack.m_41741_()) {
            stack.m_41769_(1);
        } else {
            ItemStack bonus = stack.m_255036_(1);
            ItemEntity extra = new ItemEntity(level, chosen.m_20185_(), chosen.m_20186_(), chosen.m_20189_(), bonus);
            extra.m_32060_();
            level.m_7967_(extra);
        }
    }

    /**
     * Replaces each new drop that has a smelting recipe with the recipe's output, multiplied by
     * the drop's size and split into pieces no larger than max. Example: 100 items with a max of
     * 64 leaves 64 on the original entity and spawns one extra entity with 36.
     */
    private static void autoSmelt(ServerLevel level, BlockPos pos, Set<UUID> existing) {
        for (ItemEntity entity : level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1))) {
            if (existing.contains(entity.m_20148_())) {
                continue;
            }
            ItemStack original = entity.m_32055_();
            if (original.m_41619_()) {
                continue;
            }
            // The recipe is looked up with a one-item copy, so its output is per item and the
            // count is multiplied afterwards.
            SimpleContainer input = new SimpleContainer(original.m_255036_(1));
            Optional<SmeltingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44108_, input, level);
            if (recipe.isEmpty()) {
                continue;
            }
            ItemStack output = recipe.get().m_5874_(input, level.m_9598_());
            if (output.m_41619_()) {
                continue;
            }
            int remaining = output.m_41613_() * original.m_41613_();
            int max = output.m_41741_();
            int first = Math.min(remaining, max);
            entity.m_32045_(output.m_255036_(first));
            remaining -= first;
            while (remaining > 0) {
                int count = Math.min(remaining, max);
                ItemEntity extra = new ItemEntity(level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        output.m_255036_(count));
                extra.m_32060_();
                level.m_7967_(extra);
                remaining -= count;
            }
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Only the END phase drains the queue, so the queue is drained once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // At most 128 tasks run per tick; the rest wait for later ticks, and an empty poll stops
        // early.
        for (int i = 0; i < 128; i++) {
            Runnable task = QUEUED.poll();
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Cleared on stop so tasks that captured a level or player do not run on a later server.
        QUEUED.clear();
    }

    private static int level(Player player, ItemStack stack, Definition definition) {
        if (!ForgeServerConfig.enabled(definition)) {
            return 0;
        }
        return EnchantmentHelper.m_44843_(ForgeEnchantments.ALL.get(definition).get(), stack);
    }

    /**
     * Looks up the block's registry id and passes its namespace and path to Rules.oreFamily, which
     * builds the string used to compare ores.
     */
    private static String oreFamily(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return Rules.oreFamily(id.m_135827_(), id.m_135815_());
    }

    private static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
        // Shifting right by 4 gives chunk coordinates: block x -1 maps to chunk -1, and x 17 maps
        // to chunk 1.
        return level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * Breadth-first search that starts from the origin's six neighbours. The origin itself is
     * never touched here, because the original event is already breaking it.
     */
    private static void harvestConnected(ServerPlayer player, ServerLevel level, BlockPos origin, int cap,
            BiPredicate<BlockPos, BlockState> valid) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        for (Direction direction : Direction.values()) {
            queue.add(origin.m_121945_(direction));
        }
        int broken = 0;
        CHAIN.set(true);
        try {
            while (!queue.isEmpty() && broken < cap) {
                BlockPos pos = queue.removeFirst();
                // seen also removes the duplicate queue entries that the neighbour check can still
                // let through.
                if (!seen.add(pos) || !isChunkLoaded(level, pos)) {
                    continue;
                }
                BlockState state = level.m_8055_(pos);
                if (state.m_60795_() || state.m_155947_() || !valid.test(pos, state)
                        || !player.f_8941_.m_9280_(pos)) {
                    continue;
                }
                // broken counts only successful m_9280_ calls, and neighbours are queued only from
                // those positions, so the spread follows blocks that were actually broken.
                broken++;
                for (Direction direction : Direction.values()) {
                    if (!seen.contains(pos.m_121945_(direction))) {
                        queue.addLast(pos.m_121945_(direction));
                    }
                }
            }
        } finally {
            CHAIN.remove();
        }
    }

    private static void excavate(ServerPlayer player, ServerLevel level, BlockPos origin, int enchantmentLevel) {
        // Offsets are relative to the player's facing: x moves along right (from m_122427_), y
        // moves through m_6630_, and z moves along facing.
        Direction facing = player.m_6350_();
        Direction right = facing.m_122427_();
        ArrayDeque<BlockPos> selected = new ArrayDeque<>();
        int cap = Rules.blockLimit("excavator", enchantmentLevel, ForgeServerConfig.blockCap());
        int queued = 0;
        for (Rules.Offset offset : Rules.excavatorOffsets(enchantmentLevel)) {
            // Selection stops once cap positions are chosen, even if Rules.excavatorOffsets
            // returns more.
            if (queued >= cap) {
                break;
            }
            BlockPos target = origin.m_5484_(right, offset.x()).m_6630_(offset.y()).m_5484_(facing, offset.z());
            if (isChunkLoaded(level, target)) {
                BlockState state = level.m_8055_(target);
                if (state.m_204336_(BlockTags.f_144283_) && !state.m_155947_() && state.m_60800_(level, target) >= 0.0F) {
                    selected.add(target);
                    queued++;
                }
            }
        }
        // The deferred step checks every position again and uses the current blockCap, because the
        // world and the config can change before the tick runs.
        QUEUED.add(() -> {
            int broken = 0;
            CHAIN.set(true);
            try {
                while (!selected.isEmpty() && broken < Math.min(cap, ForgeServerConfig.blockCap())) {
                    BlockPos pos = selected.removeFirst();
                    if (!isChunkLoaded(level, pos)) {
                        continue;
                    }
                    BlockState targetState = level.m_8055_(pos);
                    if (targetState.m_60795_() || targetState.m_155947_()
                            || !targetState.m_204336_(BlockTags.f_144283_) || targetState.m_60800_(level, pos) < 0.0F) {
                        continue;
                    }
                    if (player.f_8941_.m_9280_(pos)) {
                        broken++;
                    }
                }
            } finally {
                CHAIN.remove();
            }
        });
    }
}
