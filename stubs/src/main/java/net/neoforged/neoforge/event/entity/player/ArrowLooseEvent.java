// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ArrowLooseEvent: a bow released after
// charging for some ticks.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Lacks the hasAmmo flag that NeoForge's event carries.
 */
public class ArrowLooseEvent extends Event implements ICancellableEvent {
    private final Player player;
    private final ItemStack bow;
    private final Level level;
    private int charge;

    public ArrowLooseEvent(Player player, ItemStack bow, Level level, int charge) {
        this.player = player;
        this.bow = bow;
        this.level = level;
        this.charge = charge;
    }

    public Player getEntity() { return player; }
    public ItemStack getBow() { return bow; }
    public Level getLevel() { return level; }
    public int getCharge() { return charge; }
    public void setCharge(int charge) { this.charge = charge; }
}
