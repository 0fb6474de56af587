// Stand-in for Minecraft's Component (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: its own contents, a style, and the components appended to it. */
public interface Component extends com.mojang.brigadier.Message {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(new ComponentContents.Literal(String.valueOf(text)));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    /** A translation that shows the fallback text where the key has no entry. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The plain text: own contents then every sibling, translations resolved. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder();
        out.append(getContents().text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    /** The characters in display order, each with the style it is shown in (parent styles inherited). */
    default FormattedCharSequence getVisualOrderText() {
        return sink -> visit(this, Style.EMPTY, sink, new int[] {0});
    }

    /** Hands each part's text, with the style it is shown in, to the consumer until one returns a value. */
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = consumer.accept(style, getContents().text());
        for (Component sibling : getSiblings()) {
            if (result.isPresent()) return result;
            result = sibling.visit(consumer, style);
        }
        return result;
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }

    private static boolean visit(Component component, Style parent, net.minecraft.util.FormattedCharSink sink, int[] index) {
        Style style = component.getStyle().applyTo(parent);
        String text = component.getContents().text();
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (!sink.accept(index[0]++, style, codePoint)) return false;
            i += Character.charCount(codePoint);
        }
        for (Component sibling : component.getSiblings()) {
            if (!visit(sibling, style, sink, index)) return false;
        }
        return true;
    }
}
