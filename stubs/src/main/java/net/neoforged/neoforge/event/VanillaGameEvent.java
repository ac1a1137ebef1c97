// Stand-in for NeoForge's net.neoforged.neoforge.event.VanillaGameEvent: a vibration-making game event.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Holds no level, position or context, which NeoForge's event also carries.
 */
public class VanillaGameEvent extends Event implements ICancellableEvent {
    private final Holder<GameEvent> vanillaEvent;
    private final Entity cause;

    public VanillaGameEvent(Holder<GameEvent> vanillaEvent, Entity cause) {
        this.vanillaEvent = vanillaEvent;
        this.cause = cause;
    }

    public Holder<GameEvent> getVanillaEvent() { return vanillaEvent; }
    public Entity getCause() { return cause; }
}
