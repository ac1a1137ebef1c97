/*
 * Defines the server config spec and the getters the enchantment code reads. The static block
 * builds the spec: a top-level preset, one on/off switch per Definition constant under
 * "enchantments", and numeric, Lumberjack, PvP and Disarming options under "effects". The numeric
 * getters pass the raw configured value through the active BalancePreset, so callers see
 * preset-adjusted numbers rather than the file values. The enabled flags, sneaking rule, PvP flag
 * and protected item list are returned unchanged.
 */
package com.zallatec.enchantmentsreforged.config;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ServerConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<BalancePreset> PRESET;
    /**
     * Filled for every Definition constant in the static block, so lookups in enabled and
     * enabledOption always find an entry.
     */
    private static final Map<Definition, ModConfigSpec.BooleanValue> ENABLED = new EnumMap<>(Definition.class);
    public static final ModConfigSpec.BooleanValue PVP;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DISARMING_PROTECTED_ITEMS;
    public static final ModConfigSpec.BooleanValue LUMBERJACK_REQUIRES_SNEAKING;
    public static final ModConfigSpec.DoubleValue STRENGTH;
    public static final ModConfigSpec.DoubleValue CHANCE;
    public static final ModConfigSpec.IntValue COOLDOWN;
    public static final ModConfigSpec.IntValue SEARCH_RADIUS;
    public static final ModConfigSpec.IntValue BLOCK_CAP;

    static {
        var builder = new ModConfigSpec.Builder();
        // Defined before any push, so the preset sits at the top level of the file.
        PRESET = builder.comment("Shared balance profile. Per-enchantment switches and the PvP opt-in remain independent.")
                .defineEnum("preset", BalancePreset.VANILLA_PLUS);
        builder.push("enchantments");
        // Each key is the definition's id plus "Enabled", and each defaults to true, so every
        // enchantment is active unless switched off.
        for (var d : Definition.values()) ENABLED.put(d, builder.comment("Enable the " + d.displayName() + " enchantment's effects.")
                .define(d.id() + "Enabled", true));
        builder.pop();
        builder.push("effects");
        // defineInRange restricts the value to 0 to 2, with 1.0 as the default.
        STRENGTH = builder.comment("Global effect scale; each mechanic still enforces its own safety cap.")
                .defineInRange("strength", 1.0D, 0.0D, 2.0D);
        CHANCE = builder.comment("Base chance for chance-based effects; each effect applies its own level scaling.")
                .defineInRange("chance", 0.12D, 0.0D, 1.0D);
        // At 20 ticks per second, the default of 100 is 5 seconds and the upper limit of 72000 is
        // one hour.
        COOLDOWN = builder.defineInRange("cooldownTicks", 100, 1, 72000);
        SEARCH_RADIUS = builder.defineInRange("entitySearchRadius", 6, 1, 16);
        BLOCK_CAP = builder.defineInRange("connectedBlockCap", 64, 1, 128);
        LUMBERJACK_REQUIRES_SNEAKING = builder.comment("Require sneaking to activate Lumberjack; disabling this makes log harvesting automatic.")
                .define("lumberjackRequiresSneaking", true);
        PVP = builder.comment("Allow player-versus-player effects, including Disarming.").define("enablePvP", false);
        // The validator accepts only strings that parse as a ResourceLocation; the default
        // protects only the totem of undying.
        DISARMING_PROTECTED_ITEMS = builder.comment("Item registry IDs that Disarming must never move out of a player's hand.")
                .defineList("disarmingProtectedItems", () -> List.of("minecraft:totem_of_undying"), null,
                        value -> value instanceof String text && ResourceLocation.tryParse(text) != null);
        builder.pop();
        SPEC = builder.build();
    }

    private ServerConfig() {}
    public static boolean enabled(Definition d) { return ENABLED.get(d).get(); }
    static ModConfigSpec.BooleanValue enabledOption(Definition d) { return ENABLED.get(d); }
    public static BalancePreset preset() { return PRESET.get(); }
    /**
     * The preset, not the caller, decides how the raw value maps to the effective one; the same
     * pattern holds for chance, cooldown, search radius and block cap.
     */
    public static double strength() { return preset().strength(STRENGTH.get()); }
    public static double chance() { return preset().chance(CHANCE.get()); }
    public static int cooldown() { return preset().cooldown(COOLDOWN.get()); }
    public static int searchRadius() { return preset().searchRadius(SEARCH_RADIUS.get()); }
    public static int blockCap() { return preset().blockCap(BLOCK_CAP.get()); }
    public static boolean lumberjackRequiresSneaking() { return LUMBERJACK_REQUIRES_SNEAKING.get(); }

    public static boolean pvp() { return PVP.get(); }
    public static boolean disarmingItemProtected(ItemStack stack) {
        // An empty stack counts as protected, so a caller that honors this result leaves an empty
        // hand alone.
        if (stack.isEmpty()) return true;
        for (var id : DISARMING_PROTECTED_ITEMS.get()) {
            // Ids that fail to parse or name no registered item are skipped; the first entry
            // matching the stack's item returns true.
            var key = ResourceLocation.tryParse(id);
            if (key != null && BuiltInRegistries.ITEM.getOptional(key).filter(stack::is).isPresent()) {
                return true;
            }
        }
        return false;
    }
}
