// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client's player and level, and whether Shift is
// held on the keyboard.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public ClientLevel level;
    public boolean shiftKeyDown;

    public static Minecraft getInstance() { return INSTANCE; }
}
