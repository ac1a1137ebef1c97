/*
 * Per-thread PLAYER slot holding one class_3222; each thread sees only its own value.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

import net.minecraft.class_3222;

public final class Fabric16EnduranceContext { public static final ThreadLocal<class_3222> PLAYER = new ThreadLocal<>(); private Fabric16EnduranceContext() {} }
