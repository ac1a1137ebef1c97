/*
 * Sets up the mod when it is constructed: it attaches the enchantment registry to the mod event
 * bus and registers the server configuration file under a fixed name.
 */
package com.zallatec.enchantmentsreforged.platform.forge19;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(EnchantmentsReforgedForge19.MOD_ID)
public final class EnchantmentsReforgedForge19 {

    public static final String MOD_ID = "enchantmentsreforged";

    public EnchantmentsReforgedForge19() {
        // Attaching the deferred register to the mod event bus is what lets the enchantment
        // suppliers run when registration happens.
        Forge19Enchantments.REGISTER.register(FMLJavaModLoadingContext.get().getModEventBus());
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER,
                ForgeServerConfig.SPEC,
                "enchantmentsreforged-server.toml");
    }
}
