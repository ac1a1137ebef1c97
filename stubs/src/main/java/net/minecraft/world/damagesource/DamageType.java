// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType (type only here).
package net.minecraft.world.damagesource;

public final class DamageType {
}
