/*
 * Holds the recap for one match, projected from the final history snapshot with the session's
 * content catalog. The first seal call fills the recap and later calls are ignored; until then
 * recap() returns null. If full projection throws a runtime exception, a summary built only from
 * the snapshot's result is used instead, historyFailed is set and the error is logged with the
 * match id.
 */
package net.dornerex.veiled.presentation.recap;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.history.output.FinalHistorySnapshot;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;

public final class MatchRecapCapture {

    private final ContentCatalog content;
    private final MatchId matchId;
    private MatchRecap recap;
    private boolean historyFailed;

    public MatchRecapCapture(GameSession session) {
        this.content = session.content();
        this.matchId = session.matchId();
    }

    public MatchRecap recap() {
        return recap;
    }

    public boolean historyFailed() {
        return historyFailed;
    }

    /**
     * This null check makes seal run once, so a later snapshot is ignored even when the stored
     * recap is only the fallback summary.
     */
    public void seal(FinalHistorySnapshot history) {
        if (recap != null) {
            return;
        }

        try {
            recap = new MatchRecapProjector().project(history, content);
        } catch (RuntimeException exception) {
            // The flag is set before the fallback is built, so it stays true even if summary
            // itself throws and the exception leaves seal with recap still null.
            historyFailed = true;
            recap = new MatchRecapProjector().summary(history.result());
            Veiled.LOGGER.error(
                    "Could not project recap history for match {}. The committed result remains available.",
                    matchId, exception);
        }
    }
}
