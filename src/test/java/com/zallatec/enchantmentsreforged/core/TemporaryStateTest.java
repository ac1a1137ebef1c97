/*
 * Checks TemporaryState's timed bookkeeping through its public calls: take and ready for
 * cooldowns, arm with consume and consumeValue for values that pay out once, hit for chains on one
 * target, and prune for expiry. Each call is given a tick number, so the tests move time by
 * passing numbers.
 */
package com.zallatec.enchantmentsreforged.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class TemporaryStateTest {
    private final TemporaryState state = new TemporaryState();
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID();

    @Test
    void takeBlocksUntilTheCooldownEndsAndLastsAtLeastOneTick() {
        assertTrue(state.take("k", 100, 20));
        // A 20-tick cooldown taken at 100 still blocks 119 and is ready at 120.
        assertFalse(state.take("k", 119, 20));
        assertTrue(state.ready("k", 120));
        // A zero cooldown still blocks the same tick 5 and only frees tick 6.
        assertTrue(state.take("zero", 5, 0));
        assertFalse(state.take("zero", 5, 0));
        assertTrue(state.take("zero", 6, 0));
    }

    @Test
    void armedValuePaysOutOnceBeforeExpiry() {
        state.arm("k", 100, 100, 3);
        // Armed at 100 for 100 ticks, tick 199 is inside the window: the 3 pays once, then 0.
        assertEquals(3, state.consumeValue("k", 199));
        assertEquals(0, state.consumeValue("k", 199));
        state.arm("k", 100, 100);
        // Tick 200 is already past an arm from 100 lasting 100.
        assertFalse(state.consume("k", 200));
        // A negative value gives nothing to consume.
        state.arm("neg", 0, 10, -2);
        assertFalse(state.consume("neg", 1));
    }

    @Test
    void hitChainsGrowToTheCapAndRestart() {
        assertEquals(1, state.hit("m", a, 0, 50, 3));
        assertEquals(2, state.hit("m", a, 10, 50, 3));
        assertEquals(3, state.hit("m", a, 20, 50, 3));
        // The fourth hit on a stays at the cap of 3.
        assertEquals(3, state.hit("m", a, 30, 50, 3));
        // A new target restarts at 1, and the 50-tick gap from 40 to 90 restarts b at 1 again.
        assertEquals(1, state.hit("m", b, 40, 50, 3));
        assertEquals(1, state.hit("m", b, 90, 50, 3));
    }

    @Test
    void pruneDropsOnlyExpiredEntries() {
        state.arm("old", 0, 10, 2);
        state.arm("new", 0, 100, 2);
        state.take("cd", 0, 10);
        // Prune at 10 drops the arm and the cooldown that end at 10 but keeps the arm lasting
        // until 100.
        state.prune(10);
        assertTrue(state.ready("cd", 10));
        assertEquals(0, state.consumeValue("old", 0));
        assertEquals(2, state.consumeValue("new", 50));
    }
}
