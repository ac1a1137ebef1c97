// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: what a projectile hit.
package net.minecraft.world.phys;

public abstract class HitResult {
}
