// Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, box, motion and the plain state flags
// the mod reads. Fields the game's physics would set are set by the host through setters here.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Entity {
    private UUID uuid = UUID.randomUUID();
    private final Level level;
    private RandomSource random = RandomSource.create();
    private double x, y, z;
    private float yRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed, onGround, sprinting, shiftKeyDown, inWater;
    private FluidType eyeFluid;
    private int ticksFrozen, remainingFireTicks, airSupply = 300;
    protected float width = .6F, height = 1.8F;
    public int tickCount;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    public boolean isInPowderSnow;

    protected Entity(Level level) {
        this.level = level;
    }

    public UUID getUUID() { return uuid; }
    /** As the client does for its copy of a server entity. */
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public RandomSource getRandom() { return random; }
    public void setRandom(RandomSource random) { this.random = random; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + height * .85; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    public float getBbHeight() { return height; }
    public AABB getBoundingBox() { return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    /** The block the entity stands on: the one 0.2 below its feet. */
    public BlockPos getOnPos() { return BlockPos.containing(x, y - .2, z); }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    /** Removes the entity from its level. */
    public void discard() {
        if (removed) return;
        removed = true;
        level.removeEntity(this);
    }
    /**
     * Always false here; the game returns a flag that can be set.
     */
    public boolean isInvulnerable() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isInWater() { return inWater; }
    public void setInWater(boolean inWater) { this.inWater = inWater; }
    /**
     * Any rain in the level counts here; the game checks rain at the entity's own position, and
     * bubble columns too.
     */
    public boolean isInWaterOrRain() { return inWater || level.isRaining(); }
    public boolean isFreezing() { return isInPowderSnow; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticksFrozen) { this.ticksFrozen = ticksFrozen; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int airSupply) { this.airSupply = airSupply; }
    public int getMaxAirSupply() { return 300; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    /** Sounds are not played here. */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    public boolean isEyeInFluidType(FluidType type) { return type != null && type == eyeFluid; }
    public void setEyeInFluidType(FluidType type) { eyeFluid = type; }

    /** One game tick of this entity. */
    public void tick() {
        // Only the tick count and fire time change here; the game also moves the entity and, among
        // much else, deals fire damage.
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }
}
