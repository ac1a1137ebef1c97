// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: pools of weighted item entries,
// each pool rolled its number of times.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    public record Entry(Item item, int weight) {}
    public record Pool(int rolls, List<Entry> entries) {}

    private final List<Pool> pools;

    public LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    public void getRandomItems(LootParams params, Consumer<ItemStack> output) {
        var random = params.getLevel().random;
        for (var pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int roll = 0; roll < pool.rolls() && total > 0; roll++) {
                int pick = random.nextInt(total);
                for (var entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        // Each pick yields one item; the game's entries may also set counts,
                        // conditions and functions.
                        output.accept(new ItemStack(entry.item()));
                        break;
                    }
                }
            }
        }
    }
}
