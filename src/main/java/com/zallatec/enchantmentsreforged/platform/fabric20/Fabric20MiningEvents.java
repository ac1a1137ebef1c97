/*
 * Applies enchantment effects after a player breaks a block: auto-smelt, bountiful harvest,
 * sifting, replant, and chained breaking for vein miner, lumberjack and excavator. The BEFORE
 * listener records the UUIDs of item entities already near the block in a thread-local. afterBreak
 * uses that set so later work can tell fresh drops apart. Because drops spawn after the event,
 * most work is queued as Runnables in QUEUED, and the end-of-tick listener drains them. Chained
 * breaks go through the player's interaction manager, which fires the break events again; the
 * CHAIN thread-local keeps those nested breaks from starting new chains.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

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
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_1821;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3489;
import net.minecraft.class_3861;
import net.minecraft.class_3956;
import net.minecraft.class_52;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8488;
import net.minecraft.class_8490;
import net.minecraft.class_8567;

public final class Fabric20MiningEvents {
    /**
     * True only while a queued chain or excavate task is breaking blocks.
     */
    private static final ThreadLocal<Boolean> CHAIN = ThreadLocal.withInitial(() -> false);
    private static final class_6862<class_2248> SIFTING_SAND =
            class_6862.method_40092(class_7924.field_41254,
                    new class_2960("enchantmentsreforged", "sifting/sand"));
    private static final class_6862<class_2248> SIFTING_GRAVEL =
            class_6862.method_40092(class_7924.field_41254,
                    new class_2960("enchantmentsreforged", "sifting/gravel"));
    private static final class_6862<class_2248> SIFTING_DIRT =
            class_6862.method_40092(class_7924.field_41254,
                    new class_2960("enchantmentsreforged", "sifting/dirt"));
    // Item entities already around the block before it broke, so new drops can be told apart
    private static final ThreadLocal<Set<UUID>> DROPS_BEFORE_BREAK = new ThreadLocal<>();
    /**
     * Deferred work, run at the end of a server tick.
     */
    private static final ConcurrentLinkedQueue<Runnable> QUEUED = new ConcurrentLinkedQueue<>();

    private Fabric20MiningEvents() {
    }

    public static void register() {
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (world instanceof class_3218 serverWorld) {
                // Snapshots every item entity within a box grown by 1 around the block.
                Set<UUID> existing = new HashSet<>();
                for (class_1542 item : serverWorld.method_8390(class_1542.class, new class_238(pos).method_1014(1.0), entity -> true)) {
                    existing.add(item.method_5667());
                }
                DROPS_BEFORE_BREAK.set(existing);
            }
            // Returns true on every path, so the break is never cancelled.
            return true;
        });
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> afterBreak(world, player, pos, state));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs at most 128 tasks per tick; the rest, and any queued while these run, wait for
            // later ticks.
            for (int i = 0; i < 128; i++) {
                Runnable task = QUEUED.poll();
                if (task == null) {
                    break;
                }
                task.run();
            }
        });
    }

    private static void afterBreak(class_1937 world, class_1657 player, class_2338 origin, class_2680 originState) {
        if (!(player instanceof class_3222 serverPlayer) || !(world instanceof class_3218 level)) return;
        class_1799 tool = serverPlayer.method_6047();
        int autoSmelt = level(serverPlayer, tool, Definition.AUTO_SMELT);
        boolean silkTouch = class_1890.method_8225(class_1893.field_9099, tool) > 0;
        // Auto-smelt is skipped when Silk Touch is present.
        if (autoSmelt > 0 && !silkTouch) {
            // Skipped with Silk Touch, so the silk-touched drop stays as it is. The drops spawn
            // after this event, so the scan waits for the end of the tick.
            Set<UUID> existing = DROPS_BEFORE_BREAK.get();
            class_2338 smelted = origin.method_10062();
            QUEUED.add(() -> autoSmelt(level, smelted, existing));
        }
        int bountiful = level(serverPlayer, tool, Definition.BOUNTIFUL_HARVEST);
        if (bountiful > 0 && originState.method_26204() instanceof class_2302 crop && crop.method_9825(originState)) {
            // Chance is min(0.25, level × 0.066): level 2 gives 0.132, and level 4 would give
            // 0.264, so it is capped at 0.25.
            if (level.field_9229.method_43057() < Math.min(0.25D, bountiful * 0.066D)) {
                Set<UUID> existing = DROPS_BEFORE_BREAK.get();
                if (existing != null) {
                    class_2338 harvested = origin.method_10062();
                    QUEUED.add(() -> bountifulHarvest(level, harvested, crop, existing));

                }
            }
        }
        // Cleared after both queued tasks have taken their own reference, so a later break cannot
        // reuse this set.
        DROPS_BEFORE_BREAK.remove();
        int sifting = level(serverPlayer, tool, Definition.SIFTING);
        // Sifting needs a tool in the field_42615 tag and a successful roll against
        // Rules.siftingChance.
        if (sifting > 0 && tool.method_31573(class_3489.field_42615)
                && level.field_9229.method_43057() < Rules.siftingChance(sifting)) {
            sift(level, serverPlayer, originState, origin, tool, sifting);
        }
        // Blocks broken by a chain must not start another chain
        if (CHAIN.get()) return;
        // The chain effects below need a non-empty tool.
        if (tool.method_7960()) return;
        int vein = level(serverPlayer, tool, Definition.VEIN_MINER);
        int lumber = level(serverPlayer, tool, Definition.LUMBERJACK);
        int replenish = level(serverPlayer, tool, Definition.REPLENISH);
        int excavator = level(serverPlayer, tool, Definition.EXCAVATOR);
        // Replenish needs a tool in the field_42613 tag and a crop that passes method_9825.
        if (replenish > 0 && tool.method_31573(class_3489.field_42613)
                && originState.method_26204() instanceof class_2302 crop && crop.method_9825(originState)) {
            class_1799 seed = new class_1799(crop.method_8389());
            if (!seed.method_7960() && serverPlayer.method_31548().method_7379(seed)) {
                class_2680 replant = crop.method_9828(0);
                class_2338 planted = origin.method_10062();
                // The task re-checks that the player is alive, the spot is loaded and empty, and
                // the age-0 crop can stay there. It takes one seed from the inventory only if
                // setting the block succeeds.
                QUEUED.add(() -> {
                    if (!serverPlayer.method_5805() || !level.method_22340(planted)
                            || !level.method_8320(planted).method_26215()
                            || !replant.method_26184(level, planted)) return;
                    int slot = serverPlayer.method_31548().method_7395(seed);
                    if (slot >= 0 && level.method_8652(planted, replant, 3)) {
                        serverPlayer.method_31548().method_5438(slot).method_7934(1);
                    }
                });
            }
        }
        // The three chain effects exclude each other, the first match wins, and each needs the
        // player to pass method_5715; vein miner is also skipped when the tool has Silk Touch.
        if (vein > 0 && serverPlayer.method_5715()
                && class_1890.method_8225(class_1893.field_9099, tool) == 0
                && isOre(originState)) {
            int cap = Rules.blockLimit("vein_miner", vein, 64);
            // Only ores in the same family as the broken block join the vein.
            enqueueConnected(serverPlayer, level, origin, cap, state -> isOre(state)
                    && oreFamily(state).equals(oreFamily(originState)));
        } else if (lumber > 0 && serverPlayer.method_5715()
                && tool.method_31573(class_3489.field_42612)
                && originState.method_26164(class_3481.field_15475)) {
            // Cap is level × 8, at most 64: level 3 gives 24 logs.
            enqueueConnected(serverPlayer, level, origin, Math.min(lumber * 8, 64),
                    state -> state.method_26164(class_3481.field_15475));
        } else if (excavator > 0 && serverPlayer.method_5715()
                && tool.method_7909() instanceof class_1821
                && originState.method_26164(class_3481.field_33716)
                && originState.method_26214(level, origin) >= 0.0F) {
            QUEUED.add(() -> excavate(serverPlayer, level, origin, excavator));
        }
    }

    /**
     * Breaks blocks on the face across the player's facing. Columns run along the horizontal
     * direction to the player's right and rows run vertically around the origin, which must
     * already be air. Level 1 tries only the block above (x 0, y 1); higher levels try the 3×3
     * ring around the origin, up to 8 blocks.
     */
    private static void excavate(class_3222 player, class_3218 level, class_2338 origin, int enchantmentLevel) {
        if (!player.method_5805() || !level.method_22340(origin) || !level.method_8320(origin).method_26215()) return;
        class_2350 right = player.method_5735().method_10170();
        int broken = 0;
        // Level 1 digs only the block above, higher levels a 3x3 face
        int cap = enchantmentLevel == 1 ? 1 : 8;
        CHAIN.set(true);
        try {
            for (int x = enchantmentLevel == 1 ? 0 : -1; x <= (enchantmentLevel == 1 ? 0 : 1); x++) {
                for (int y = enchantmentLevel == 1 ? 1 : -1; y <= 1; y++) {
                    if (x == 0 && y == 0) continue;
                    // Returning here still runs the finally block, which clears CHAIN.
                    if (broken >= cap) return;
                    class_2338 target = origin.method_10079(right, x).method_10086(y);
                    if (!level.method_22340(target)) continue;
                    class_2680 candidate = level.method_8320(target);
                    // Skips air, blocks with block entities, blocks outside the tag, and
                    // unbreakable blocks.
                    if (candidate.method_26215() || candidate.method_31709()
                            || !candidate.method_26164(class_3481.field_33716)
                            || candidate.method_26214(level, target) < 0.0F) continue;
                    // Only successful breaks count toward the cap.
                    if (player.field_13974.method_14266(target)) broken++;
                }
            }
        } finally {
            CHAIN.remove();
        }
    }

    /**
     * Chooses a loot table by tag, checking gravel first, then sand, then dirt. It rolls the table
     * with the block position, state, tool and player, and raises luck by min(1, 0.25 × level):
     * level 2 adds 0.5, level 4 and above add 1. Each non-empty result spawns at the block's
     * center.
     */
    private static void sift(class_3218 level, class_3222 player, class_2680 state, class_2338 pos,
                             class_1799 tool, int enchantmentLevel) {
        String type = state.method_26164(SIFTING_GRAVEL) ? "gravel"
                : state.method_26164(SIFTING_SAND) ? "sand"
                : state.method_26164(SIFTING_DIRT) ? "dirt" : null;
        if (type == null) return;
        class_2960 id = new class_2960("enchantmentsreforged", "sifting/" + type);
        class_8488<class_52> key = new class_8488<>(class_8490.field_44498, id);
        class_52 table = level.method_8503().method_3857().getElement(key);
        class_8567 params = new class_8567.class_8568(level)
                .method_51874(class_181.field_24424, class_243.method_24953(pos))
                .method_51874(class_181.field_1224, state)
                .method_51874(class_181.field_1229, tool)
                .method_51874(class_181.field_1226, player)
                .method_51871(player.method_7292() + Math.min(1.0F, 0.25F * enchantmentLevel))
                .method_51875(class_173.field_1172);
        table.method_51882(params, stack -> {
            if (!stack.method_7960()) {
                level.method_8649(new class_1542(level, pos.method_10263() + 0.5,
                        pos.method_10264() + 0.5, pos.method_10260() + 0.5, stack));
            }
        });
    }

    /**
     * Runs after the crop's drops exist and bumps one fresh drop by one item. A drop is fresh if
     * its UUID was not in the pre-break set. The first fresh drop is the fallback, but the first
     * one whose item differs from the seed item wins. A full stack is not grown; instead a
     * separate one-item copy is spawned beside it.
     */
    private static void bountifulHarvest(class_3218 level, class_2338 pos, class_2302 crop, Set<UUID> existing) {
        class_1799 seed = new class_1799(crop.method_8389());
        class_1542 chosen = null;
        // Prefer a fresh drop that is not the seed item
        for (class_1542 item : level.method_8390(class_1542.class,
                new class_238(pos).method_1014(1.0), entity -> true)) {
            if (existing.contains(item.method_5667()) || item.method_6983().method_7960()) continue;
            if (chosen == null) chosen = item;
            if (!seed.method_7960() && item.method_6983().method_7909() != seed.method_7909()) {
                chosen = item;
                break;
            }
        }
        if (chosen == null) return;
        class_1799 stack = chosen.method_6983();
        if (stack.method_7947() < stack.method_7914()) {
            stack.method_7933(1);
        } else {
            class_1799 bonus = stack.method_7972();
            bonus.method_7939(1);
            class_1542 dropped = new class_1542(level, chosen.method_23317(),
                    chosen.method_23318(), chosen.method_23321(), bonus);
            dropped.method_6988();
            level.method_8649(dropped);
        }
    }

    /**
     * Replaces each fresh drop near the block with its smelting result. The recipe is matched on a
     * one-item copy, and the output count is scaled by the drop's size. For example, 70 items that
     * each smelt to 1 give 70: the original entity holds 64 and a new entity spawns with 6.
     */
    private static void autoSmelt(class_3218 level, class_2338 pos, Set<UUID> existing) {
        // No set means the BEFORE listener recorded nothing, so fresh drops cannot be identified.
        if (existing == null) return;
        for (class_1542 entity : level.method_8390(class_1542.class,
                new class_238(pos).method_1014(1.0), item -> true)) {
            if (existing.contains(entity.method_5667())) continue;
            class_1799 original = entity.method_6983();
            if (original.method_7960()) continue;
            class_1277 input = new class_1277(original.method_46651(1));
            Optional<class_3861> recipe = level.method_8433().method_8132(class_3956.field_17546, input, level);
            if (recipe.isEmpty()) continue;
            class_1799 output = recipe.get().method_8116(input, level.method_30349());
            if (output.method_7960()) continue;
            int remaining = output.method_7947() * original.method_7947();
            int max = output.method_7914();
            entity.method_6979(output.method_46651(Math.min(remaining, max)));
            remaining -= Math.min(remaining, max);
            while (remaining > 0) {
                int count = Math.min(remaining, max);
                class_1542 dropped = new class_1542(level, entity.method_23317(), entity.method_23318(),
                        entity.method_23321(), output.method_46651(count));
                dropped.method_6988();
                level.method_8649(dropped);
                remaining -= count;
            }
        }
    }

    /**
     * Reads the level of this mod's enchantment, looked up by the definition's id in field_41176,
     * on the stack.
     */
    private static int level(class_3222 player, class_1799 stack, Definition definition) {
        return class_1890.method_8225(class_7923.field_41176.method_10223(
                new class_2960("enchantmentsreforged", definition.id())), stack);
    }

    private static boolean isOre(class_2680 state) {
        String path = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        // Ore detection goes only by the block's registry path, such as "deepslate_iron_ore" or
        // "ore_" prefixed names.
        return path.endsWith("_ore") || path.startsWith("ore_");
    }

    private static String oreFamily(class_2680 state) {
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        return Rules.oreFamily(id.method_12836(), id.method_12832());
    }

    /**
     * Breaks up to cap connected blocks matching valid in a breadth-first walk. The walk starts
     * from the six neighbours of the already broken origin. It expands only from blocks it
     * actually broke, so the chain follows touching matches, and it stops early if the player
     * dies.
     */
    private static void enqueueConnected(class_3222 player, class_3218 level, class_2338 origin,
                                         int cap, Predicate<class_2680> valid) {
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
                    // The same position can be queued more than once, so duplicates are dropped
                    // when taken from the queue.
                    if (!seen.add(pos) || !level.method_22340(pos)) {
                        continue;
                    }
                    class_2680 state = level.method_8320(pos);
                    if (state.method_26215() || state.method_31709() || !valid.test(state)) {
                        continue;
                    }
                    // A failed break is neither counted nor expanded from.
                    if (!player.field_13974.method_14266(pos)) {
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
