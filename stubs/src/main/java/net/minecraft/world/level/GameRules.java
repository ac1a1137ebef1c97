// Stand-in for Minecraft's net.minecraft.world.level.GameRules: boolean game rules with their defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = new Key<>(true);

    private final Map<Key<BooleanValue>, BooleanValue> rules = new HashMap<>();

    public BooleanValue getRule(Key<BooleanValue> key) {
        return rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T> {
        private final boolean defaultValue;

        Key(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public static final class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() { return value; }
        /**
         * The server argument is ignored here; the game's set also runs the rule's change callback
         * with it.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }
}
