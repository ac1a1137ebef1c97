// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack with a pick-up delay.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.item = item;
        width = .25F;
        height = .25F;
        setPos(x, y, z);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }
    public Entity getOwner() { return thrower == null ? null : level().getEntity(thrower); }

    @Override public void tick() {
        super.tick();
        // Counts down even at 32767, which the game treats as an infinite delay; there is no
        // despawn ageing either.
        if (pickupDelay > 0) pickupDelay--;
    }
}
