/*
 * Holds the client's combined game view. A MatchSnapshots merges public snapshots, clock updates
 * and private snapshots into one PlayerGameView. Each merged view is passed to update, which
 * records any result and pushes the change to UI state, the navigation path and hand states. Input
 * for a match the UI marks as ended is ignored.
 */
package net.dornerex.veiled.client;

import java.util.UUID;

import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.network.MatchSnapshots;
import net.dornerex.veiled.network.view.GameResultView;
import net.dornerex.veiled.network.view.MatchClockView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PrivatePlayerView;
import net.dornerex.veiled.network.view.PublicMatchView;

public final class ClientGameState {
    private static PlayerGameView view;
    private static GameResultView lastResult;
    /**
     * Shared by all three receive methods, so the partial views they deliver are combined in one
     * place.
     */
    private static final MatchSnapshots snapshots = new MatchSnapshots();

    public static boolean receive(PublicMatchView snapshot) {
        if (ClientUiState.matchEnded(snapshot.matchId())) {
            return false;
        }
        PlayerGameView combined = snapshots.receive(snapshot);
        // A null merge means no combined view exists yet, so nothing changes and false is
        // returned.
        if (combined == null) {
            return false;
        }
        update(combined);
        return true;
    }

    public static boolean receive(MatchClockView clock) {
        if (ClientUiState.matchEnded(clock.matchId())) {
            return false;
        }
        PlayerGameView combined = snapshots.receive(clock);
        if (combined == null) {
            return false;
        }
        update(combined);
        return true;
    }

    public static boolean receive(PrivatePlayerView snapshot, UUID viewerId) {
        if (ClientUiState.matchEnded(snapshot.matchId())) {
            return false;
        }
        PlayerGameView combined = snapshots.receive(snapshot, viewerId);
        if (combined == null) {
            return false;
        }
        update(combined);
        return true;
    }

    private ClientGameState() {
    }

    public static boolean inGame() {
        return view != null;
    }

    public static PlayerGameView view() {
        return view;
    }

    public static void update(PlayerGameView newView) {
        // A first view without a result clears the result left from an earlier match. A view that
        // replaces an active one keeps it.
        if (view == null && newView.result() == null) {
            lastResult = null;
        }
        PlayerGameView previous = view;
        view = newView;
        if (newView.result() != null) {
            // The result is kept apart from the view so it outlives clearLiveSession.
            lastResult = newView.result();
        }
        ClientUiState.onViewChanged(previous, newView);
        NavigationPathRenderer.reconcile(newView);
        ClientHandState.reconcile(newView.players());
    }

    public static void clear() {
        // A full reset: unlike clearLiveSession, this also drops every snapshot and the last
        // result.
        snapshots.clear();
        NavigationPathRenderer.clear();
        view = null;
        lastResult = null;
    }

    public static void clearLiveSession() {
        if (view != null) {
            // Marks the running match as ended in the merger and keeps lastResult readable after
            // the live view is gone.
            snapshots.end(view.matchId());
        }
        view = null;
        NavigationPathRenderer.clear();
    }

    public static GameResultView lastResult() {
        return lastResult;
    }

    public static void clearResult() {
        lastResult = null;
    }
}
