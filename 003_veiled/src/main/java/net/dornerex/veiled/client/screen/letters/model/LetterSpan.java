package net.dornerex.veiled.client.screen.letters.model;

import net.minecraft.network.chat.Component;

/** A span of letter text; the action is null for plain text. */
public record LetterSpan(Component text, LetterAction action) {
    /**
     * Plain text span with no action attached.
     */
    public static LetterSpan text(Component text) {
        return new LetterSpan(text, null);
    }
}
