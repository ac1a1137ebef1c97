// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem (type only here).
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(int maxStackSize, int maxDamage) {
        super(maxStackSize, maxDamage);
    }
}
