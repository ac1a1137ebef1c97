package com.zallatec.enchantmentsreforged.platform.fabric19;

import net.minecraft.class_1799;

/** Thread-local crossbow stack shared between hooks. */
public final class Fabric19CrossbowContext {
    /**
     * Per-thread slot. A thread that has not set it reads null, never another thread's stack.
     */
    public static final ThreadLocal<class_1799> CURRENT = new ThreadLocal<>();

    private Fabric19CrossbowContext() {}
}
