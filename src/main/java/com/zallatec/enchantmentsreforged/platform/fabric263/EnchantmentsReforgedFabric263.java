/*
 * Server entry point for the mod. It calls the register method of the combat, advanced combat,
 * reaper and mining handler classes. It clears a player's endurance state on disconnect. At the
 * end of every server tick, it runs the per-player passive checks for each online player.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerPlayer;

public final class EnchantmentsReforgedFabric263 implements ModInitializer {
    public static final String MOD_ID = "enchantmentsreforged";

    @Override
    public void onInitialize() {
        Fabric263Combat.register();
        Fabric263AdvancedCombat.register();
        Fabric263Reaper.register();
        Fabric263MiningEvents.register();
        // The player's UUID is passed as the key, so endurance state is released as soon as the
        // connection closes.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                Fabric263EnduranceState.logout(handler.player.getUUID()));

        // Passive enchantments need recurring server-side checks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The four checks run in this fixed order, once per tick, for each player listed at
            // that moment.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                Fabric263Trailblazer.playerTick(player);
                Fabric263Magnetism.playerTick(player);
                Fabric263Recovery.playerTick(player);
                Fabric263EnduranceState.validateHeldTool(player);
            }
        });
    }
}
