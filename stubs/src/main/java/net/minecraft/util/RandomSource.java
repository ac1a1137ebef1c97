// Stand-in for Minecraft's net.minecraft.util.RandomSource, backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * Only nextFloat and nextInt exist here, unlike the game's RandomSource, which also offers
 * nextDouble, nextBoolean and nextLong.
 */
public interface RandomSource {
    float nextFloat();
    int nextInt(int bound);

    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
        };
    }
}
