package com.zallatec.enchantmentsreforged.platform.neoforge;

import com.zallatec.enchantmentsreforged.config.ClientConfig;
import com.zallatec.enchantmentsreforged.config.ServerConfig;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/**
 * The mod id string is also the namespace of every data pack entry the handlers look up. The enchantments are
 * the data pack's JSON, and the handlers are @EventBusSubscriber classes that the loader registers, so only the
 * configs are registered here.
 */
@Mod(EnchantmentsReforgedNeoForge.MOD_ID)
public final class EnchantmentsReforgedNeoForge {
    public static final String MOD_ID = "enchantmentsreforged";

    public EnchantmentsReforgedNeoForge(ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
    }
}
