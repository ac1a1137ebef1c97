// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: vibration-making game events.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class GameEvent {
    public static final Holder.Reference<GameEvent> STEP = register("step");
    public static final Holder.Reference<GameEvent> HIT_GROUND = register("hit_ground");

    private GameEvent() {}

    /** What caused a game event. */
    public record Context(Entity sourceEntity) {}

    private static Holder.Reference<GameEvent> register(String path) {
        // Not added to any registry here; the game registers each event in its game event
        // registry.
        return new Holder.Reference<>(ResourceKey.create(Registries.GAME_EVENT, ResourceLocation.withDefaultNamespace(path)), new GameEvent());
    }
}
