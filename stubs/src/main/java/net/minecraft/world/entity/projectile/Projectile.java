// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: an entity with an owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(Level level) {
        super(level);
        // Every projectile starts at a fixed 0.5 size here, whereas the game takes its size from
        // the entity type.
        width = .5F;
        height = .5F;
    }

    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }
}
