/*
 * Fabric entry point that, on initialization, has each platform feature class register its event
 * hooks, calling them one after another in the listed order.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211;

import net.fabricmc.api.ModInitializer;

public final class EnchantmentsReforgedFabric211 implements ModInitializer {
    @Override
    public void onInitialize() {
        Fabric211AdvancedCombat.register();
        Fabric211Combat.register();
        Fabric211MovementEvents.register();
        Fabric211Magnetism.register();
        Fabric211MiningEvents.register();
        Fabric211RecoveryEvents.register();
        Fabric211EnduranceState.register();
    }
}
