/*
 * Pins each Rules formula with hand-worked values at defaults and at scaled settings. Most groups
 * cover a plain case, a capped case, and the neutral result for level 0, zero stacks, zero
 * strength or bad input. Integer results are checked exactly; doubles within 1e-9 and floats
 * within 1e-5.
 */
package com.zallatec.enchantmentsreforged.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class RulesTest {
    /**
     * Each component is compared within a tolerance, since the normalising and rescaling leave
     * rounded doubles.
     */
    private static void assertVelocity(double x, double y, double z, Rules.Velocity v) {
        assertEquals(x, v.x(), 1e-9);
        assertEquals(y, v.y(), 1e-9);
        assertEquals(z, v.z(), 1e-9);
    }

    @Test
    void damageBonusesCapAndNeedLevelAndStacks() {
        // .05 x 1 x 1 x 1 is a 5% bonus, so 10 becomes 10.5.
        assertEquals(10.5F, Rules.addCappedDamageBonus(10F, 1, 1, .05, .18, 1), 1e-5);
        // .05 x 3 x 1 x 2 is .30, capped to .18, so the result is 11.8.
        assertEquals(11.8F, Rules.addCappedDamageBonus(10F, 3, 1, .05, .18, 2), 1e-5);
        assertEquals(10.75F, Rules.addCappedDamageBonus(10F, 3, 1, .025, .20, 1), 1e-5);
        // .025 x 3 x 3 is .225, capped to .20, so the result is 12.
        assertEquals(12.0F, Rules.addCappedDamageBonus(10F, 3, 3, .025, .20, 1), 1e-5);
        assertEquals(10F, Rules.addCappedDamageBonus(10F, 3, 0, .025, .20, 1), 1e-5);
        assertEquals(10F, Rules.addCappedDamageBonus(10F, 0, 1, .05, .18, 1), 1e-5);
    }

    @Test
    void activationChanceScalesWithConfiguredChanceAndCaps() {
        // .066 x 3 is .198, under the .25 cap; at level 4 it would be .264, which caps to .25.
        assertEquals(.198, Rules.activationChance(3, .066, .12, .12, 1, .25), 1e-9);
        assertEquals(.25, Rules.activationChance(4, .066, .12, .12, 1, .25), 1e-9);
        // The configured chance .144 over the base .12 is 1.2, so .08 x 2 x 1.2 x 1.15 gives
        // .2208.
        assertEquals(.2208, Rules.activationChance(2, .08, .144, .12, 1.15, .75), 1e-9);
        assertEquals(0, Rules.activationChance(0, .08, .12, .12, 1, .75), 1e-9);
        // A configured chance of 0 makes the ratio 0, so the result is 0 without any guard.
        assertEquals(0, Rules.activationChance(2, .08, 0, .12, 1, .75), 1e-9);
    }

    @Test
    void reductionsCapAndIgnoreLevelZero() {
        // 4 x .10 is .40, capped to .30, so 10 becomes 7.
        assertEquals(7.0F, Rules.reduceDamage(10F, 4, .10, .30, 1), 1e-5);
        // Strength scales perLevel before the cap: .12 x 2 is .24, so 10 becomes 7.6.
        assertEquals(7.6F, Rules.reduceDamage(10F, 1, .12, .35, 2), 1e-5);
        assertEquals(10F, Rules.reduceDamage(10F, 2, .12, .35, 0), 1e-5);
        assertEquals(10F, Rules.reduceDamage(10F, 0, .12, .35, 1), 1e-5);
        assertEquals(.24, Rules.reduction(2, .12, .30), 1e-9);
        assertEquals(.35, Rules.reduction(4, .10, .35), 1e-9);
        assertEquals(0, Rules.reduction(0, .12, .30), 1e-9);
    }

    @Test
    void chargedNeedsAFullSwing() {
        // Exactly 1.0 counts as charged; anything below, such as .99, does not.
        assertTrue(Rules.charged(1.0F));
        assertFalse(Rules.charged(.99F));
    }

    @Test
    void enduranceRampsWithTheStreakUpToTwelve() {
        assertEquals(.005, Rules.endurance(1, 1, 1), 1e-9);
        // .005 x 6 x 2 is .06.
        assertEquals(.06, Rules.endurance(6, 2, 1), 1e-9);
        assertEquals(.18, Rules.endurance(12, 3, 1), 1e-9);
        // A streak of 20 counts as 12, so .005 x 12 x 1 is .06.
        assertEquals(.06, Rules.endurance(20, 1, 1), 1e-9);
        assertEquals(0, Rules.endurance(0, 3, 1), 1e-9);
    }

    @Test
    void featherstepChanceScalesAndCaps() {
        assertEquals(.36, Rules.featherstepChance(3, .12, 1), 1e-9);
        // 1.0 x 3 is 3.0, clamped to a certainty of 1.
        assertEquals(1.0, Rules.featherstepChance(3, 1.0, 1.0), 1e-9);
        assertEquals(0, Rules.featherstepChance(0, .12, 1), 1e-9);
    }

    @Test
    void firmLineRoundsTheSavedWearByTheRoll() {
        // Level 1 removes .08 of 5, which is .4 with no whole point; a roll of .30 is under .4 and
        // takes one point off, while .50 does not.
        assertEquals(4, Rules.firmLineWear(5, 1, .30F, .12, 1));
        assertEquals(5, Rules.firmLineWear(5, 1, .50F, .12, 1));
        // Level 3 removes .16 of 10, which is 1.6: one whole point, plus a second when the roll is
        // under .6, so .50 gives 8 and .70 gives 9.
        assertEquals(8, Rules.firmLineWear(10, 3, .50F, .12, 1));
        assertEquals(9, Rules.firmLineWear(10, 3, .70F, .12, 1));
        assertEquals(5, Rules.firmLineWear(5, 0, .0F, .12, 1));
        assertEquals(0, Rules.firmLineWear(0, 3, .0F, .12, 1));
    }

    @Test
    void frostguardStepsDownOnItsPeriod() {
        // Level 1 at strength 1 gives a period of ceil(10 / 1) = 10, so tick 20 steps down and
        // tick 25 does not.
        assertEquals(99, Rules.frostguardFreezeTicks(100, 1, 1, 20, true));
        assertEquals(100, Rules.frostguardFreezeTicks(100, 1, 1, 25, true));
        // Level 3 counts as 2, so the period is 5 and tick 15 steps down.
        assertEquals(99, Rules.frostguardFreezeTicks(100, 3, 1, 15, true));
        // A scale of 2 x 2 = 4 gives ceil(2.5) = 3.
        assertEquals(99, Rules.frostguardFreezeTicks(100, 2, 2, 3, true));
        // A scale of .75 gives ceil(13.33) = 14.
        assertEquals(99, Rules.frostguardFreezeTicks(100, 1, .75, 14, true));
        // Zero strength makes the period Integer.MAX_VALUE, so tick 20 is not on it.
        assertEquals(100, Rules.frostguardFreezeTicks(100, 1, 0, 20, true));
        assertEquals(100, Rules.frostguardFreezeTicks(100, 1, 1, 20, false));
        assertEquals(0, Rules.frostguardFreezeTicks(0, 1, 1, 20, true));
    }

    @Test
    void deepLungsAddsAirOnItsIntervalUpToTheMaximum() {
        // Level 1 adds air every 80 ticks, so tick 160 adds a point and tick 161 does not.
        assertEquals(101, Rules.deepLungsAirSupply(100, 300, 1, 160, true));
        assertEquals(100, Rules.deepLungsAirSupply(100, 300, 1, 161, true));
        // Level 5 counts as 3, giving 80 / 3 = 26, so tick 52 is on the interval.
        assertEquals(101, Rules.deepLungsAirSupply(100, 300, 5, 52, true));
        assertEquals(300, Rules.deepLungsAirSupply(300, 300, 1, 80, true));
        assertEquals(100, Rules.deepLungsAirSupply(100, 300, 1, 80, false));
    }

    @Test
    void magnetismPullsWithACappedForceAndClampsTheSpeed() {
        // A delta of (3, 0, 4) has distance 5 and direction (.6, 0, .8); a pull of .025 gives
        // (.015, 0, .02).
        assertVelocity(.015, 0, .02, Rules.magnetismVelocity(0, 0, 0, 3, 0, 4, 1, 1));
        // Level 5 asks for .125 and is held to .075.
        assertVelocity(.045, 0, .06, Rules.magnetismVelocity(0, 0, 0, 3, 0, 4, 5, 1));
        // .8 plus .025 is .825, which is over .5, so the velocity is rescaled to a speed of
        // exactly .5.
        assertVelocity(.5, 0, 0, Rules.magnetismVelocity(.8, 0, 0, 1, 0, 0, 1, 1));
        // The delta's length is about .17, inside the 0.3 range, so the velocity comes back
        // unchanged.
        assertVelocity(.2, .1, 0, Rules.magnetismVelocity(.2, .1, 0, .1, .1, .1, 3, 1));
        // A NaN velocity makes the speed NaN, and the result is zeroed.
        assertVelocity(0, 0, 0, Rules.magnetismVelocity(Double.NaN, 0, 0, 1, 0, 0, 1, 1));
    }

    @Test
    void blockLimitsAndExcavatorShapes() {
        assertEquals(12, Rules.blockLimit("vein_miner", 3, 64));
        // Vein Miner at level 3 reaches 4 x 3 = 12, so a cap of 10 wins.
        assertEquals(10, Rules.blockLimit("vein_miner", 3, 10));
        assertEquals(1, Rules.blockLimit("excavator", 1, 64));
        assertEquals(8, Rules.blockLimit("excavator", 3, 64));
        // Excavator gives 8 from level 2 on, and the cap of 5 cuts that down.
        assertEquals(5, Rules.blockLimit("excavator", 2, 5));
        assertEquals(0, Rules.blockLimit("vein_miner", 0, 64));
        assertThrows(IllegalArgumentException.class, () -> Rules.blockLimit("other", 1, 64));
        assertEquals(List.of(new Rules.Offset(0, 1, 0)), Rules.excavatorOffsets(1));
        // x runs in the outer loop and y in the inner one, and the centre is skipped, which gives
        // this order.
        assertEquals(List.of(new Rules.Offset(-1, -1, 0), new Rules.Offset(-1, 0, 0), new Rules.Offset(-1, 1, 0),
                new Rules.Offset(0, -1, 0), new Rules.Offset(0, 1, 0), new Rules.Offset(1, -1, 0),
                new Rules.Offset(1, 0, 0), new Rules.Offset(1, 1, 0)), Rules.excavatorOffsets(2));
        assertTrue(Rules.excavatorOffsets(0).isEmpty());
    }

    @Test
    void nearestSortsStablyAndLimits() {
        List<Integer> input = new ArrayList<>(List.of(5, 1, 4, 2, 3));
        assertEquals(List.of(1, 2, 3), Rules.nearest(input, Comparator.naturalOrder(), 3));
        // The caller's list keeps its order because the sort runs on a copy.
        assertEquals(List.of(5, 1, 4, 2, 3), input);
        assertEquals(List.of(1, 2), Rules.nearest(List.of(2, 1), Comparator.naturalOrder(), 5));
        assertTrue(Rules.nearest(List.of(1, 2), Comparator.<Integer>naturalOrder(), 0).isEmpty());
        List<String> ties = List.of("a1", "b1", "c0");
        // Sorting by the second character puts c0 first; a1 and b1 tie, and the stable sort keeps
        // a1 ahead as in the input.
        assertEquals(List.of("c0", "a1"), Rules.nearest(ties, Comparator.comparing(s -> s.charAt(1)), 2));
    }

    @Test
    void nightwalkerLiftsColoursAndKeepsAlpha() {
        assertEquals(0xFF333333, Rules.nightwalkerPixel(0xFF000000, 1));
        // 0x10 + 0x33 is 0x43, while 0xE0 and 0xF0 pass 0xFF and are capped at 0xFF.
        assertEquals(0xFF43FFFF, Rules.nightwalkerPixel(0xFF10E0F0, 1));
        assertEquals(0xFFFFFFFF, Rules.nightwalkerPixel(0xFFFFFFFF, 1));
        // The alpha of 0x80 is kept, and each colour byte gains 0x33.
        assertEquals(0x80435363, Rules.nightwalkerPixel(0x80102030, 1));
        assertEquals(0x80102030, Rules.nightwalkerPixel(0x80102030, 0));
    }

    @Test
    void oreFamilyStripsOnePrefixAndKeepsTheNamespace() {
        assertEquals("minecraft:iron_ore", Rules.oreFamily("minecraft", "deepslate_iron_ore"));
        assertEquals("minecraft:gold_ore", Rules.oreFamily("minecraft", "nether_gold_ore"));
        assertEquals("minecraft:ancient_debris", Rules.oreFamily("minecraft", "ancient_debris"));
        assertEquals("mymod:tin_ore", Rules.oreFamily("mymod", "deepslate_tin_ore"));
        // Only the leading deepslate_ is stripped, so the nether_ left after it stays.
        assertEquals("minecraft:nether_x", Rules.oreFamily("minecraft", "deepslate_nether_x"));
    }

    @Test
    void projectileDamageIgnoresNaNDistanceAndZeroLevels() {
        assertEquals(6, Rules.projectileDamage(6, 0, 0, 1, Double.NaN, 0, 1), 1e-9);
        assertEquals(6, Rules.projectileDamage(6, 0, 0, 1, 30, 0, 1), 1e-9);
        assertEquals(6, Rules.projectileDamage(6, 0, 0, 1, Double.NaN, 3, 1), 1e-9);
        assertEquals(6, Rules.projectileDamage(6, 3, 0, 1, Double.NaN, 0, 1), 1e-9);
        // One hit means hits - 1 = 0, so the mark adds nothing.
        assertEquals(6, Rules.projectileDamage(6, 1, 2, 1, Double.NaN, 0, 1), 1e-9);
        // .025 x 2 x (3 - 1) is .10, so 6 becomes 6.6.
        assertEquals(6 * 1.1, Rules.projectileDamage(6, 3, 2, 1, Double.NaN, 0, 1), 1e-9);
        // Longshot at .005 x 40 x 3 is .60, capped to .25, and that multiplies the mark's 1.1.
        assertEquals(6 * 1.1 * 1.25, Rules.projectileDamage(6, 3, 2, 1, 40, 3, 1), 1e-9);
    }

    @Test
    void quickdrawNeverLowersTheCharge() {
        assertEquals(11, Rules.quickdrawCharge(10, 1, 1));
        // 19 x 1.2 is 22.8, which floors to 22.
        assertEquals(22, Rules.quickdrawCharge(19, 2, 1));
        // At zero strength the floor of 10 x 1 is 10, so the charge is kept rather than lowered.
        assertEquals(10, Rules.quickdrawCharge(10, 2, 0));
        assertEquals(0, Rules.quickdrawCharge(0, 2, 1));
    }
}
