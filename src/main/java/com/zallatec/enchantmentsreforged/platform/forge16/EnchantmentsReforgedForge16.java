/*
 * Builds the mod object, attaching Forge16Enchantments.REGISTER to the mod event bus so the
 * enchantments it holds are registered through that bus.
 */
package com.zallatec.enchantmentsreforged.platform.forge16;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Forge mod entry point. */
@Mod(EnchantmentsReforgedForge16.MOD_ID)
public final class EnchantmentsReforgedForge16 {
    public static final String MOD_ID = "enchantmentsreforged";

    public EnchantmentsReforgedForge16() {
        Forge16Enchantments.REGISTER.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
