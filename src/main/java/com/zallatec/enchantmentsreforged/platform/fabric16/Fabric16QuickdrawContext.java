package com.zallatec.enchantmentsreforged.platform.fabric16;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

/** Holds the stack and user of the item use currently in progress on this thread. */
public final class Fabric16QuickdrawContext {
    /**
     * Visible only to the thread that set it. The value stays until removed on that thread.
     */
    public static final ThreadLocal<Use> CURRENT = new ThreadLocal<>();

    public static final class Use {
        public final class_1799 stack;
        public final class_1309 user;

        public Use(class_1799 stack, class_1309 user) {
            this.stack = stack;
            this.user = user;
        }
    }

    private Fabric16QuickdrawContext() {}
}
