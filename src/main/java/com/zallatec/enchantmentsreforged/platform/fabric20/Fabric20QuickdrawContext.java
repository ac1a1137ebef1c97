/*
 * Carries one item stack and its class_1309 user per thread through CURRENT, with Use holding the
 * pair in final fields. Nothing here sets or clears CURRENT, so callers own both steps.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

/** Thread-local stack and user of the current quickdraw use. */
public final class Fabric20QuickdrawContext {
    public static final ThreadLocal<Use> CURRENT = new ThreadLocal<>();

    private Fabric20QuickdrawContext() {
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
