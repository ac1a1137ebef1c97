// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item with a count, damage and components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }
    public boolean is(Item other) { return getItem() == other; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }
    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    /** Adds the enchantment at this level to the ENCHANTMENTS component. */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        var current = get(DataComponents.ENCHANTMENTS);
        set(DataComponents.ENCHANTMENTS, (current == null ? ItemEnchantments.EMPTY : current).with(enchantment, level));
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        var enchantments = get(DataComponents.ENCHANTMENTS);
        return enchantments == null ? 0 : enchantments.getLevel(enchantment);
    }

    public ItemStack copy() { return copyWithCount(count); }
    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        var copy = new ItemStack(item, newCount);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }

    public int getCount() { return isEmpty() ? 0 : count; }
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }

    public int getMaxDamage() { return getItem().getMaxDamage(); }
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public boolean isDamaged() { return isDamageableItem() && damage > 0; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, getMaxDamage())); }

    /** Wears the stack, after the enchantments have had their say; a worn-out stack breaks. */
    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        if (!isDamageableItem() || player != null && player.isCreative()) return;
        amount = EnchantmentHelper.processDurabilityChange(level, this, amount);
        // Zero or negative wear is dropped here; the game passes negative amounts on, and
        // setDamageValue's clamp then lowers the damage.
        if (amount <= 0) return;
        damage += amount;
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            // Resets damage to 0 after a break; the game leaves the clamped damage value on the
            // stack.
            damage = 0;
            onBreak.accept(broken);
        }
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && a.damage == b.damage && a.components.equals(b.components);
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && (a.isEmpty() && b.isEmpty() || isSameItemSameComponents(a, b));
    }

    /**
     * Adds a damage suffix that the game's toString lacks.
     */
    @Override public String toString() { return getCount() + " " + getItem() + (damage > 0 ? " (damage " + damage + ")" : ""); }
}
