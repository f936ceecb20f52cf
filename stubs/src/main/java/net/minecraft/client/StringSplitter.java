// Stand-in for Minecraft's StringSplitter: word-wraps text to a width in font units.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final ToIntFunction<String> width;

    public StringSplitter(ToIntFunction<String> width) { this.width = width; }

    /** Breaks at spaces (or inside a word longer than the width) so no line is wider than maxWidth. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        // The style argument is ignored and each line comes back as plain text, so any formatting
        // in the input is dropped; Minecraft's splitter keeps each part's style.
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width.applyAsInt(candidate) <= maxWidth || line.isEmpty() && width.applyAsInt(word) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) lines.add(FormattedText.of(line.toString()));
                line.setLength(0);
                while (width.applyAsInt(word) > maxWidth && word.length() > 1) {
                    int cut = word.length() - 1;
                    while (cut > 1 && width.applyAsInt(word.substring(0, cut)) > maxWidth) cut--;
                    lines.add(FormattedText.of(word.substring(0, cut)));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            lines.add(FormattedText.of(line.toString()));
        }
        return lines;
    }
}
