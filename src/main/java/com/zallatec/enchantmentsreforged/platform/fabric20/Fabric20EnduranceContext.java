/*
 * Thread-local PLAYER lets code on one thread hand a class_3222 to later calls.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import net.minecraft.class_3222;

public final class Fabric20EnduranceContext {
    public static final ThreadLocal<class_3222> PLAYER = new ThreadLocal<>();
    private Fabric20EnduranceContext() {}
}
