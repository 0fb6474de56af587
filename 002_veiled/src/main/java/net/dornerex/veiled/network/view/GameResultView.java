/*
 * Holds the end-of-match outcome: winning team, the rule id and translation key describing the
 * win, each player's final facts, and the public death announcements and declarations.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

import net.dornerex.veiled.game.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.presentation.PublicDeclaration;

/** Final match result and revealed roles. */
public record GameResultView(
        String winningTeam,
        String ruleId,
        String descriptionTranslationKey,
        List<FinalPlayerView> players,
        List<PublicDeathAnnouncement> publicDeathAnnouncements,
        List<PublicDeclaration> publicDeclarations) {

    public GameResultView {
        // Lists are copied unmodifiable; a null list or element throws.
        players = List.copyOf(players);
        publicDeathAnnouncements = List.copyOf(publicDeathAnnouncements);
        publicDeclarations = List.copyOf(publicDeclarations);
    }
}
