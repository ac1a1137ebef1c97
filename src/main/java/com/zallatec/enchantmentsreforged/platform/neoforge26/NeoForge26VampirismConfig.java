/*
 * Defines the NeoForge config spec in a static block: every option sits under the "effects"
 * section, with defaults and allowed ranges. Chance ranges from 0 to 1 (default 0.12), strength
 * from 0 to 2 (default 1.0) and cooldown from 1 to 72,000 ticks (default 100).
 */
package com.zallatec.enchantmentsreforged.platform.neoforge26;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NeoForge26VampirismConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.BooleanValue REAPER_ENABLED;
    public static final ModConfigSpec.BooleanValue CUSHIONING_ENABLED;
    public static final ModConfigSpec.BooleanValue SOFT_LANDING_ENABLED;
    public static final ModConfigSpec.BooleanValue SECOND_WIND_ENABLED;
    public static final ModConfigSpec.BooleanValue LAST_STAND_ENABLED;
    public static final ModConfigSpec.BooleanValue MOLTEN_SKIN_ENABLED;
    public static final ModConfigSpec.BooleanValue PVP;
    public static final ModConfigSpec.DoubleValue CHANCE;
    public static final ModConfigSpec.DoubleValue STRENGTH;
    public static final ModConfigSpec.IntValue COOLDOWN;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("effects");
        ENABLED = builder.define("vampirismEnabled", true);
        REAPER_ENABLED = builder.define("reaperEnabled", true);
        CUSHIONING_ENABLED = builder.define("cushioningEnabled", true);
        SOFT_LANDING_ENABLED = builder.define("softLandingEnabled", true);
        SECOND_WIND_ENABLED = builder.define("secondWindEnabled", true);
        LAST_STAND_ENABLED = builder.define("lastStandEnabled", true);
        MOLTEN_SKIN_ENABLED = builder.define("moltenSkinEnabled", true);
        // PvP defaults to off, and the combat and projectile handlers read it to decide whether
        // players can be targets.
        PVP = builder.define("enablePvP", false);
        CHANCE = builder.defineInRange("chance", 0.12, 0.0, 1.0);
        STRENGTH = builder.defineInRange("strength", 1.0, 0.0, 2.0);
        COOLDOWN = builder.defineInRange("cooldownTicks", 100, 1, 72_000);
        builder.pop();
        SPEC = builder.build();
    }

    private NeoForge26VampirismConfig() {}
}
