// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a translation key, its arguments and a style.
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private final String key;
    private final Object[] args;
    private ChatFormatting style;

    MutableComponent(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        this.style = style;
        return this;
    }

    public String getKey() { return key; }
    public ChatFormatting getStyle() { return style; }

    /** The translation, its %s placeholders filled when it has arguments, or the key when no translation is loaded. */
    @Override public String getString() {
        String translation = Language.getInstance().getOrDefault(key);
        if (args.length == 0) return translation;
        Object[] text = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        return String.format(translation, text);
    }
}
