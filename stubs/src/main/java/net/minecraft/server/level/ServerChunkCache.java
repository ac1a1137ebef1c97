// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: every chunk is loaded.
package net.minecraft.server.level;

public class ServerChunkCache {
    public boolean hasChunk(int x, int z) { return true; }
}
