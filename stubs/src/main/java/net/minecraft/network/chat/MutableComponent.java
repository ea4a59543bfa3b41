// Stand-in for Minecraft's MutableComponent: a literal text, its style and its appended siblings.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(String text) { this.text = text; }

    @Override public String getContents() { return text; }

    @Override public Style getStyle() { return style; }

    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component c) { siblings.add(c); return this; }

    public MutableComponent append(String s) { return append(Component.literal(s)); }

    public MutableComponent withStyle(Style s) { style = s; return this; }

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) { style = change.apply(style); return this; }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent withColor(int rgb) { style = style.withColor(TextColor.fromRgb(rgb)); return this; }

    /**
     * Gives the plain text here, whereas Minecraft's toString prints a debug form showing
     * contents, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
