// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
    /**
     * Lacks the game's third operation, ADD_MULTIPLIED_TOTAL.
     */
    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE }
}
