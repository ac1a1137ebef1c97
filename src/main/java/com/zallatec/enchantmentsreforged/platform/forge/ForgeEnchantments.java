/*
 * Creates one deferred enchantment registration for each definition in Definition.releaseCatalog()
 * and exposes the resulting handles as a read-only map keyed by definition. Touching REGISTER from
 * the mod constructor runs this static block first, so every entry is already queued before the
 * register is attached to the bus.
 */
package com.zallatec.enchantmentsreforged.platform.forge;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeEnchantments {
    public static final DeferredRegister<Enchantment> REGISTER =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, EnchantmentsReforgedForge.MOD_ID);
    private static final EnumMap<Definition, RegistryObject<Enchantment>> ENTRIES = new EnumMap<>(Definition.class);
    public static final Map<Definition, RegistryObject<Enchantment>> ALL;

    static {
        for (Definition definition : Definition.releaseCatalog()) {
            // The supplier is lazy, so each ForgeVanillaPlusEnchantment is built only when the
            // registry fires; the map keeps the handle, which must not be resolved before then.
            ENTRIES.put(definition, REGISTER.register(definition.id(),
                    () -> new ForgeVanillaPlusEnchantment(definition)));
        }
        // ALL is a view over ENTRIES, so it iterates in Definition's enum order.
        ALL = Collections.unmodifiableMap(ENTRIES);
    }

    private ForgeEnchantments() {
    }
}
