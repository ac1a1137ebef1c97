// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: the data pack's loot tables.
package net.minecraft.server;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static final class Holder {
        private final Map<ResourceLocation, LootTable> lootTables;

        public Holder(Map<ResourceLocation, LootTable> lootTables) {
            this.lootTables = Map.copyOf(lootTables);
        }

        /** An unknown table is empty, as in the game. */
        public LootTable getLootTable(ResourceKey<LootTable> key) { return lootTables.getOrDefault(key.location(), LootTable.EMPTY); }
    }
}
