// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: every chunk is loaded until unloaded.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

public class ServerChunkCache {
    private final Set<Long> unloaded = new HashSet<>();

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    public boolean hasChunk(int x, int z) { return !unloaded.contains(key(x, z)); }
    public void unload(int x, int z) { unloaded.add(key(x, z)); }
}
