// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook. retrieve() reels in and returns the
// rod wear the game charges: 5 with an entity hooked, 2 when the hook lies on the ground, else 0.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FishingHook extends Projectile {
    private Entity hookedIn;

    public FishingHook(Player owner, Level level) {
        super(level);
        setOwner(owner);
        width = .25F;
        height = .25F;
    }

    public Player getPlayerOwner() { return getOwner() instanceof Player player ? player : null; }
    public Entity getHookedIn() { return hookedIn; }
    public void setHookedEntity(Entity entity) { hookedIn = entity; }

    public int retrieve(ItemStack rod) {
        Player player = getPlayerOwner();
        if (player == null) return 0;
        int wear = 0;
        if (hookedIn != null) {
            Vec3 pull = player.position().subtract(hookedIn.position()).scale(.1);
            hookedIn.setDeltaMovement(hookedIn.getDeltaMovement().add(pull));
            wear = 5;
        } else if (onGround()) {
            wear = 2;
        }
        if (!level().isClientSide) discard();
        return wear;
    }
}
