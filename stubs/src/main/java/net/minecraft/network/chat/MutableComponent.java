// Stand-in for Minecraft's MutableComponent: a text value with its siblings; a key reads as the
// loaded Language gives it (else its fallback or itself), with its arguments put in.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class MutableComponent implements Component {
    private static final java.util.regex.Pattern ARGUMENT = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    @Override
    public Object getContents() {
        // A literal comes back as a bare String here. The game returns a ComponentContents object
        // for every component, with plain-text contents for a literal.
        return key != null ? new net.minecraft.network.chat.contents.TranslatableContents(key, fallback, args) : literal;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Style getStyle() { return style; }

    public MutableComponent withStyle(net.minecraft.ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) { return setStyle(change.apply(style)); }

    /** The text as NBT: a literal, or a key with its fallback and argument texts; siblings follow under "extra". */
    public net.minecraft.nbt.CompoundTag toTag() {
        // Style is not written, and each argument is stored as its string, so fromTag gives back
        // the default style and plain-text arguments. The game's component serializer keeps both.
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        if (literal != null) tag.putString("text", literal);
        else {
            tag.putString("translate", key);
            if (fallback != null) tag.putString("fallback", fallback);
            net.minecraft.nbt.ListTag with = new net.minecraft.nbt.ListTag();
            for (Object arg : args) with.add(net.minecraft.nbt.StringTag.valueOf(arg instanceof Component c ? c.getString() : String.valueOf(arg)));
            if (!with.isEmpty()) tag.put("with", with);
        }
        if (!siblings.isEmpty()) {
            net.minecraft.nbt.ListTag extra = new net.minecraft.nbt.ListTag();
            for (Component sibling : siblings) extra.add(((MutableComponent) sibling).toTag());
            tag.put("extra", extra);
        }
        return tag;
    }

    public static MutableComponent fromTag(net.minecraft.nbt.CompoundTag tag) {
        MutableComponent text;
        if (tag.contains("translate")) {
            net.minecraft.nbt.ListTag with = tag.getList("with", net.minecraft.nbt.Tag.TAG_STRING);
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = with.getString(i);
            text = new MutableComponent(null, tag.getString("translate"), tag.contains("fallback") ? tag.getString("fallback") : null, args);
        } else {
            text = Component.literal(tag.getString("text"));
        }
        net.minecraft.nbt.ListTag extra = tag.getList("extra", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < extra.size(); i++) text.append(fromTag(extra.getCompound(i)));
        return text;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (literal != null) {
            out.append(literal);
        } else {
            out.append(format(net.minecraft.locale.Language.getInstance().getOrDefault(key, fallback != null ? fallback : key)));
        }
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    /** As the game formats a translation: %s is the next argument, %<n>$s the n-th, %% a percent sign; any
     *  other conversion, or an argument that isn't there, leaves the text as it stands. */
    private String format(String format) {
        java.util.regex.Matcher matcher = ARGUMENT.matcher(format);
        StringBuilder text = new StringBuilder();
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            text.append(format, end, matcher.start());
            end = matcher.end();
            if (matcher.group(1) == null && matcher.group(2).equals("%")) {
                text.append('%');
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (!matcher.group(2).equals("s") || index < 0 || index >= args.length) return format;
            text.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        return text.append(format, end, format.length()).toString();
    }

    @Override
    public boolean equals(Object other) {
        // Style takes no part in equality here. The game's MutableComponent compares its style as
        // well as its contents and siblings.
        return other instanceof MutableComponent that && Objects.equals(literal, that.literal) && Objects.equals(key, that.key)
                && Objects.equals(fallback, that.fallback) && Arrays.equals(args, that.args) && siblings.equals(that.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(literal, key, fallback, siblings); }

    @Override
    public String toString() { return getString(); }
}
