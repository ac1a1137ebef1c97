// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode. destroyBlock() does what the game does
// when a player breaks a block: posts BlockEvent.BreakEvent, wears the held tool, removes the block, then posts
// BlockDropsEvent with the block's drops (and a copy of the tool as it was) and adds the drops to the level.
package net.minecraft.server.level;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        var state = level.getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        if (player.isCreative()) return level.removeBlock(pos, false);
        var tool = player.getMainHandItem();
        var toolBefore = tool.copy();
        if (state.getDestroySpeed(level, pos) != 0F) tool.hurtAndBreak(1, level, player, item -> {});
        if (!level.removeBlock(pos, false)) return false;
        var drops = new ArrayList<ItemEntity>();
        for (var stack : state.getBlock().getDrops(state))
            drops.add(new ItemEntity(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, stack));
        if (!NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, drops, player, toolBefore)).isCanceled())
            for (var drop : drops) level.addFreshEntity(drop);
        return true;
    }
}
