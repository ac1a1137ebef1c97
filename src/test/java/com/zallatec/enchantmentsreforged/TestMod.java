package com.zallatec.enchantmentsreforged;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import standin.Launcher;

/** Loads the mod through the stand-in launcher, as the game would, with config files written for the test. */
public final class TestMod {
    private static Launcher launcher;

    private TestMod() {}

    /** Loads the mod (once per JVM) and its configs from files holding these texts; null means no file. */
    public static Launcher load(String serverToml, String clientToml) {
        try {
            Path dir = Files.createTempDirectory("config");
            if (serverToml != null) Files.writeString(dir.resolve("enchantmentsreforged-server.toml"), serverToml);
            if (clientToml != null) Files.writeString(dir.resolve("enchantmentsreforged-client.toml"), clientToml);
            launcher = Launcher.load(dir);
            return launcher;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mod with every setting at its default. */
    public static Launcher load() {
        return load(null, null);
    }

    public static Holder<Enchantment> enchantment(String id) {
        var location = id.contains(":") ? ResourceLocation.parse(id) : ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", id);
        return (launcher == null ? load() : launcher).registries().registryOrThrow(Registries.ENCHANTMENT).getHolder(location).orElseThrow();
    }

    public static ItemStack enchanted(Item item, String id, int level) {
        var stack = new ItemStack(item);
        stack.enchant(enchantment(id), level);
        return stack;
    }
}
