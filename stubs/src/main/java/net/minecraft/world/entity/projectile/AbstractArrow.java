// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: damage, piercing, pick-up rule,
// the weapon it was fired from and the stack it gives back.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public AbstractArrow.Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private byte pierceLevel;
    private final ItemStack pickupItemStack;
    private final ItemStack firedFromWeapon;

    /**
     * This constructor takes no entity type, and it copies the weapon, so a null weapon fails here
     * while the game's AbstractArrow accepts one.
     */
    protected AbstractArrow(Level level, LivingEntity owner, ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        super(level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - .1, owner.getZ());
        this.pickupItemStack = pickupItemStack.copy();
        this.firedFromWeapon = firedFromWeapon.copy();
        if (owner instanceof Player player) pickup = player.isCreative() ? Pickup.CREATIVE_ONLY : Pickup.ALLOWED;
    }

    public ItemStack getWeaponItem() { return firedFromWeapon; }
    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }
    public byte getPierceLevel() { return pierceLevel; }
    public void setPierceLevel(byte pierceLevel) { this.pierceLevel = pierceLevel; }
    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }
}
