/*
 * Thread-local CURRENT lets code on one thread hand a class_1799 stack to later calls.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import net.minecraft.class_1799;

public final class Fabric20CrossbowContext {
    public static final ThreadLocal<class_1799> CURRENT = new ThreadLocal<>();
    private Fabric20CrossbowContext() {}
}
