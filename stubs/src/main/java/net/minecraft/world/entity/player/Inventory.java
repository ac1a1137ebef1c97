// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 main slots, then 4 armour slots and
// the offhand, numbered in that order.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> items = Arrays.asList(filled(INVENTORY_SIZE));
    public final List<ItemStack> armor = Arrays.asList(filled(4));
    public final List<ItemStack> offhand = Arrays.asList(filled(1));
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    private static ItemStack[] filled(int size) {
        var stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
        return stacks;
    }

    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    private List<ItemStack> compartment(int slot) {
        return slot < items.size() ? items : slot < items.size() + armor.size() ? armor : offhand;
    }

    private int index(int slot) {
        return slot < items.size() ? slot : slot < items.size() + armor.size() ? slot - items.size() : slot - items.size() - armor.size();
    }

    public ItemStack getItem(int slot) { return compartment(slot).get(index(slot)); }
    public void setItem(int slot, ItemStack stack) { compartment(slot).set(index(slot), stack); }
    /**
     * No hotbar check, unlike the game, which gives EMPTY when selected is outside slots 0 to 8.
     */
    public ItemStack getSelected() { return items.get(selected); }

    public boolean contains(ItemStack stack) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            var held = getItem(slot);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) return true;
        }
        return false;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int slot = 0; slot < items.size(); slot++)
            if (!items.get(slot).isEmpty() && ItemStack.isSameItemSameComponents(items.get(slot), stack)) return slot;
        return -1;
    }

    /** Merges the stack into matching stacks, then free main slots; true when any of it was taken. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Merges into main slots in order; the game tries the selected slot and the offhand first,
        // and puts a damaged stack whole into a free slot.
        for (var held : items) {
            if (stack.isEmpty()) break;
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(Math.max(0, moved));
                stack.shrink(Math.max(0, moved));
            }
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(slot, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        return stack.getCount() < before;
    }
}
