/*
 * Decides whether an enchantment is switched on by this mod's server config, and picks a uniformly
 * random enabled enchantment from a tag. Enchantments from other namespaces, and holders without a
 * key, always count as enabled.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import com.zallatec.enchantmentsreforged.config.ServerConfig;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.enchantment.Enchantment;

/** Server-side enablement checks for enchantments. */
public final class EnchantmentSwitches {
    private EnchantmentSwitches() {
    }

    /** Non-Reforged enchantments are never disabled by Reforged's config. */
    public static boolean enabled(Holder<Enchantment> holder) {
        // The key path is upper-cased and looked up as a Definition constant. Definition.valueOf
        // throws IllegalArgumentException when no constant has that name.
        return holder.unwrapKey()
            .filter(key -> key.location().getNamespace().equals("enchantmentsreforged"))
            .map(key -> Definition.valueOf(key.location().getPath().toUpperCase(Locale.ROOT)))
            .map(ServerConfig::enabled)
            .orElse(true);
    }

    /**
     * Selects one item by reservoir sampling. The n-th enabled holder replaces the current choice
     * with probability 1/n, which gives every enabled holder an equal chance. With three enabled
     * holders, the third is kept with probability 1/3. An empty tag, or a tag with no enabled
     * holders, yields an empty Optional.
     */
    public static Optional<Holder<Enchantment>> randomEnabled(Registry<Enchantment> registry,
            TagKey<Enchantment> tag, RandomSource random) {
        Holder<Enchantment> selected = null;
        int eligible = 0;
        for (Holder<Enchantment> holder : registry.getTagOrEmpty(tag)) {
            if (!enabled(holder)) continue;
            eligible++;
            if (random.nextInt(eligible) == 0) selected = holder;
        }
        return Optional.ofNullable(selected);
    }
}
