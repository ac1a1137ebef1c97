package com.zallatec.enchantmentsreforged.platform.fabric211;

import net.minecraft.class_3222;

/** Server player bound to the current thread's tool-damage context. */
public final class Fabric211EnduranceContext {
    /**
     * Each thread sees only its own value, which stays until replaced or removed.
     */
    public static final ThreadLocal<class_3222> PLAYER = new ThreadLocal<>();

    private Fabric211EnduranceContext() {
    }
}
