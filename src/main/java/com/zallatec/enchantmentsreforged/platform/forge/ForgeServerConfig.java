/*
 * Builds the server config spec once in a static initializer and exposes typed accessors over it.
 * The preset sits at the top level, each catalog enchantment gets an on/off switch under
 * "enchantments", and the numeric tuning values and flags sit under "effects". The numeric getters
 * pass the raw value through the selected BalancePreset, while pvp, lumberjack sneaking and the
 * enable switches are returned as stored.
 */
package com.zallatec.enchantmentsreforged.platform.forge;

import com.zallatec.enchantmentsreforged.config.BalancePreset;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.EnumMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ForgeServerConfig {
    public static final ForgeConfigSpec SPEC;
    /**
     * Filled only from Definition.releaseCatalog(), so a definition outside the catalog has no
     * switch.
     */
    private static final Map<Definition,ForgeConfigSpec.BooleanValue> ENABLED = new EnumMap<>(Definition.class);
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
        PRESET = builder.comment("Shared balance profile; per-enchantment switches and PvP remain independent.").defineEnum("preset", BalancePreset.VANILLA_PLUS);
        builder.push("enchantments");
        for (Definition definition : Definition.releaseCatalog()) {
            ENABLED.put(definition, builder.comment("Enable the " + definition.displayName() + " enchantment's effects.")
                .define(definition.id() + "Enabled", true));
        }
        // pop closes "enchantments" before "effects" opens, which keeps the two groups as sibling
        // sections.
        builder.pop().push("effects");
        // Strength defaults to 1.0 within 0 to 2, chance to 0.12 within 0 to 1, cooldown to 100
        // ticks within 1 to 72000, and radius to 6 within 1 to 16.
        STRENGTH = builder.defineInRange("strength", 1.0, 0.0, 2.0);
        CHANCE = builder.defineInRange("chance", 0.12, 0.0, 1.0);
        COOLDOWN = builder.defineInRange("cooldownTicks", 100, 1, 72000);
        SEARCH_RADIUS = builder.defineInRange("entitySearchRadius", 6, 1, 16);
        BLOCK_CAP = builder.defineInRange("connectedBlockCap", 64, 1, 128);
        LUMBERJACK_REQUIRES_SNEAKING = builder.define("lumberjackRequiresSneaking", true);
        PVP = builder.define("enablePvP", false);
        builder.pop();
        SPEC = builder.build();
    }
    private ForgeServerConfig() {}
    /**
     * A definition without an entry makes ENABLED.get return null, and the following get() then
     * throws NullPointerException.
     */
    public static boolean enabled(Definition definition) { return ENABLED.get(definition).get(); }
    public static BalancePreset preset() { return PRESET.get(); }
    /**
     * The preset is read on each call, so a reloaded config takes effect without a restart.
     */
    public static double strength() { return preset().strength(STRENGTH.get()); }
    public static double chance() { return preset().chance(CHANCE.get()); }
    public static int cooldown() { return preset().cooldown(COOLDOWN.get()); }
    public static int searchRadius() { return preset().searchRadius(SEARCH_RADIUS.get()); }
    public static int blockCap() { return preset().blockCap(BLOCK_CAP.get()); }
    public static boolean pvp() { return PVP.get(); }
    public static boolean lumberjackRequiresSneaking() { return LUMBERJACK_REQUIRES_SNEAKING.get(); }
}
