// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    /**
     * Lists only required parameters, while the game's block set also allows optional ones.
     */
    public static final LootContextParamSet BLOCK = new LootContextParamSet(
            Set.of(LootContextParams.ORIGIN, LootContextParams.BLOCK_STATE, LootContextParams.TOOL));

    private LootContextParamSets() {}
}
