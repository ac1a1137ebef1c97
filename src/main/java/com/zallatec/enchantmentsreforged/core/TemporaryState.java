/*
 * Keeps short-lived per-key timers measured in game ticks. One kind is a cooldown, which take
 * starts and ready checks. Another is a one-shot armed value, which arm sets and consumeValue pays
 * out once before its deadline. A third is a hit chain, which counts consecutive hits on the same
 * target. Cooldowns and armed values share the expiry map, so a key used for both kinds would
 * interfere. prune drops every entry whose time has passed.
 */
package com.zallatec.enchantmentsreforged.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TemporaryState {
    private final Map<String, Long> expiry = new HashMap<>();
    private final Map<String, Integer> values = new HashMap<>();
    private final Map<String, Chain> chains = new HashMap<>();

    public record Chain(UUID target, int hits, long expiry) {}

    /**
     * A key that was never set counts as ready, because the default Long.MIN_VALUE is at or below
     * any tick.
     */
    public boolean ready(String key, long now) {
        return expiry.getOrDefault(key, Long.MIN_VALUE) <= now;
    }

    /**
     * Starts a cooldown only when the key is ready, and raises ticks below 1 to 1. For example,
     * take at tick 100 with 0 ticks blocks the key until tick 101.
     */
    public boolean take(String key, long now, int ticks) {
        if (!ready(key, now)) {
            return false;
        }
        expiry.put(key, now + Math.max(1, ticks));
        return true;
    }

    public void arm(String key, long now, int ticks) {
        arm(key, now, ticks, 1);
    }

    /**
     * Negative values are stored as 0, which consume then treats as not armed.
     */
    public void arm(String key, long now, int ticks, int value) {
        expiry.put(key, now + ticks);
        values.put(key, Math.max(0, value));
    }

    public boolean consume(String key, long now) {
        return consumeValue(key, now) > 0;
    }

    /**
     * Removes the key whether or not it is still live, so each arm pays out at most once. The
     * value is returned only when the deadline is strictly after now: armed at 100 for 80 ticks,
     * it pays at 179 but gives 0 at 180.
     */
    public int consumeValue(String key, long now) {
        Long end = expiry.remove(key);
        int value = values.getOrDefault(key, 0);
        values.remove(key);
        return end != null && end > now ? value : 0;
    }

    /**
     * The count grows only while the same target is hit before the last deadline, and it stops at
     * cap; a different target or a lapsed chain restarts at 1. Every call moves the deadline to
     * now plus timeout, so with cap 4 one target yields 1, 2, 3, 4, 4.
     */
    public int hit(String key, UUID target, long now, int timeout, int cap) {
        Chain old = chains.get(key);
        int hits = old != null && old.target.equals(target) && old.expiry > now
                ? Math.min(cap, old.hits + 1)
                : 1;
        chains.put(key, new Chain(target, hits, now + timeout));
        return hits;
    }

    public void prune(long now) {
        // Keys are gathered first because removing from a HashMap while iterating its entry set
        // throws.
        List<String> expired = new ArrayList<>();
        for (Map.Entry<String, Long> entry : expiry.entrySet()) {
            if (entry.getValue() <= now) {
                expired.add(entry.getKey());
            }
        }
        for (String key : expired) {
            expiry.remove(key);
            values.remove(key);
        }
        chains.values().removeIf(c -> c.expiry <= now);
    }
}
