// Stand-in for Minecraft's FormattedText: text that can be split and measured.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) { return () -> text; }

    /** Hands the text to the consumer with its style; a non-empty answer stops the visit. */
    default <T> java.util.Optional<T> visit(StyledContentConsumer<T> consumer, Style style) { return consumer.accept(style, getString()); }

    interface StyledContentConsumer<T> {
        java.util.Optional<T> accept(Style style, String text);
    }
}
