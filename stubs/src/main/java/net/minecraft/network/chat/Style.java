// Stand-in for Minecraft's Style (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/** How text is shown: colour (RGB, null when inherited), decorations, shadow, events and insertion. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, null);

    /**
     * Colour is a plain RGB Integer in this stub, where Minecraft's Style holds a TextColor. This
     * stub also has no font property, which Minecraft's Style carries and merges in applyTo and
     * equals.
     */
    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final Boolean shadow;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, Boolean shadow, ClickEvent clickEvent, HoverEvent hoverEvent, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.shadow = shadow;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
    }

    /**
     * This stub returns the raw RGB Integer, or null when the colour is inherited. Minecraft
     * returns a TextColor object.
     */
    public Integer getColor() { return color; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    public String getInsertion() { return insertion; }

    public Style withColor(ChatFormatting format) {
        return withColor(format == null ? null : format.getColor());
    }

    public Style withColor(Integer rgb) {
        return new Style(rgb == null ? null : rgb & 0xFFFFFF, bold, italic, underlined, strikethrough, obfuscated, shadow, clickEvent, hoverEvent, insertion);
    }

    public Style withBold(Boolean value) { return new Style(color, value, italic, underlined, strikethrough, obfuscated, shadow, clickEvent, hoverEvent, insertion); }
    public Style withItalic(Boolean value) { return new Style(color, bold, value, underlined, strikethrough, obfuscated, shadow, clickEvent, hoverEvent, insertion); }
    public Style withUnderlined(Boolean value) { return new Style(color, bold, italic, value, strikethrough, obfuscated, shadow, clickEvent, hoverEvent, insertion); }
    public Style withStrikethrough(Boolean value) { return new Style(color, bold, italic, underlined, value, obfuscated, shadow, clickEvent, hoverEvent, insertion); }
    public Style withObfuscated(Boolean value) { return new Style(color, bold, italic, underlined, strikethrough, value, shadow, clickEvent, hoverEvent, insertion); }
    public Style withoutShadow() { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, false, clickEvent, hoverEvent, insertion); }
    public Style withClickEvent(ClickEvent event) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, shadow, event, hoverEvent, insertion); }
    public Style withHoverEvent(HoverEvent event) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, shadow, clickEvent, event, insertion); }
    public Style withInsertion(String value) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, shadow, clickEvent, hoverEvent, value); }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    /** This style with every unset property taken from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, shadow != null ? shadow : parent.shadow,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(shadow, s.shadow) && Objects.equals(clickEvent, s.clickEvent)
                && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(insertion, s.insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, shadow, clickEvent, hoverEvent, insertion);
    }
}
