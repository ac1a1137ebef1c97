/*
 * Exposes one static ThreadLocal that holds at most one class_3222 per thread.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

import net.minecraft.class_3222;

public final class Fabric18EnduranceContext { public static final ThreadLocal<class_3222> PLAYER = new ThreadLocal<>(); private Fabric18EnduranceContext() {} }
