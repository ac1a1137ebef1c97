// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParam.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {
}
