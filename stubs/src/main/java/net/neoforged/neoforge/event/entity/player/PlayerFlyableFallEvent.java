// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerFlyableFallEvent: a fall by a player
// who may fly, with its damage multiplier.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerFlyableFallEvent extends PlayerEvent {
    private float multiplier;

    public PlayerFlyableFallEvent(Player player, float multiplier) {
        super(player);
        this.multiplier = multiplier;
    }

    public float getMultiplier() { return multiplier; }
    public void setMultiplier(float multiplier) { this.multiplier = multiplier; }
}
