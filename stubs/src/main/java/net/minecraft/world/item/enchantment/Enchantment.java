// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: description, max level and the
// exclusive set read from the data pack.
package net.minecraft.world.item.enchantment;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

/**
 * Keeps only the description, max level and exclusive set, whereas the game's Enchantment record
 * also holds a definition and effect components.
 */
public final class Enchantment {
    private final Component description;
    private final int maxLevel;
    private final Supplier<? extends Iterable<Holder<Enchantment>>> exclusiveSet;

    public Enchantment(Component description, int maxLevel, Supplier<? extends Iterable<Holder<Enchantment>>> exclusiveSet) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.exclusiveSet = exclusiveSet;
    }

    public Component description() { return description; }
    public int getMaxLevel() { return maxLevel; }

    private boolean excludes(Holder<Enchantment> other) {
        for (var holder : exclusiveSet.get()) if (holder.equals(other)) return true;
        return false;
    }

    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        return !a.equals(b) && !a.value().excludes(b) && !b.value().excludes(a);
    }
}
