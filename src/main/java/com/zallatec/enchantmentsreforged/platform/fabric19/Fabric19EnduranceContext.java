package com.zallatec.enchantmentsreforged.platform.fabric19;

import net.minecraft.class_3222;

/** Thread-local server player shared between hooks. */
public final class Fabric19EnduranceContext {
    /**
     * Per-thread slot. A thread that has not set it reads null, never another thread's player.
     */
    public static final ThreadLocal<class_3222> PLAYER = new ThreadLocal<>();

    private Fabric19EnduranceContext() {}
}
