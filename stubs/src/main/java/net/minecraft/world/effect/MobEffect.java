// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (type only here).
package net.minecraft.world.effect;

public class MobEffect {
}
