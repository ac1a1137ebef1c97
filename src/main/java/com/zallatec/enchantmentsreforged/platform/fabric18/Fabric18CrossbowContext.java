/*
 * Exposes one static ThreadLocal that holds at most one class_1799 per thread.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

import net.minecraft.class_1799;

public final class Fabric18CrossbowContext {
    public static final ThreadLocal<class_1799> CURRENT = new ThreadLocal<>(); private Fabric18CrossbowContext() {}
}
