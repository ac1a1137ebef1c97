// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: a registered config, its type and file name.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
    public enum Type {
        CLIENT, SERVER;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
}
