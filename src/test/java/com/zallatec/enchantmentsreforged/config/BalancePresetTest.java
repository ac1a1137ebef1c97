/*
 * Pins BalancePreset's scalers. Strength and chance are scaled and then capped: RELAXED turns 1.0
 * into 1.15, 1.9 into the 2.0 cap, 0.12 into 0.144 and 0.9 into 1.0. Integer scalers round, then
 * clamp to fixed bounds.
 */
package com.zallatec.enchantmentsreforged.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BalancePresetTest {
    @Test
    void strengthAndChanceScaleWithCaps() {
        assertEquals(1.15, BalancePreset.RELAXED.strength(1.0), 1e-9);
        assertEquals(2.0, BalancePreset.RELAXED.strength(1.9), 1e-9);
        assertEquals(0.144, BalancePreset.RELAXED.chance(0.12), 1e-9);
        assertEquals(1.0, BalancePreset.RELAXED.chance(0.9), 1e-9);
        assertEquals(0.09, BalancePreset.HARDCORE.chance(0.12), 1e-9);
    }

    @Test
    void integerScalingsRoundThenClamp() {
        // HARDCORE cooldown turns 40 into 60, raises 0 to 1 and keeps 72000 at 72000, so it is
        // bounded at both ends. ADVENTURE turns a radius of 6 into 8 and a cap of 64 into 80, and
        // leaves 16 and 128 unchanged.
        assertEquals(60, BalancePreset.HARDCORE.cooldown(40));
        assertEquals(1, BalancePreset.HARDCORE.cooldown(0));
        assertEquals(72000, BalancePreset.HARDCORE.cooldown(72000));
        assertEquals(8, BalancePreset.ADVENTURE.searchRadius(6));
        assertEquals(16, BalancePreset.ADVENTURE.searchRadius(16));
        assertEquals(80, BalancePreset.ADVENTURE.blockCap(64));
        assertEquals(128, BalancePreset.ADVENTURE.blockCap(128));
        assertEquals(48, BalancePreset.HARDCORE.blockCap(64));
    }
}
