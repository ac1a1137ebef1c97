/*
 * Registers this mod's enchantment register on the mod event bus so its entries are added while
 * the game loads, and registers the server config spec under the file name
 * enchantmentsreforged-server.toml.
 */
package com.zallatec.enchantmentsreforged.platform.forge18;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(EnchantmentsReforgedForge18.MOD_ID)
public final class EnchantmentsReforgedForge18 {
    public static final String MOD_ID = "enchantmentsreforged";

    public EnchantmentsReforgedForge18() {
        Forge18Enchantments.REGISTER.register(FMLJavaModLoadingContext.get().getModEventBus());
        ModLoadingContext.get().registerConfig(
            ModConfig.Type.SERVER,
            Forge18ServerConfig.SPEC,
            MOD_ID + "-server.toml"
        );
    }
}
