/*
 * Holds a per-thread Use record pairing an item stack with the entity using it, so other code on
 * the same thread can read that pair during a call.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class Fabric211QuickdrawContext {
    /**
     * Each thread sees its own value; nothing in this class sets or clears it.
     */
    public static final ThreadLocal<Use> CURRENT = new ThreadLocal<>();

    private Fabric211QuickdrawContext() {
    }

    public static final class Use {
        public final class_1799 stack;
        public final class_1309 user;

        public Use(class_1799 stack, class_1309 user) {
            this.stack = stack;
            this.user = user;
        }
    }
}
