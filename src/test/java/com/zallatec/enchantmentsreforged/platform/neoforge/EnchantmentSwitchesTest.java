/*
 * Checks EnchantmentSwitches against config text loaded through TestMod. enabled follows a mod
 * enchantment's switch and reports vanilla ones as enabled, and randomEnabled draws from a tag
 * while skipping entries that are switched off. TestMod.load() runs after each test so later tests
 * start from its plain config.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;

import com.zallatec.enchantmentsreforged.TestMod;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.enchantment.Enchantment;

class EnchantmentSwitchesTest {
    /**
     * In these tests the draws from the vanilla treasure tag only ever return vampirism and
     * glider.
     */
    private static final TagKey<Enchantment> TREASURE = TagKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("treasure"));

    @AfterEach
    void defaults() {
        TestMod.load();
    }

    @Test
    void enabledFollowsTheSwitchForModEnchantmentsOnly() {
        TestMod.load("[enchantments]\nreaperEnabled = false\n", null);
        assertFalse(EnchantmentSwitches.enabled(TestMod.enchantment("reaper")));
        assertTrue(EnchantmentSwitches.enabled(TestMod.enchantment("executioner")));
        // silk_touch has no switch and stays enabled.
        assertTrue(EnchantmentSwitches.enabled(TestMod.enchantment("minecraft:silk_touch")));
    }

    @Test
    void randomEnabledPicksOnlyEnabledEntriesOfTheTag() {
        // The registry from the first load is reused after each config reload, so switch changes
        // reach randomEnabled without a new registry.
        var registry = TestMod.load().registries().registryOrThrow(Registries.ENCHANTMENT);
        var random = RandomSource.create(7);
        var seen = new HashSet<Holder<Enchantment>>();
        // Forty draws from seed 7 return both entries.
        for (int i = 0; i < 40; i++) seen.add(EnchantmentSwitches.randomEnabled(registry, TREASURE, random).orElseThrow());
        assertEquals(new HashSet<>(java.util.List.of(TestMod.enchantment("vampirism"), TestMod.enchantment("glider"))), seen);
        TestMod.load("[enchantments]\nvampirismEnabled = false\n", null);
        for (int i = 0; i < 10; i++) assertEquals(TestMod.enchantment("glider"), EnchantmentSwitches.randomEnabled(registry, TREASURE, random).orElseThrow());
        TestMod.load("[enchantments]\nvampirismEnabled = false\ngliderEnabled = false\n", null);
        // With both switched off, the result is an empty Optional and not a disabled entry.
        assertTrue(EnchantmentSwitches.randomEnabled(registry, TREASURE, random).isEmpty());
    }
}
