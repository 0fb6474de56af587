/*
 * Public actions, declarations and death announcements kept for the end of a match, each held as
 * an immutable copy.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.List;

import net.dornerex.veiled.game.knowledge.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionView;

public record FinalPublicHistory(
        List<PublicActionView> actions,
        List<PublicDeclaration> declarations,
        List<PublicDeathAnnouncement> deathAnnouncements
) {
    /**
     * Shared empty instance that MatchRecap's shorter constructors use as the default.
     */
    public static final FinalPublicHistory EMPTY = new FinalPublicHistory(
            List.of(), List.of(), List.of()
    );

    /**
     * List.copyOf rejects null lists and null elements, so every list here is non-null and
     * unmodifiable.
     */
    public FinalPublicHistory {
        actions = List.copyOf(actions);
        declarations = List.copyOf(declarations);
        deathAnnouncements = List.copyOf(deathAnnouncements);
    }
}
