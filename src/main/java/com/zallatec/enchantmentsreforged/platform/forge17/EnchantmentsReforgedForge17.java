/*
 * Sets up the mod when it loads. The enchantment register is attached to the mod event bus, and
 * the server config spec is registered under its own file name.
 */
package com.zallatec.enchantmentsreforged.platform.forge17;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(EnchantmentsReforgedForge17.MOD_ID)
public final class EnchantmentsReforgedForge17 {
  public static final String MOD_ID = "enchantmentsreforged";

  public EnchantmentsReforgedForge17() {
    Forge17Enchantments.REGISTER.register(FMLJavaModLoadingContext.get().getModEventBus());
    ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, Forge17ServerConfig.SPEC, "enchantmentsreforged-server.toml");
  }
}
