/*
 * Builds one ForgeConfigSpec in a static initializer and exposes its values through static getters
 * that read the current config on each call. The spec has a top-level preset, an "enchantments"
 * section with one switch per catalog definition, and an "effects" section of shared tuning
 * numbers. The five numeric getters pass the raw value through the selected BalancePreset, while
 * the enabled, PvP and sneaking getters return raw values. SPEC is the object handed to Forge; the
 * other fields are handles into it.
 */
package com.zallatec.enchantmentsreforged.platform.forge17;

import com.zallatec.enchantmentsreforged.config.BalancePreset;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.EnumMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

public final class Forge17ServerConfig {
    public static final ForgeConfigSpec SPEC;
    /**
     * Filled only for definitions in Definition.releaseCatalog(); enabled() on any other
     * definition finds no entry and throws NullPointerException.
     */
    private static final Map<Definition, ForgeConfigSpec.BooleanValue> ENABLED = new EnumMap<>(Definition.class);
    private static final ForgeConfigSpec.EnumValue<BalancePreset> PRESET;
    private static final ForgeConfigSpec.DoubleValue STRENGTH;
    private static final ForgeConfigSpec.DoubleValue CHANCE;
    private static final ForgeConfigSpec.IntValue COOLDOWN;
    private static final ForgeConfigSpec.IntValue SEARCH_RADIUS;
    private static final ForgeConfigSpec.IntValue BLOCK_CAP;
    private static final ForgeConfigSpec.BooleanValue PVP;
    private static final ForgeConfigSpec.BooleanValue LUMBERJACK_REQUIRES_SNEAKING;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Defined before any push, so the preset sits at the top level of the config rather than
        // inside a section.
        PRESET = builder.comment("Shared balance profile; per-enchantment switches and PvP remain independent.")
                .defineEnum("preset", BalancePreset.VANILLA_PLUS);
        builder.push("enchantments");
        for (Definition def : Definition.releaseCatalog()) {
            // Each key is the definition id followed by "Enabled", and every switch defaults to
            // true.
            ENABLED.put(def, builder.comment("Enable the " + def.displayName() + " enchantment's effects.").define(def.id() + "Enabled", true));
        }
        // Closes "enchantments" and opens "effects" in one chain; the pop before build keeps the
        // pushes and pops balanced.
        builder.pop().push("effects");
        // Arguments are default, minimum, maximum; for example, chance defaults to 0.12 within 0
        // to 1.
        STRENGTH = builder.defineInRange("strength", 1.0D, 0.0D, 2.0D);
        CHANCE = builder.defineInRange("chance", 0.12D, 0.0D, 1.0D);
        COOLDOWN = builder.defineInRange("cooldownTicks", 100, 1, 72000);
        SEARCH_RADIUS = builder.defineInRange("entitySearchRadius", 6, 1, 16);
        BLOCK_CAP = builder.defineInRange("connectedBlockCap", 64, 1, 128);
        LUMBERJACK_REQUIRES_SNEAKING = builder.define("lumberjackRequiresSneaking", true);
        PVP = builder.define("enablePvP", false);
        builder.pop();
        SPEC = builder.build();
    }

    private Forge17ServerConfig() {
    }

    public static boolean enabled(Definition def) {
        return ENABLED.get(def).get();
    }

    public static BalancePreset preset() {
        return PRESET.get();
    }

    public static double strength() {
        // The spec's 0 to 2 bound applies to the raw value; the preset then derives the returned
        // number from it, and the other numeric getters work the same way.
        return preset().strength(STRENGTH.get());
    }

    public static double chance() {
        return preset().chance(CHANCE.get());
    }

    public static int cooldown() {
        return preset().cooldown(COOLDOWN.get());
    }

    public static int searchRadius() {
        return preset().searchRadius(SEARCH_RADIUS.get());
    }

    public static int blockCap() {
        return preset().blockCap(BLOCK_CAP.get());
    }

    public static boolean pvp() {
        return PVP.get();
    }

    public static boolean lumberjackRequiresSneaking() {
        return LUMBERJACK_REQUIRES_SNEAKING.get();
    }
}
