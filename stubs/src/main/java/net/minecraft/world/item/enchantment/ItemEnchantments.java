// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments: enchantments with levels.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.core.Holder;

/**
 * Keeps no tooltip flag, which the game's ItemEnchantments also holds and compares in equals.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Collections.unmodifiableSet(enchantments.object2IntEntrySet());
    }

    /** A copy with the enchantment set to this level; level 0 or less removes it. */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        var copy = new Object2IntLinkedOpenHashMap<>(enchantments);
        if (level > 0) copy.put(enchantment, level);
        else copy.removeInt(enchantment);
        return new ItemEnchantments(copy);
    }

    @Override public boolean equals(Object other) { return other instanceof ItemEnchantments that && enchantments.equals(that.enchantments); }
    @Override public int hashCode() { return enchantments.hashCode(); }
}
