/*
 * Applies tool enchantments when a server player breaks a block, through three Fabric hooks
 * registered together. The before-break hook records which item entities already lie around the
 * block. The after-break hook uses that record to tell new drops apart, runs sifting at once, and
 * queues auto-smelt, bountiful harvest, replanting and the chain breaks (vein miner, lumberjack,
 * excavator) as tasks. The end-of-tick hook runs those tasks. Chain tasks set a per-thread flag
 * while they break blocks, so an afterBreak reached from those breaks stops before it can start
 * another chain.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.class_1277;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_173;
import net.minecraft.class_1743;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_1821;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3861;
import net.minecraft.class_3956;
import net.minecraft.class_47;
import net.minecraft.class_52;

/** Mine-and-drop enchantments (sift, vein miner, lumberjack, replenish, excavator, bountiful harvest) and auto-smelt. */
public final class Fabric16MiningEvents {
    /**
     * True only while a queued chain task is breaking blocks; afterBreak checks it before the
     * chain enchantments. It is cleared with remove() in a finally block, so an exception cannot
     * leave it set.
     */
    private static final ThreadLocal<Boolean> CHAIN = ThreadLocal.withInitial(() -> false);
    /**
     * Ids of item entities found near the block by the before-break hook, handed to the
     * after-break hook on the same thread; afterBreak removes it once the tasks have captured it,
     * and it stays null when the world is not a class_3218.
     */
    private static final ThreadLocal<Set<UUID>> DROPS_BEFORE_BREAK = new ThreadLocal<>();
    /**
     * Deferred work, run in insertion order by the end-of-tick hook; a concurrent queue needs no
     * lock for adding and polling.
     */
    private static final ConcurrentLinkedQueue<Runnable> QUEUED = new ConcurrentLinkedQueue<>();

    private Fabric16MiningEvents() {}

    public static void register() {
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (world instanceof class_3218 level) {
                Set<UUID> existing = new HashSet<>();
                // The block's cube grown by 1.0 on every side, the same box autoSmelt and
                // bountifulHarvest scan later, so any entity found there that is missing from this
                // set is treated as a new drop.
                for (class_1542 item : level.method_8390(class_1542.class, new class_238(pos).method_1014(1.0), entity -> true)) {
                    existing.add(item.method_5667());
                }
                DROPS_BEFORE_BREAK.set(existing);
            }
            return true;
        });
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> afterBreak(world, player, pos, state));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // At most 128 tasks run per tick and the rest wait: 300 queued tasks take three ticks
            // (128, 128, 44).
            for (int i = 0; i < 128; i++) {
                Runnable task = QUEUED.poll();
                if (task == null) {
                    break;
                }
                task.run();
            }
        });
    }

    /**
     * Order matters here: the snapshot is read for auto-smelt and bountiful harvest before it is
     * removed, sifting runs even for blocks broken by a chain, and everything after the CHAIN
     * check is skipped for those blocks.
     */
    private static void afterBreak(class_1937 world, class_1657 player, class_2338 origin, class_2680 originState) {
        if (!(player instanceof class_3222 serverPlayer) || !(world instanceof class_3218 level)) {
            return;
        }
        class_1799 tool = serverPlayer.method_6047();
        int autoSmelt = level(serverPlayer, tool, Definition.AUTO_SMELT);
        boolean silkTouch = class_1890.method_8225(class_1893.field_9099, tool) > 0;
        // Auto-smelt is skipped whenever the tool also carries the enchantment read into
        // silkTouch.
        if (autoSmelt > 0 && !silkTouch) {
            // A null snapshot means BEFORE took no snapshot, and autoSmelt then does nothing. The
            // drops spawn after this event, so the scan waits for the end of the tick.
            Set<UUID> existing = DROPS_BEFORE_BREAK.get();
            class_2338 smelted = origin.method_10062();
            QUEUED.add(() -> autoSmelt(level, smelted, existing));
        }
        int bountiful = level(serverPlayer, tool, Definition.BOUNTIFUL_HARVEST);
        // Chance is min(0.25, 0.066 × level): 6.6% at level 1, 19.8% at level 3, and level 4 would
        // give 26.4% but is capped at 25%.
        if (bountiful > 0 && originState.method_26204() instanceof class_2302 crop && crop.method_9825(originState)
                && level.field_9229.nextFloat() < Math.min(0.25, 0.066 * bountiful)) {
            Set<UUID> existing = DROPS_BEFORE_BREAK.get();
            // Unlike auto-smelt, a missing snapshot means no task is queued at all.
            if (existing != null) {
                class_2338 harvested = origin.method_10062();
                QUEUED.add(() -> bountifulHarvest(level, harvested, crop, existing));
            }
        }
        // Cleared here so a later break on this thread cannot read a stale snapshot.
        DROPS_BEFORE_BREAK.remove();
        // Runs before the CHAIN check, so blocks broken by a chain task can sift too; the odds
        // come from Rules.siftingChance.
        int sifting = level(serverPlayer, tool, Definition.SIFTING);
        if (sifting > 0 && tool.method_7909() instanceof class_1821 &&
                level.field_9229.nextFloat() < Rules.siftingChance(sifting)) {
            sift(level, serverPlayer, originState, origin, tool, sifting);
        }

        if (CHAIN.get() || tool.method_7960()) {
            return;
        }
        int vein = level(serverPlayer, tool, Definition.VEIN_MINER);
        int lumber = level(serverPlayer, tool, Definition.LUMBERJACK);
        int replenish = level(serverPlayer, tool, Definition.REPLENISH);
        int excavator = level(serverPlayer, tool, Definition.EXCAVATOR);
        // The seed must be in the inventory when the block breaks; its slot is looked up again
        // when the task runs.
        if (replenish > 0 && tool.method_7909() instanceof class_1794 && originState.method_26204() instanceof class_2302 crop
                && crop.method_9825(originState)) {
            class_1799 seed = new class_1799(crop.method_8389());
            if (!seed.method_7960() && serverPlayer.field_7514.method_7379(seed)) {
                class_2680 replant = crop.method_9828(0);
                class_2338 planted = origin.method_10062();
                // At tick end the player must be alive, the position loaded and empty, and the
                // crop.method_9828(0) state placeable there; one seed is taken from the slot found
                // then, and only if placement succeeded.
                QUEUED.add(() -> {
                    if (serverPlayer.method_5805() && level.method_22340(planted) && level.method_8320(planted).method_26215() &&
                            replant.method_26184(level, planted)) {
                        int slot = serverPlayer.field_7514.method_7395(seed);
                        if (slot >= 0 && level.method_8652(planted, replant, 3)) {
                            serverPlayer.field_7514.method_5438(slot).method_7934(1);
                        }
                    }
                });
            }
        }
        // At most one chain starts per break, tried in the order vein miner, lumberjack,
        // excavator. Vein miner needs an ore origin and no enchantment read into silkTouch, and it
        // follows only ores whose Rules.oreFamily result matches the origin's.
        if (vein > 0 && serverPlayer.method_5715() && class_1890.method_8225(class_1893.field_9099, tool) == 0 && isOre(originState)) {
            int cap = Rules.blockLimit("vein_miner", vein, 64);
            enqueueConnected(serverPlayer, level, origin, cap, state -> isOre(state) && oreFamily(state).equals(oreFamily(originState)));
        } else if (lumber > 0 && serverPlayer.method_5715() && tool.method_7909() instanceof class_1743 &&
                originState.method_26164(class_3481.field_15475)) {
            // Cap is min(8 × level, 64): 24 blocks at level 3, 64 from level 8.
            enqueueConnected(serverPlayer, level, origin, Math.min(lumber * 8, 64), state -> state.method_26164(class_3481.field_15475));
        } else if (excavator > 0 && serverPlayer.method_5715() && tool.method_7909() instanceof class_1821 &&
                isShovelMineable(originState) && originState.method_26214(level, origin) >= 0.0F) {
            // excavate checks at tick end that the origin position is empty before breaking
            // anything around it.
            QUEUED.add(() -> excavate(serverPlayer, level, origin, excavator));
        }
    }

    /**
     * Level 1 tries only the cell at x 0, y 1 with a cap of 1; higher levels try the eight cells
     * of the 3×3 grid around the origin, with x along the direction in right and y from -1 to 1,
     * capped at 8. A target must be loaded, not empty, have no block entity, sit in the
     * shovel_mineable tag and have a non-negative method_26214 value, and only a true result from
     * the player's break call counts.
     */
    private static void excavate(class_3222 player, class_3218 level, class_2338 origin, int enchantmentLevel) {
        if (!player.method_5805() || !level.method_22340(origin) || !level.method_8320(origin).method_26215()) {
            return;
        }
        class_2350 right = player.method_5735().method_10170();
        int cap = enchantmentLevel == 1 ? 1 : 8;
        int broken = 0;
        CHAIN.set(true);
        try {
            for (int x = enchantmentLevel == 1 ? 0 : -1; x <= (enchantmentLevel == 1 ? 0 : 1); x++) {
                for (int y = enchantmentLevel == 1 ? 1 : -1; y <= 1; y++) {
                    if (x == 0 && y == 0) {
                        continue;
                    }
                    if (broken >= cap) {
                        // Returning from inside try still runs the finally that clears CHAIN.
                        return;
                    }
                    class_2338 target = origin.method_10079(right, x).method_10086(y);
                    if (!level.method_22340(target)) {
                        continue;
                    }
                    class_2680 candidate = level.method_8320(target);
                    if (!candidate.method_26215() && level.method_8321(target) == null && isShovelMineable(candidate) &&
                            candidate.method_26214(level, target) >= 0.0F && player.field_13974.method_14266(target)) {
                        broken++;
                    }
                }
            }
        } finally {
            CHAIN.remove();
        }
    }

    private static boolean isShovelMineable(class_2680 state) {
        return class_3481.method_15073().method_30213(new class_2960("enchantmentsreforged", "shovel_mineable")).method_15141(state.method_26204());
    }

    private static void sift(class_3218 level, class_3222 player, class_2680 state, class_2338 pos, class_1799 tool, int enchantmentLevel) {
        // Tags are checked in the order gravel, sand, dirt, and the first match picks the loot
        // table; a block in none of them gets no extra drops.
        String type = class_3481.method_15073().method_30213(new class_2960("enchantmentsreforged", "sifting/gravel")).method_15141(state.method_26204())
                ? "gravel" : class_3481.method_15073().method_30213(new class_2960("enchantmentsreforged", "sifting/sand")).method_15141(state.method_26204())
                ? "sand" : class_3481.method_15073().method_30213(new class_2960("enchantmentsreforged", "sifting/dirt")).method_15141(state.method_26204())
                ? "dirt" : null;
        if (type == null) {
            return;
        }
        class_2960 id = new class_2960("enchantmentsreforged", "sifting/" + type);
        // Rolls enchantmentsreforged:sifting/<type> with the block centre, state, tool and player,
        // raising the player's luck by min(1, 0.25 × level): +0.25 at level 1, +1.0 from level 4.
        // Each non-empty result becomes its own item entity at the centre.
        class_52 table = level.method_8503().method_3857().method_367(id);
        class_47 context = new class_47.class_48(level)
                .method_312(class_181.field_24424, new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5))
                .method_312(class_181.field_1224, state)
                .method_312(class_181.field_1229, tool)
                .method_312(class_181.field_1226, player)
                .method_303(player.method_7292() + Math.min(1.0F, 0.25F * enchantmentLevel))
                .method_309(class_173.field_1172);
        table.method_320(context, stack -> {
            if (!stack.method_7960()) {
                level.method_8649(new class_1542(level, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, stack));
            }
        });
    }

    /** Adds one item to a new drop near the crop, preferring a non-seed drop; spawns a separate item when that stack is full. */
    private static void bountifulHarvest(class_3218 level, class_2338 pos, class_2302 crop, Set<UUID> existing) {
        class_1799 seed = new class_1799(crop.method_8389());
        // Drops in the snapshot are skipped; with an empty seed stack, the first new drop is kept.
        class_1542 chosen = null;
        for (class_1542 item : level.method_8390(class_1542.class, new class_238(pos).method_1014(1.0), entity -> true)) {
            if (existing.contains(item.method_5667()) || item.method_6983().method_7960()) {
                continue;
            }
            if (chosen == null) {
                chosen = item;
            }
            if (!seed.method_7960() && item.method_6983().method_7909() != seed.method_7909()) {
                chosen = item;
                break;
            }
        }
        if (chosen == null) {
            return;
        }
        class_1799 stack = chosen.method_6983();
        // Below the stack limit one item is added in place; a full stack, such as 64 of 64, gets a
        // separate one-item entity at the same spot.
        if (stack.method_7947() < stack.method_7914()) {
            stack.method_7933(1);
        } else {
            class_1799 bonus = stack.method_7972();
            bonus.method_7939(1);
            class_1542 extra = new class_1542(level, chosen.method_23317(), chosen.method_23318(), chosen.method_23321(), bonus);
            extra.method_6988();
            level.method_8649(extra);
        }
    }

    /**
     * Each new drop is tested as a single item in a one-slot inventory against recipe type
     * class_3956.field_17546, and the whole stack is replaced by that output scaled by its count.
     */
    private static void autoSmelt(class_3218 level, class_2338 pos, Set<UUID> existing) {
        if (existing == null) {
            return;
        }
        for (class_1542 entity : level.method_8390(class_1542.class, new class_238(pos).method_1014(1.0), item -> true)) {
            if (existing.contains(entity.method_5667())) {
                continue;
            }
            class_1799 original = entity.method_6983();
            if (original.method_7960()) {
                continue;
            }
            class_1799 one = original.method_7972();
            one.method_7939(1);
            class_1277 input = new class_1277(one);
            Optional<class_3861> recipe = level.method_8433().method_8132(class_3956.field_17546, input, level);
            if (!recipe.isPresent()) {
                continue;
            }
            class_1799 output = recipe.get().method_8116(input);
            if (output.method_7960()) {
                continue;
            }
            // Output count × input count, split into stacks no larger than the output's limit: 40
            // inputs with an output of 2 give 80, so the entity keeps 64 and one extra entity gets
            // 16.
            int remaining = output.method_7947() * original.method_7947();
            int max = output.method_7914();
            int first = Math.min(remaining, max);
            class_1799 firstStack = output.method_7972();
            firstStack.method_7939(first);
            entity.method_6979(firstStack);
            remaining -= first;
            while (remaining > 0) {
                int count = Math.min(remaining, max);
                class_1799 extraStack = output.method_7972();
                extraStack.method_7939(count);
                class_1542 extra = new class_1542(level, entity.method_23317(), entity.method_23318(), entity.method_23321(), extraStack);
                extra.method_6988();
                level.method_8649(extra);
                remaining -= count;
            }
        }
    }

    /**
     * Looks up enchantmentsreforged:<definition.id()> in registry class_2378.field_11160 and
     * returns that enchantment's level on the stack.
     */
    private static int level(class_3222 player, class_1799 stack, Definition definition) {
        return class_1890.method_8225((class_1887) class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", definition.id())), stack);
    }

    /**
     * Matches on the registry path alone, from any namespace: a path of iron_ore passes and
     * iron_block does not.
     */
    private static boolean isOre(class_2680 state) {
        String path = class_2378.field_11146.method_10221(state.method_26204()).method_12832();
        return path.endsWith("_ore") || path.startsWith("ore_");
    }

    private static String oreFamily(class_2680 state) {
        class_2960 id = class_2378.field_11146.method_10221(state.method_26204());
        return Rules.oreFamily(id.method_12836(), id.method_12832());
    }

    /**
     * Queues a breadth-first walk that starts from the origin's six neighbours. Only a block that
     * passes every check and is broken through the player adds its own six neighbours, so the walk
     * spreads only through connected matching blocks. It ends when the queue empties, cap blocks
     * are broken or the player is no longer alive; a cap of 0 or less queues nothing.
     */
    private static void enqueueConnected(class_3222 player, class_3218 level, class_2338 origin, int cap, Predicate<class_2680> valid) {
        if (cap <= 0) {
            return;
        }
        QUEUED.add(() -> {
            ArrayDeque<class_2338> queue = new ArrayDeque<>();
            Set<class_2338> seen = new HashSet<>();
            for (class_2350 direction : class_2350.values()) {
                queue.add(origin.method_10093(direction));
            }
            int broken = 0;
            CHAIN.set(true);
            try {
                while (!queue.isEmpty() && broken < cap && player.method_5805()) {
                    class_2338 pos = queue.removeFirst();
                    // seen.add rejects a position reached twice, so each position is tested at
                    // most once.
                    if (!seen.add(pos) || !level.method_22340(pos)) {
                        continue;
                    }
                    class_2680 state = level.method_8320(pos);
                    // An empty position, a block for which method_26161 is true, a failed
                    // predicate or a refused break ends the walk on that branch without counting.
                    if (state.method_26215() || state.method_26204().method_26161() || !valid.test(state) ||
                            !player.field_13974.method_14266(pos)) {
                        continue;
                    }
                    broken++;
                    for (class_2350 direction : class_2350.values()) {
                        class_2338 next = pos.method_10093(direction);
                        if (!seen.contains(next)) {
                            queue.addLast(next);
                        }
                    }
                }
            } finally {
                CHAIN.remove();
            }
        });
    }
}
