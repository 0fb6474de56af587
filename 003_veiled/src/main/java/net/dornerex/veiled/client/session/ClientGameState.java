/*
 * Holds the client's combined match view and the last game result, building the view from public,
 * clock and private snapshots through one MatchSnapshots instance. Each receive overload drops
 * data for a match that ClientUiState already marks as ended. accept then announces history heads
 * and attaches history before update installs the view. update passes the new view on to shop,
 * cartography, diagrams, letters, UI refresh, navigation, hands and onboarding, and historyUpdated
 * reattaches history to the view already held. clear wipes everything on disconnect, while
 * clearLiveSession drops only match-owned parts and keeps lastResult.
 */
package net.dornerex.veiled.client.session;

import java.util.UUID;

import net.dornerex.veiled.client.cartography.ClientCartographyState;
import net.dornerex.veiled.client.history.ClientMatchHistory;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.item.VeiledItemInputController;
import net.dornerex.veiled.client.navigation.NavigationPathRenderer;
import net.dornerex.veiled.client.notebook.ClientNotebookSession;
import net.dornerex.veiled.client.recap.ending.ClientMatchEndState;
import net.dornerex.veiled.client.screen.book.workspace.ClientLetterInbox;
import net.dornerex.veiled.client.screen.diagram.ClientDiagramModels;
import net.dornerex.veiled.network.history.HistoryHead;
import net.dornerex.veiled.network.projection.gameplay.MatchSnapshots;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.PrivatePlayerView;
import net.dornerex.veiled.network.view.gameplay.publicview.MatchClockView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.network.view.recap.GameResultView;
import net.minecraft.client.Minecraft;

public final class ClientGameState {
    /**
     * Null outside a match; inGame tests exactly this.
     */
    private static PlayerGameView view;
    /**
     * Always set and cleared together with lastResultMatchId.
     */
    private static GameResultView lastResult;
    private static UUID lastResultMatchId;
    private static final MatchSnapshots snapshots = new MatchSnapshots();

    /**
     * Returns true only when a combined view was produced and installed.
     */
    public static boolean receive(PublicMatchView snapshot) {
        if (ClientUiState.matchEnded(snapshot.matchId())) return false;
        return accept(snapshots.receive(snapshot));
    }

    public static boolean receive(MatchClockView clock) {
        // Short-circuit: for an ended match snapshots.receive is never called, so the clock is not
        // stored.
        return !ClientUiState.matchEnded(clock.matchId()) && accept(snapshots.receive(clock));
    }

    public static boolean receive(PrivatePlayerView snapshot, UUID viewerId) {
        return !ClientUiState.matchEnded(snapshot.matchId()) && accept(snapshots.receive(snapshot, viewerId));
    }

    private static boolean accept(PlayerGameView combined) {
        // A null from MatchSnapshots means there is nothing to apply, and receive reports false.
        if (combined == null) return false;
        HistoryHead[] history = snapshots.historyHeads();
        // History is announced only when the first head is present.
        if (history[0] != null) ClientMatchHistory.announce(combined.matchId(), false, history);
        // History is attached before update, so every consumer of the new view sees it with
        // history.
        update(ClientMatchHistory.attach(combined));
        return true;
    }
    private ClientGameState() {}

    public static boolean inGame() {
        return view != null;
    }

    public static PlayerGameView view() {
        return view;
    }

    public static void update(PlayerGameView newView) {
        // Only when entering a view from none; updates within a running match leave lastResult
        // alone.
        if (view == null && newView.result() == null) {
            // A fresh view without a result drops any result kept from an earlier match.
            lastResult = null;
            lastResultMatchId = null;
        }
        PlayerGameView previous = view;
        // The shop is cleared when the match id or the local player id changes, for example the
        // same match seen from a different selfId.
        if (previous != null && (!previous.matchId().equals(newView.matchId()) || !previous.selfId().equals(newView.selfId()))) {
            ClientShopState.clear();
        }
        ClientCartographyState.reconcile(newView.matchId());
        // Assigned before the listeners below, so anything reading view() during them gets the new
        // view.
        view = newView;
        ClientDiagramModels.accept(newView);
        // The letter result goes into the change set, so a letter-only change still triggers a
        // refresh.
        boolean lettersChanged = ClientLetterInbox.acceptGame(newView);
        ClientUiRefresh.request(Minecraft.getInstance(), ClientPresentation.changes(previous, newView, lettersChanged));
        // A result is copied out here, so it survives clearLiveSession, which nulls view.
        if (newView.result() != null) {
            lastResult = newView.result();
            lastResultMatchId = newView.matchId();
        }
        ClientUiState.onViewChanged(previous, newView);
        NavigationPathRenderer.reconcile(newView);
        // Keep the local hand table in sync with every player's current hand position.
        ClientHandState.reconcile(newView.players());
        net.dornerex.veiled.client.onboarding.ClientOnboarding.participantViewAccepted(previous, newView);
    }

    /**
     * Does nothing without a view. The initial view's letters are taken first, then the current
     * view's letters.
     */
    public static void historyUpdated(PlayerGameView initial) {
        if (view == null) return;
        PlayerGameView previous = view;
        view = ClientMatchHistory.attach(view);
        boolean lettersChanged = initial != null && ClientLetterInbox.acceptHistory(initial);
        // The |= operator does not short-circuit, so acceptHistory(view) runs even when the
        // initial view already reported a change.
        lettersChanged |= ClientLetterInbox.acceptHistory(view);
        ClientUiRefresh.request(Minecraft.getInstance(), ClientPresentation.changes(previous, view, lettersChanged));
    }

    /**
     * Full reset on disconnect, including the kept result.
     */
    public static void clear() {
        ClientMatchEndState.clear();
        ClientDiagramModels.clear();
        ClientLetterInbox.clear();
        VeiledItemInputController.reset();
        ClientCartographyState.clear();
        snapshots.clear();
        ClientMatchHistory.clear();
        NavigationPathRenderer.clear();
        view = null;
        lastResult = null;
        lastResultMatchId = null;
    }

    /// Clears match-owned state of the live session. Room navigation is kept,
    /// and the last result survives.
    public static void clearLiveSession() {
        ClientNotebookSession.clear();
        ClientMatchEndState.clear();
        // The calls that need view.matchId() come before view is nulled; after that point only
        // matchless clears remain.
        if (view != null) net.dornerex.veiled.client.onboarding.ClientOnboarding.matchEnded(view.matchId());
        ClientDiagramModels.clear();
        ClientLetterInbox.clear();
        ClientPortalPolicyState.clear();
        VeiledItemInputController.reset();
        if (view != null) ClientCartographyState.ended(view.matchId());
        if (view != null) snapshots.end(view.matchId());
        ClientMatchHistory.clear();
        view = null;
        // Navigation paths are kept while a spatial context is still active.
        if (ClientSpatialState.context() == null) NavigationPathRenderer.clear();
    }

    public static GameResultView lastResult() {
        return lastResult;
    }

    public static UUID lastResultMatchId() {
        return lastResultMatchId;
    }

    /**
     * Drops only the kept result; the live view is untouched.
     */
    public static void clearResult() {
        lastResult = null;
        lastResultMatchId = null;
    }
}
