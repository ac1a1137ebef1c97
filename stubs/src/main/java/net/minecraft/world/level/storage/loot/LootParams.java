// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: the level of one loot roll, built
// once its required parameters are given.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public final class LootParams {
    private final ServerLevel level;

    private LootParams(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() { return level; }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public Builder withLuck(float luck) {
            // Luck is dropped here, where the game keeps it for the roll.
            return this;
        }

        public LootParams create(LootContextParamSet set) {
            for (var required : set.required())
                if (!params.containsKey(required)) throw new IllegalArgumentException("Missing required parameter " + required.name());
            // Only the level is kept, so the given parameters never reach the roll, unlike the
            // game.
            return new LootParams(level);
        }
    }
}
