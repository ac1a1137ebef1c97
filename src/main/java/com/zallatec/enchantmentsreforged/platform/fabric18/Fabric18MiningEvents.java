/*
 * Adds enchantment effects to player block breaking through Fabric's PlayerBlockBreakEvents. The
 * BEFORE handler records the UUIDs of entities already within one block of the target, and the
 * AFTER handler reads the held tool's enchantment levels to choose effects. Work that must see the
 * spawned drops or the emptied block goes into QUEUED, which an end-of-tick handler drains. Chain
 * effects set CHAIN while they break blocks, so any AFTER call made meanwhile stops before the
 * replant and chaining steps.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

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
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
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
import net.minecraft.class_6862;

public final class Fabric18MiningEvents {

  // Set while chained breaks run so they don't start further chains.
  private static final ThreadLocal<Boolean> CHAIN = ThreadLocal.withInitial(() -> false);

  /**
   * Block tags in the enchantmentsreforged namespace that sift tests to pick a loot table family.
   */
  private static final class_6862<class_2248> SIFTING_SAND = class_6862.method_40092(class_2378.field_25105,
      new class_2960("enchantmentsreforged", "sifting/sand"));
  private static final class_6862<class_2248> SIFTING_GRAVEL = class_6862.method_40092(class_2378.field_25105,
      new class_2960("enchantmentsreforged", "sifting/gravel"));
  private static final class_6862<class_2248> SIFTING_DIRT = class_6862.method_40092(class_2378.field_25105,
      new class_2960("enchantmentsreforged", "sifting/dirt"));

  /**
   * Set by BEFORE only on a class_3218 level and cleared by afterBreak; queued tasks keep their
   * own reference to the set.
   */
  private static final ThreadLocal<Set<UUID>> DROPS_BEFORE_BREAK = new ThreadLocal<>();
  /**
   * Tasks run in order at the end of a server tick, up to 128 per tick, so a task may run some
   * ticks after its break and must recheck the world.
   */
  private static final ConcurrentLinkedQueue<Runnable> QUEUED = new ConcurrentLinkedQueue<>();

  private Fabric18MiningEvents() {}

  /**
   * Call once: each call adds another set of listeners, and every effect would then run once per
   * call.
   */
  public static void register() {
    PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, entity) -> {
      if (world instanceof class_3218 level) {
        Set<UUID> ids = new HashSet<>();

        // Remember item entities already near the block so later handlers only touch the new drops.
        for (class_1542 item : level.method_8390(class_1542.class, new class_238(pos).method_1014(1.0), x -> true)) {
          ids.add(item.method_5667());
        }

        DROPS_BEFORE_BREAK.set(ids);
      }
      // Returning true lets the break go ahead, so the snapshot never cancels it.
      return true;
    });

    PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> afterBreak(world, player, pos, state));

    ServerTickEvents.END_SERVER_TICK.register(server -> {
      for (int i = 0; i < 128; i++) {
        Runnable queued = QUEUED.poll();
        if (queued == null) {
          break;
        }
        queued.run();
      }
    });
  }

  /**
   * Order matters: auto smelt and bountiful harvest are queued while the snapshot is still set,
   * then it is cleared, sifting runs at once, and only after the CHAIN check come replant and at
   * most one chain effect.
   */
  private static void afterBreak(class_1937 rawLevel, class_1657 player, class_2338 pos, class_2680 state) {
    if (!(player instanceof class_3222 serverPlayer) || !(rawLevel instanceof class_3218 level)) {
      return;
    }

    class_1799 tool = serverPlayer.method_6047();
    int autoSmelt = level(serverPlayer, tool, Definition.AUTO_SMELT);
    int silk = class_1890.method_8225(class_1893.field_9099, tool);
    // Skipped when the tool also has the enchantment read into silk.
    if (autoSmelt > 0 && silk <= 0) {
      // The drops spawn after this event, so the scan waits for the end of the tick.
      Set<UUID> before = DROPS_BEFORE_BREAK.get();
      // before is null if BEFORE did not run on a server level, and autoSmelt then does nothing.
      class_2338 smelted = pos.method_10062();
      QUEUED.add(() -> autoSmelt(level, smelted, before));
    }

    int bountiful = level(serverPlayer, tool, Definition.BOUNTIFUL_HARVEST);
    // Chance is min(0.25, 0.066 * level): level 1 gives 0.066, level 3 gives 0.198, level 4 would
    // give 0.264 and is capped at 0.25.
    if (bountiful > 0 && state.method_26204() instanceof class_2302 crop && crop.method_9825(state)
        && level.field_9229.nextFloat() < Math.min(0.25, 0.066 * bountiful)) {
      Set<UUID> before = DROPS_BEFORE_BREAK.get();
      // Without a snapshot, new drops can't be told from old ones, so nothing is queued.
      if (before != null) {
        class_2338 harvested = pos.method_10062();
        QUEUED.add(() -> bountifulHarvest(level, harvested, crop, before));

      }
    }
    // Cleared so a later break on this thread never reads this break's set.
    DROPS_BEFORE_BREAK.remove();

    int sifting = level(serverPlayer, tool, Definition.SIFTING);
    // Sifting runs immediately and comes before the CHAIN check, so chained breaks can sift too.
    if (sifting > 0 && tool.method_7909() instanceof class_1821 && level.field_9229.nextFloat() < Rules.siftingChance(sifting)) {
      sift(level, serverPlayer, state, pos, tool, sifting);
    }

    if (CHAIN.get()) {
      return;
    }

    if (tool.method_7960()) {
      return;
    }

    int vein = level(serverPlayer, tool, Definition.VEIN_MINER);
    int lumberjack = level(serverPlayer, tool, Definition.LUMBERJACK);
    int replenish = level(serverPlayer, tool, Definition.REPLENISH);
    int excavator = level(serverPlayer, tool, Definition.EXCAVATOR);
    // The seed is only checked with method_7379 here; it is taken out later, in the queued task.
    if (replenish > 0 && tool.method_7909() instanceof class_1794 && state.method_26204() instanceof class_2302 crop
        && crop.method_9825(state)) {
      class_1799 seed = new class_1799(crop.method_8389());
      if (!seed.method_7960() && serverPlayer.method_31548().method_7379(seed)) {
        class_2680 replanted = crop.method_9828(0);
        class_2338 planted = pos.method_10062();
        // The task rechecks that the player is alive and the spot is loaded, empty and able to
        // hold the young state, then finds the seed's slot again; one item is removed only if
        // method_8652 succeeds, and a slot of -1 plants nothing.
        QUEUED.add(() -> {
          if (serverPlayer.method_5805() && level.method_22340(planted)
              && level.method_8320(planted).method_26215() && replanted.method_26184(level, planted)) {
            int slot = serverPlayer.method_31548().method_7395(seed);
            if (slot >= 0 && level.method_8652(planted, replanted, 3)) {
              serverPlayer.method_31548().method_5438(slot).method_7934(1);
            }
          }
        });
      }
    }

    // The branches are exclusive, tried in this order, and each needs method_5715; vein miner
    // follows only ores whose Rules.oreFamily value equals the broken block's.
    if (vein > 0 && serverPlayer.method_5715() && class_1890.method_8225(class_1893.field_9099, tool) == 0 && isOre(state)) {
      int cap = Rules.blockLimit("vein_miner", vein, 64);
      enqueueConnected(serverPlayer, level, pos, cap, s -> isOre(s) && oreFamily(s).equals(oreFamily(state)));
    } else if (lumberjack > 0 && serverPlayer.method_5715() && tool.method_7909() instanceof class_1743 && state.method_26164(class_3481.field_15475)) {
      // Cap is lumberjack * 8 up to 64: level 3 gives 24 blocks, level 8 or more gives 64.
      enqueueConnected(serverPlayer, level, pos, Math.min(lumberjack * 8, 64), s -> s.method_26164(class_3481.field_15475));
    } else if (excavator > 0 && serverPlayer.method_5715() && tool.method_7909() instanceof class_1821
        && state.method_26164(class_3481.field_33716) && state.method_26214(level, pos) >= 0.0F) {
      // Queued so it runs once the origin is empty; negative method_26214 values are excluded here
      // and again in excavate.
      QUEUED.add(() -> excavate(serverPlayer, level, pos, excavator));
    }
  }

  /**
   * Runs only once the origin is already empty. Level 1 breaks the single block above. Any
   * other value breaks the 3x3 plane across the player's right axis, minus the center. That is 8
   * blocks, so the cap of 8 never cuts it short.
   */
  private static void excavate(class_3222 player, class_3218 level, class_2338 origin, int enchantmentLevel) {
    if (!player.method_5805() || !level.method_22340(origin) || !level.method_8320(origin).method_26215()) {
      return;
    }

    // The plane spans the right axis of the player's method_5735 direction and the vertical
    // through the origin.
    class_2350 right = player.method_5735().method_10170();
    int broken = 0;
    int cap = enchantmentLevel == 1 ? 1 : 8;
    CHAIN.set(true);
    try {
      // Level 1 gives x = 0 and y = 1 only; other levels give x and y from -1 to 1, center
      // skipped.
      for (int x = enchantmentLevel == 1 ? 0 : -1; x <= (enchantmentLevel == 1 ? 0 : 1); x++) {
        for (int y = enchantmentLevel == 1 ? 1 : -1; y <= 1; y++) {
          if (x == 0 && y == 0) {
            continue;
          }
          if (broken >= cap) {
            return;
          }

          class_2338 target = origin.method_10079(right, x).method_10086(y);
          if (!level.method_22340(target)) {
            continue;
          }

          class_2680 targetState = level.method_8320(target);
          // Skips empty targets, method_31709 states, states outside the tag and negative
          // method_26214 values.
          if (targetState.method_26215() || targetState.method_31709()
              || !targetState.method_26164(class_3481.field_33716) || targetState.method_26214(level, target) < 0.0F) {
            continue;
          }

          if (player.field_13974.method_14266(target)) {
            broken++;
          }
        }
      }
    } finally {
      // CHAIN returns to its default false even if a break throws.
      CHAIN.remove();
    }
  }

  private static void sift(class_3218 level, class_3222 player, class_2680 block, class_2338 pos, class_1799 tool, int siftingLevel) {
    // Tested gravel, then sand, then dirt, so a block in several tags takes the first match.
    String family = block.method_26164(SIFTING_GRAVEL) ? "gravel" : block.method_26164(SIFTING_SAND) ? "sand"
        : block.method_26164(SIFTING_DIRT) ? "dirt" : null;
    if (family == null) {
      // Not one of our sifting blocks.
      return;
    }
    class_2960 tableId = new class_2960("enchantmentsreforged", "sifting/" + family);
    class_52 table = level.method_8503().method_3857().method_367(tableId);
    // The value given to method_303 is player.method_7292() plus min(1, 0.25 * level): level 2
    // adds 0.5, level 4 or more adds 1.0.
    class_47 params = new class_47.class_48(level)
        .method_312(class_181.field_24424, class_243.method_24953(pos))
        .method_312(class_181.field_1224, block)
        .method_312(class_181.field_1229, tool)
        .method_312(class_181.field_1226, player)
        .method_303(player.method_7292() + Math.min(1.0F, 0.25F * siftingLevel))
        .method_309(class_173.field_1172);
    table.method_320(params, item -> {
      // Never drop an empty stack.
      if (!item.method_7960()) {
        level.method_8649(new class_1542(level, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, item));
      }
    });
  }

  /**
   * Takes the first non-empty entity missing from the snapshot, but one whose item differs from
   * the seed item replaces it and ends the search.
   */
  private static void bountifulHarvest(class_3218 level, class_2338 pos, class_2302 block, Set<UUID> before) {
    class_1799 seed = new class_1799(block.method_8389());
    class_1542 extra = null;
    for (class_1542 candidate : level.method_8390(class_1542.class, new class_238(pos).method_1014(1.0), x -> true)) {
      if (before.contains(candidate.method_5667()) || candidate.method_6983().method_7960()) {
        continue;
      }
      if (extra == null) {
        extra = candidate;
      }
      if (!seed.method_7960() && candidate.method_6983().method_7909() != seed.method_7909()) {
        extra = candidate;
        break;
      }
    }
    if (extra == null) {
      return;
    }
    class_1799 stack = extra.method_6983();
    // Below max size the stack grows by one; a full stack, say 64 of 64, gets a separate one-item
    // copy at the same spot.
    if (stack.method_7947() < stack.method_7914()) {
      stack.method_7933(1);
    } else {
      class_1799 drop = stack.method_7972();
      drop.method_7939(1);
      class_1542 created = new class_1542(level, extra.method_23317(), extra.method_23318(), extra.method_23321(), drop);
      created.method_6988();
      level.method_8649(created);
    }
  }

  /**
   * Replaces each new drop with its smelting result, keeping the total count: result count times
   * drop count, split into stacks no larger than the result's max size.
   */
  private static void autoSmelt(class_3218 level, class_2338 pos, Set<UUID> before) {
    if (before == null) {
      return;
    }
    for (class_1542 entity : level.method_8390(class_1542.class, new class_238(pos).method_1014(1.0), item -> true)) {
      if (before.contains(entity.method_5667())) {
        continue;
      }
      class_1799 original = entity.method_6983();
      if (original.method_7960()) {
        continue;
      }
      class_1799 one = original.method_7972();
      one.method_7939(1);
      class_1277 input = new class_1277(one);
      Optional<class_3861> recipe = level.method_8433()
          .method_8132(class_3956.field_17546, input, level);
      if (recipe.isEmpty()) {
        continue;
      }

      class_1799 smelted = recipe.get().method_8116(input);
      if (smelted.method_7960()) {
        continue;
      }

      // Example: 40 items smelting to 2 each give 80; with a max of 64 the entity keeps 64 and one
      // new entity gets 16.
      int totalCount = smelted.method_7947() * original.method_7947();
      int maxStack = smelted.method_7914();
      int firstCount = Math.min(totalCount, maxStack);

      class_1799 firstStack = smelted.method_7972();
      firstStack.method_7939(firstCount);
      entity.method_6979(firstStack);
      totalCount -= firstCount;

      while (totalCount > 0) {
        int spawnCount = Math.min(totalCount, maxStack);
        class_1799 newStack = smelted.method_7972();
        newStack.method_7939(spawnCount);
        class_1542 created = new class_1542(level, entity.method_23317(), entity.method_23318(), entity.method_23321(), newStack);
        created.method_6988();
        level.method_8649(created);
        totalCount -= spawnCount;
      }
    }
  }

  private static int level(class_3222 player, class_1799 tool, Definition definition) {
    return class_1890.method_8225(class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", definition.id())), tool);
  }

  /**
   * Decided only by the id path, ignoring the namespace: iron_ore and deepslate_iron_ore both end
   * with _ore.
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
   * Breadth-first search from origin's six neighbors, origin already broken; only blocks that
   * break add their neighbors, and it stops at cap breaks, an empty queue, or when method_5805
   * turns false.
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
          class_2338 next = queue.removeFirst();
          // A position can be queued twice before it is reached, so duplicates are dropped here.
          if (!seen.add(next)) {
            continue;
          }

          if (!level.method_22340(next)) {
            continue;
          }

          class_2680 state = level.method_8320(next);
          if (state.method_26215() || state.method_31709() || !valid.test(state)) {
            continue;
          }

          if (player.field_13974.method_14266(next)) {
            broken++;
            for (class_2350 direction : class_2350.values()) {
              class_2338 neighbor = next.method_10093(direction);
              if (!seen.contains(neighbor)) {
                queue.addLast(neighbor);
              }
            }
          }
        }
      } finally {
        CHAIN.remove();
      }
    });
  }
}
