// Stand-in for Minecraft's net.minecraft.world.food.FoodData: a full food level and exhaustion.
package net.minecraft.world.food;

public class FoodData {
    private float exhaustionLevel;

    public int getFoodLevel() { return 20; }
    public float getExhaustionLevel() { return exhaustionLevel; }
    public void addExhaustion(float exhaustion) { exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40F); }
}
