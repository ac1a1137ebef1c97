// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownTrident: the trident is weapon and pick-up.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(Level level, LivingEntity owner, ItemStack trident) {
        super(level, owner, trident, trident);
        setBaseDamage(8.0);
    }
}
