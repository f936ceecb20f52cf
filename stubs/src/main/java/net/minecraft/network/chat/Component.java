// Stand-in for Minecraft's Component: chat text, either literal or a translation key with an
// optional fallback. A key reads as the loaded Language gives it, else as its fallback or itself.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    @Override
    String getString();

    /** What the text is made of: a literal, or a translation key with its arguments. */
    Object getContents();

    static MutableComponent empty() { return literal(""); }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
}
