// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server-side level of a MinecraftServer.
// Particles sent are counted, not drawn.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final Map<ParticleOptions, Integer> particlesSent = new HashMap<>();

    public ServerLevel(MinecraftServer server) {
        super(false, server.registryAccess());
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    public int sendParticles(ParticleOptions type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        particlesSent.merge(type, count, Integer::sum);
        // Returns the count asked for; the game returns how many players the particles were sent
        // to.
        return count;
    }

    public int particlesSent(ParticleOptions type) { return particlesSent.getOrDefault(type, 0); }
}
