// Stand-in for Minecraft's net.minecraft.network.chat.Component: translatable text.
package net.minecraft.network.chat;

/**
 * Only getString and the two translatable factories exist here, unlike the game's much larger
 * Component.
 */
public interface Component {
    String getString();

    static MutableComponent translatable(String key) {
        return new MutableComponent(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }
}
