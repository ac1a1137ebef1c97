/*
 * Mod entry point: its constructor registers the server config spec with the mod loading context,
 * then hands the enchantment deferred register to the mod event bus so the entries are created at
 * registration time.
 */
package com.zallatec.enchantmentsreforged.platform.forge;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(EnchantmentsReforgedForge.MOD_ID)
public final class EnchantmentsReforgedForge {
    public static final String MOD_ID = "enchantmentsreforged";

    public EnchantmentsReforgedForge() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ForgeServerConfig.SPEC);
        ForgeEnchantments.REGISTER.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
