/*
 * Applies tool enchantments when a player breaks a block on the server: auto-smelting and extra
 * crop drops, sifting loot, replanting, and chained breaking of matching ores, logs or a small
 * shovel area. A before-break hook records the item entities already near the block in a
 * thread-local set. The after-break hook reads enchantment levels, consumes that set, and turns
 * most effects into Runnables on a shared queue. That queue is drained at the end of the server
 * tick, so drops spawned by the break exist by the time the tasks scan for them. Chained breaks
 * set the CHAIN flag, so the breaks they cause don't start new chains, and the queue is emptied
 * when the server stops.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211;

import com.zallatec.enchantmentsreforged.core.Rules;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_173;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3489;
import net.minecraft.class_3861;
import net.minecraft.class_3956;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8567;
import net.minecraft.class_8786;
import net.minecraft.class_9696;

public final class Fabric211MiningEvents {
    /**
     * Upper bound on blocks in one chain. Vein miner at level 20 would reach 80 but is held to 64,
     * and excavator above level 1 uses 64 / 8 = 8.
     */
    private static final int BLOCK_CAP = 64;
    /**
     * Block tag keys in the block registry; membership in these tags decides which blocks each
     * effect accepts.
     */
    private static final class_6862<class_2248> ORES = class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("enchantmentsreforged", "ores"));
    private static final class_6862<class_2248> SHOVEL_MINEABLE = class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("minecraft", "mineable/shovel"));
    private static final class_6862<class_2248> SIFTING_SAND = class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("enchantmentsreforged", "sifting/sand"));
    private static final class_6862<class_2248> SIFTING_GRAVEL = class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("enchantmentsreforged", "sifting/gravel"));
    private static final class_6862<class_2248> SIFTING_DIRT = class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("enchantmentsreforged", "sifting/dirt"));
    /**
     * Enchantment ids looked up through enchantmentLevel; an id absent from the registry reads as
     * level 0 instead of failing.
     */
    private static final class_2960 VEIN_MINER = class_2960.method_60655("enchantmentsreforged", "vein_miner");
    private static final class_2960 LUMBERJACK = class_2960.method_60655("enchantmentsreforged", "lumberjack");
    private static final class_2960 EXCAVATOR = class_2960.method_60655("enchantmentsreforged", "excavator");
    private static final class_2960 REPLENISH = class_2960.method_60655("enchantmentsreforged", "replenish");
    private static final class_2960 AUTO_SMELT = class_2960.method_60655("enchantmentsreforged", "auto_smelt");
    private static final class_2960 SIFTING = class_2960.method_60655("enchantmentsreforged", "sifting");
    // Set while chained breaks run so they don't trigger further chains.
    private static final ThreadLocal<Boolean> CHAIN = ThreadLocal.withInitial(() -> false);
    // Item entities that were already near the block before it was broken.
    private static final ThreadLocal<Set<UUID>> DROPS_BEFORE_BREAK = new ThreadLocal<>();
    /**
     * Filled by afterBreak and enqueueConnected and drained by the end-of-tick handler; whatever
     * exceeds one tick's budget waits for the following ticks.
     */
    private static final ConcurrentLinkedQueue<Runnable> QUEUED = new ConcurrentLinkedQueue<>();

    private Fabric211MiningEvents() {
    }

    public static void register() {
        // Snapshots the UUIDs of item entities in a box grown by one block around the position, so
        // later scans can tell new drops from old ones; it always returns true and so never
        // cancels the break.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            if (level instanceof class_3218 sl) {
                Set<UUID> existing = new HashSet<>();
                for (class_1542 item : sl.method_8390(class_1542.class, new class_238(pos).method_1014(1.0), it -> true)) {
                    existing.add(item.method_5667());
                }
                // The set lives only until afterBreak removes it on the same thread; when the
                // level check fails nothing is set, and the later get() returns null.
                DROPS_BEFORE_BREAK.set(existing);
            }
            return true;
        });
        PlayerBlockBreakEvents.AFTER.register(Fabric211MiningEvents::afterBreak);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // At most 128 tasks run per tick. Tasks added during the drain, such as auto-smelt
            // tasks queued by chained breaks, can run in the same loop while the budget lasts.
            for (int i = 0; i < 128; i++) {
                Runnable task = QUEUED.poll();
                if (task == null) break;
                task.run();
            }
        });
        // Clearing drops pending tasks that still hold the stopped server's levels and players.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> QUEUED.clear());
    }

    /**
     * Looks the id up in the enchantment registry of the player's world and returns the level on
     * the stack, or 0 when the registry has no such entry.
     */
    private static int enchantmentLevel(class_3222 player, class_1799 stack, class_2960 id) {
        return player.method_37908().method_30349().method_30530(class_7924.field_41265)
            .method_55841(id)
            .map(entry -> class_1890.method_8225(entry, stack))
            .orElse(0);
    }

    /**
     * Auto-smelt, sifting and bountiful harvest are checked on every break, including chained
     * ones. The snapshot is then removed, and only a break that is not part of a chain goes on to
     * replenish and to at most one chain mode.
     */
    private static void afterBreak(class_1937 level, class_1657 player, class_2338 pos, class_2680 state, class_2586 blockEntity) {
        if (!(player instanceof class_3222 sp) || !(level instanceof class_3218 sl)) {
            return;
        }
        // All enchantment checks below read this one stack.
        class_1799 tool = sp.method_6047();
        int autoSmelt = enchantmentLevel(sp, tool, AUTO_SMELT);
        boolean hasSilkTouch = sp.method_37908().method_30349().method_30530(class_7924.field_41265)
            .method_40264(class_1893.field_9099)
            .map(entry -> class_1890.method_8225(entry, tool) > 0)
            .orElse(false);
        // Silk touch blocks auto-smelt here, and it blocks vein miner further down.
        if (autoSmelt > 0 && !hasSilkTouch) {
            // The drops spawn after this event, so the scan waits for the end of the tick.
            Set<UUID> existing = DROPS_BEFORE_BREAK.get();
            class_2338 smelted = pos.method_10062();
            // existing may be null when the before hook set nothing; autoSmelt then returns
            // without scanning.
            QUEUED.add(() -> autoSmelt(sl, smelted, existing));
        }
        int sifting = enchantmentLevel(sp, tool, SIFTING);
        // Needs a tool in the checked item tag and a random roll below Rules.siftingChance(level).
        // Sift runs at once rather than being queued, because it spawns its own items instead of
        // changing the break's drops.
        if (sifting > 0 && tool.method_31573(class_3489.field_42615)
            && sp.method_59922().method_43057() < Rules.siftingChance(sifting)) {
            sift(sl, sp, state, pos, tool);
        }
        // Chance is min(0.25, 0.066 × level): level 1 gives 0.066, level 3 gives 0.198, and level
        // 4 would give 0.264 but is capped at 0.25.
        int bountiful = enchantmentLevel(sp, tool, class_2960.method_60655("enchantmentsreforged", "bountiful_harvest"));
        if (bountiful > 0 && state.method_26204() instanceof class_2302 crop && crop.method_9825(state)
            && level.field_9229.method_43057() < Math.min(0.25, 0.066 * bountiful)) {
            Set<UUID> existing = DROPS_BEFORE_BREAK.get();
            // Unlike auto-smelt, a missing snapshot skips queueing entirely.
            if (existing != null) {
                class_2338 cropPos = pos.method_10062();
                QUEUED.add(() -> bountifulHarvest(sl, cropPos, crop, existing));
            }
        }
        // Removed here so that a later break on this thread can't reuse a stale set.
        DROPS_BEFORE_BREAK.remove();
        // Breaks made by a chain stop here, so they never replant or start another chain.
        if (CHAIN.get()) {
            return;
        }
        int vein = enchantmentLevel(sp, tool, VEIN_MINER);
        int lumber = enchantmentLevel(sp, tool, LUMBERJACK);
        int excavator = enchantmentLevel(sp, tool, EXCAVATOR);
        int replenish = enchantmentLevel(sp, tool, REPLENISH);
        final class_2338 origin = pos.method_10062();
        if (replenish > 0 && tool.method_31573(class_3489.field_42613) && state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) {
            class_1799 seed = new class_1799(crop.method_8389());
            // The inventory check at break time only decides whether to queue. The task looks the
            // seed up again with findStack, because the inventory can change before the queue is
            // drained.
            if (!seed.method_7960() && sp.method_31548().method_7379(seed)) {
                class_2680 replanted = crop.method_9828(0);
                QUEUED.add(() -> {
                    // Every condition is checked again at run time (player state, loaded position,
                    // block state at origin, placement check), since the world may have changed
                    // since the break.
                    if (!sp.method_5805() || !sl.method_22340(origin) || !sl.method_8320(origin).method_26215() || !replanted.method_26184(sl, origin)) return;
                    int slot = findStack(sp, seed);
                    if (slot < 0) return;
                    // The seed is taken only after the placement call succeeds, so a failed
                    // placement costs nothing.
                    if (sl.method_8652(origin, replanted, 3)) {
                        sp.method_31548().method_5438(slot).method_7934(1);
                    }
                });
            }
        }
        // The three modes are exclusive and tried in order: vein, lumber, excavator. Each one also
        // needs the player check method_5715 and a tool in its own item tag.
        if (vein > 0 && sp.method_5715() && tool.method_31573(class_3489.field_42614) && !hasSilkTouch && state.method_26164(ORES)) {
            // Ores are matched by oreFamily, so prefixed and plain variants chain together. The
            // cap is vein × 4: level 2 gives 8 blocks, and level 16 or more gives 64.
            String family = oreFamily(state);
            enqueueConnected(sp, sl, origin, Math.min(BLOCK_CAP, vein * 4),
                candidate -> candidate.method_26164(ORES) && family.equals(oreFamily(candidate)));
        } else if (lumber > 0 && sp.method_5715() && tool.method_31573(class_3489.field_42612) && state.method_26164(class_3481.field_15475)) {
            // The cap is lumber × 8: level 3 gives 24, and level 8 or more gives 64.
            enqueueConnected(sp, sl, origin, Math.min(BLOCK_CAP, lumber * 8), candidate -> candidate.method_26164(class_3481.field_15475));
        } else if (excavator > 0 && sp.method_5715() && tool.method_31573(class_3489.field_42615)
            && state.method_26164(SHOVEL_MINEABLE) && state.method_26214(sl, origin) >= 0.0F) {
            // Excavator uses its own fixed grid rather than the connected flood.
            QUEUED.add(() -> excavate(sp, sl, origin, excavator));
        }
    }

    /**
     * Tags are tested in the order gravel, sand, dirt, so a block in several tags uses the first
     * match. The loot table is enchantmentsreforged:sifting/<type>, and luck is the player's luck
     * plus min(1, 0.25 × level): level 2 adds 0.5, and level 4 or more adds 1.
     */
    private static void sift(class_3218 level, class_3222 player, class_2680 state, class_2338 pos, class_1799 tool) {
        String type = state.method_26164(SIFTING_GRAVEL) ? "gravel" : state.method_26164(SIFTING_SAND) ? "sand"
            : state.method_26164(SIFTING_DIRT) ? "dirt" : null;
        if (type == null) {
            return;
        }
        class_2960 id = class_2960.method_60655("enchantmentsreforged", "sifting/" + type);
        class_5321<class_52> key = class_5321.method_29179(class_7924.field_50079, id);
        class_52 table = level.method_8503().method_58576().method_58295(key);
        class_8567 params = new class_8567.class_8568(level)
            .method_51874(class_181.field_24424, class_243.method_24953(pos))
            .method_51874(class_181.field_1224, state)
            .method_51874(class_181.field_1229, tool)
            .method_51874(class_181.field_1226, player)
            .method_51871(player.method_7292() + Math.min(1.0f, 0.25f * enchantmentLevel(player, tool, SIFTING)))
            .method_51875(class_173.field_1172);
        // Empty stacks are skipped; each other stack becomes its own item entity at the block
        // centre (x + 0.5, y + 0.5, z + 0.5).
        table.method_51882(params, stack -> {
            if (!stack.method_7960()) {
                level.method_8649(new class_1542(level, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, stack));
            }
        });
    }

    /**
     * Picks one new drop near the crop, preferring one whose item differs from the crop's item and
     * otherwise taking the first new one, and adds a single item to it.
     */
    private static void bountifulHarvest(class_3218 level, class_2338 pos, class_2302 crop, Set<UUID> existing) {
        class_1799 seed = new class_1799(crop.method_8389());
        class_1542 drop = null;
        for (class_1542 item : level.method_8390(class_1542.class, new class_238(pos).method_1014(1.0), it -> true)) {
            if (existing.contains(item.method_5667()) || item.method_6983().method_7960()) {
                continue;
            }
            if (drop == null) {
                drop = item;
            }
            // Prefer a drop that isn't the seed item.
            if (!seed.method_7960() && item.method_6983().method_7909() != seed.method_7909()) {
                drop = item;
                break;
            }
        }
        if (drop == null) {
            return;
        }
        class_1799 stack = drop.method_6983();
        // A stack with room grows in place, for example 63 of 64 becomes 64. A full stack instead
        // gets a separate one-item entity at the same spot, with method_6982(10) applied as in
        // autoSmelt.
        if (stack.method_7947() < stack.method_7914()) {
            stack.method_7933(1);
        } else {
            class_1799 single = stack.method_7972();
            single.method_7939(1);
            class_1542 extra = new class_1542(level, drop.method_23317(), drop.method_23318(), drop.method_23321(), single);
            extra.method_6982(10);
            level.method_8649(extra);
        }
    }

    /**
     * Every item entity near the block that is missing from the snapshot gets its contents
     * replaced by the smelting output. That includes new drops from other sources in the same
     * tick.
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
            // The recipe is matched on a single-item copy, and its output is then scaled by the
            // stack count.
            class_9696 input = new class_9696(original.method_46651(1));
            Optional<class_8786<class_3861>> match = level.method_8433()
                .method_8132(class_3956.field_17546, input, level);
            if (match.isEmpty()) {
                continue;
            }
            class_1799 output = match.get().comp_1933().method_59982(input, level.method_30349());
            if (output.method_7960()) {
                continue;
            }
            // The result is split into stacks of the output's maximum size. For example, 40 inputs
            // at 2 outputs each give 80: the entity holds 64, and one extra entity holds 16.
            int remaining = output.method_7947() * original.method_7947();
            int max = output.method_7914();
            entity.method_6979(output.method_46651(Math.min(remaining, max)));
            remaining -= Math.min(remaining, max);
            // Each extra entity is spawned at the original entity's position.
            while (remaining > 0) {
                class_1542 extra = new class_1542(level, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                    output.method_46651(Math.min(remaining, max)));
                extra.method_6982(10);
                level.method_8649(extra);
                remaining -= Math.min(remaining, max);
            }
        }
    }

    /**
     * Returns the index of the first non-empty slot for which method_31577 matches the wanted
     * stack, or -1 when no slot matches.
     */
    private static int findStack(class_3222 player, class_1799 wanted) {
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (!stack.method_7960() && class_1799.method_31577(stack, wanted)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes at most one leading "deepslate_" or "nether_" from the registry path and keeps the
     * namespace. For example, minecraft:deepslate_iron_ore becomes minecraft:iron_ore, and
     * minecraft:nether_gold_ore becomes minecraft:gold_ore.
     */
    private static String oreFamily(class_2680 state) {
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        String path = id.method_12832();
        if (path.startsWith("deepslate_")) {
            path = path.substring("deepslate_".length());
        } else if (path.startsWith("nether_")) {
            path = path.substring("nether_".length());
        }
        return id.method_12836() + ":" + path;
    }

    /**
     * Queues a breadth-first search that starts at the six neighbours of origin. It runs only if
     * the player and origin still pass their checks when the queue is drained.
     */
    private static void enqueueConnected(class_3222 player, class_3218 level, class_2338 origin, int cap,
        Predicate<class_2680> valid) {
        if (cap <= 0) {
            return;
        }
        QUEUED.add(() -> {
            if (!player.method_5805() || !level.method_22340(origin) || !level.method_8320(origin).method_26215()) {
                return;
            }
            ArrayDeque<class_2338> queue = new ArrayDeque<>();
            // seen.add skips positions already handled, which also catches duplicates queued from
            // two broken neighbours.
            Set<class_2338> seen = new HashSet<>();
            for (class_2350 direction : class_2350.values()) {
                queue.add(origin.method_10093(direction));
            }
            int broken = 0;
            // While CHAIN is true, afterBreak for each broken block returns before any chain
            // logic. The finally block clears the flag even if a break throws.
            CHAIN.set(true);
            try {
                while (!queue.isEmpty() && broken < cap && player.method_5805()) {
                    class_2338 target = queue.removeFirst();
                    if (!seen.add(target) || !level.method_22340(target)) {
                        continue;
                    }
                    class_2680 candidate = level.method_8320(target);
                    // A candidate counts only when the player's break call returns true. Blocks
                    // failing method_31709 or the predicate are skipped, and the search spreads
                    // only from blocks that were actually broken.
                    if (!candidate.method_26215() && !candidate.method_31709() && valid.test(candidate) && player.field_13974.method_14266(target)) {
                        broken++;
                        for (class_2350 direction : class_2350.values()) {
                            class_2338 adjacent = target.method_10093(direction);
                            if (!seen.contains(adjacent)) {
                                queue.addLast(adjacent);
                            }
                        }
                    }
                }
            } finally {
                CHAIN.remove();
            }
        });
    }

    /**
     * Breaks cells offset sideways along the direction from method_5735().method_10170() and
     * stepped with method_10086. Level 1 tries only the cell at x = 0, y = 1, with a cap of 1.
     * Higher levels try the 3 × 3 grid without its centre, which is 8 cells with a cap of 8.
     */
    private static void excavate(class_3222 player, class_3218 level, class_2338 origin, int enchantmentLevel) {
        if (!player.method_5805() || !level.method_22340(origin) || !level.method_8320(origin).method_26215()) {
            return;
        }
        class_2350 right = player.method_5735().method_10170();
        int cap = enchantmentLevel == 1 ? 1 : BLOCK_CAP / 8;
        int broken = 0;
        CHAIN.set(true);
        try {
            for (int x = enchantmentLevel == 1 ? 0 : -1; x <= (enchantmentLevel == 1 ? 0 : 1); x++) {
                for (int y = enchantmentLevel == 1 ? 1 : -1; y <= 1; y++) {
                    if (x == 0 && y == 0) {
                        continue;
                    }
                    // Returning inside try still runs the finally block, so CHAIN is cleared.
                    if (broken >= cap) {
                        return;
                    }
                    class_2338 target = origin.method_10079(right, x).method_10086(y);
                    if (!level.method_22340(target)) {
                        continue;
                    }
                    class_2680 candidate = level.method_8320(target);
                    // Each cell passes the same tag and non-negative method_26214 checks as the
                    // first block, and counts only if the break call succeeds.
                    if (!candidate.method_26215() && !candidate.method_31709() && candidate.method_26164(SHOVEL_MINEABLE)
                        && candidate.method_26214(level, target) >= 0.0F
                        && player.field_13974.method_14266(target)) {
                        broken++;
                    }
                }
            }
        } finally {
            CHAIN.remove();
        }
    }
}
