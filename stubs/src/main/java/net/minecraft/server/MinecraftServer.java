// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: its registries, loot tables, recipes and levels.
// tickServer() ticks each level, then posts ServerTickEvent.Post; stopServer() posts ServerStoppedEvent.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private final RecipeManager recipeManager = new RecipeManager();
    private final List<ServerLevel> levels = new ArrayList<>();

    public MinecraftServer(RegistryAccess registryAccess, ReloadableServerRegistries.Holder reloadableRegistries) {
        this.registryAccess = registryAccess;
        this.reloadableRegistries = reloadableRegistries;
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public RecipeManager getRecipeManager() { return recipeManager; }

    public ServerLevel createLevel() {
        var level = new ServerLevel(this);
        levels.add(level);
        return level;
    }

    public void tickServer() {
        for (var level : levels) level.tick();
        // Only Post is posted; the game also posts ServerTickEvent.Pre before ticking.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    public void stopServer() {
        // Only ServerStoppedEvent is posted here; the game also posts ServerStoppingEvent and
        // saves its levels before it.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }
}
