// Stand-in for Minecraft's chat Style: colour, bold/italic flags and click/hover events, immutable.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, boolean bold, boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, false, false, null, null);

    public TextColor getColor() { return color; }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, clickEvent, hoverEvent); }

    public Style withColor(ChatFormatting f) { return applyFormat(f); }

    public Style withBold(Boolean b) { return new Style(color, b != null && b, italic, clickEvent, hoverEvent); }

    public Style withItalic(Boolean i) { return new Style(color, bold, i != null && i, clickEvent, hoverEvent); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, e, hoverEvent); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, clickEvent, e); }

    public Style applyFormat(ChatFormatting f) {
        if (f.isColor()) return withColor(TextColor.fromRgb(f.getColor()));
        if (f == ChatFormatting.BOLD) return withBold(true);
        if (f == ChatFormatting.ITALIC) return withItalic(true);
        return f == ChatFormatting.RESET ? EMPTY : this;
    }
}
