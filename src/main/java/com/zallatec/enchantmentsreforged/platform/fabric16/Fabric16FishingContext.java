/*
 * A per-thread CURRENT slot holding one Use. Use bundles a class_1799 rod, a class_1657 player and
 * a class_1937 world as final fields that only its constructor sets.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

public final class Fabric16FishingContext {
    public static final ThreadLocal<Use> CURRENT = new ThreadLocal<>();
    public static final class Use { public final class_1799 rod; public final class_1657 player; public final class_1937 world;
        public Use(class_1799 rod, class_1657 player, class_1937 world) { this.rod = rod; this.player = player; this.world = world; }}
    private Fabric16FishingContext() {}
}
