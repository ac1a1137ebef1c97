/*
 * Holds, per thread, a stack and user pair that code can set around a call and read inside it;
 * this file neither sets nor clears it.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class Fabric18QuickdrawContext {

  public static final ThreadLocal<Use> CURRENT = new ThreadLocal<>();

  private Fabric18QuickdrawContext() {}

  public static final class Use {

    public final class_1799 stack;

    public final class_1309 user;

    public Use(class_1799 stack, class_1309 user) {
      this.stack = stack;
      this.user = user;
    }
  }
}
