package net.dornerex.veiled.client.screen.book.workspace;

import java.util.List;

import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.dornerex.veiled.presentation.text.GameTerm;

/**
 * Letters of the live match, built from the latest participant view and the match's reference
 * document. The models are rebuilt only after a letter-relevant input changed.
 */
public final class ClientLetterInbox {
    private static final LetterInboxLedger ledger = new LetterInboxLedger();
    private static PlayerGameView game;
    /** Document the snapshot was built from; compared by identity, as documents are replaced. */
    private static PublicReferenceDocument document;
    private static List<LetterModel> snapshot = List.of();
    private static boolean stale = true;

    private ClientLetterInbox() {
    }

    /** A view of another match starts the ledger afresh. Returns whether letters changed. */
    public static boolean acceptGame(PlayerGameView view) {
        if (game != null && !game.matchId().equals(view.matchId())) ledger.clear();
        return accept(view);
    }

    /** History only extends the current match; a view of any other match is ignored. */
    public static boolean acceptHistory(PlayerGameView view) {
        if (game == null || !game.matchId().equals(view.matchId())) return false;
        return accept(view);
    }

    private static boolean accept(PlayerGameView view) {
        game = view;
        boolean changed = ledger.accept(LetterSemanticProjector.capture(view));
        if (changed) stale = true;
        return changed;
    }

    /** True when the room's authorization now yields another document for the current match. */
    public static boolean authorizationChanged() {
        if (game == null || currentDocument() == document) return false;
        stale = true;
        return true;
    }

    /** References or the room code changed; the letters read them, so they are rebuilt. */
    public static void referencesChanged() {
        stale = true;
    }

    public static void clear() {
        ledger.clear();
        game = null;
        document = null;
        snapshot = List.of();
        stale = true;
    }

    /** Empty while there is no match or its reference has not arrived. */
    public static List<LetterModel> snapshot() {
        if (stale) {
            document = currentDocument();
            snapshot = game == null || document == null ? List.of() : LetterModelFactory.build(
                    document.content().book(), game, game.result(), document.content().book(),
                    document.content().settings(), document.key(), document);
            stale = false;
        }
        return snapshot;
    }

    /** A neighbour term shown on an information letter counts as neighbour information seen. */
    public static void renderedTerm(LetterModel letter, String termId) {
        if ((letter.kind() == LetterKind.INITIAL_INFORMATION || letter.kind() == LetterKind.ROLE_INFORMATION)
                && (termId.equals(GameTerm.NEIGHBOUR.id()) || termId.equals(GameTerm.ALIVE_NEIGHBOUR.id()))) {
            OnboardingExposure.neighborInformationVisible();
        }
    }

    private static PublicReferenceDocument currentDocument() {
        return game == null ? null : ClientBookReferenceState.documentForMatch(game.matchId());
    }
}
