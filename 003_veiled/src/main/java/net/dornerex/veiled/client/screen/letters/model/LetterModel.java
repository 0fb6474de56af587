/*
 * An immutable letter ready for display. The shorter constructors fill in the seal texture and
 * title from the letter kind, and the compact constructor ties the recap key to last-match
 * letters.
 */
package net.dornerex.veiled.client.screen.letters.model;

import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** One letter shown as an envelope. */
public record LetterModel(
        String id,
        LetterKind kind,
        List<LetterParagraph> paragraphs,
        Identifier sealTexture,
        Component title,
        RecapKey recapKey) {
    /**
     * Copying first means the empty check below sees the stored list. List.copyOf throws on a null
     * list or a null paragraph.
     */
    public LetterModel {
        paragraphs = List.copyOf(paragraphs);
        // Only last-match letters carry a recap key, and those have no paragraphs.
        if ((kind == LetterKind.LAST_MATCH) != (recapKey != null)
                || recapKey != null && !paragraphs.isEmpty()) {
            throw new IllegalArgumentException("Invalid envelope target");
        }
    }

    public LetterModel(String id, LetterKind kind, List<LetterParagraph> paragraphs,
                       Identifier sealTexture, Component title) {
        this(id, kind, paragraphs, sealTexture, title, null);
    }

    /**
     * The title key comes from the kind name: TEAM_DOSSIER gives
     * letter.veiled.envelope.team_dossier. A LAST_MATCH letter built this way fails the check,
     * because its recap key stays null.
     */
    public LetterModel(String id, LetterKind kind, List<LetterParagraph> paragraphs) {
        this(id,
                kind,
                paragraphs,
                kind.sealTexture(),
                Component.translatable("letter.veiled.envelope."
                        + kind.name().toLowerCase(Locale.ROOT)));
    }
}
