/*
 * Per-thread CURRENT slot holding one class_1799; each thread sees only its own value.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

import net.minecraft.class_1799;

public final class Fabric16CrossbowContext { public static final ThreadLocal<class_1799> CURRENT = new ThreadLocal<>(); private Fabric16CrossbowContext() {} }
