/*
 * Wraps a disarm between two players as a cancellable event. The item is copied when the event is
 * built and again on every read, so a listener cannot change the stored stack or the caller's
 * stack.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Cancellable event carrying the attacker, the victim and a copy of the disarmed item. */
public final class DisarmingEvent extends Event implements ICancellableEvent {
    private final Player attacker;
    private final Player victim;
    private final ItemStack item;

    public DisarmingEvent(Player attacker, Player victim, ItemStack item) {
        this.attacker = attacker;
        this.victim = victim;
        this.item = item.copy();
    }

    public Player attacker() { return attacker; }
    public Player victim() { return victim; }
    /**
     * A fresh copy on each call, so edits to the returned stack are not seen by later listeners.
     */
    public ItemStack item() { return item.copy(); }
}
