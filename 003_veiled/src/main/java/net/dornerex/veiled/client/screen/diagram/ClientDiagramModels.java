/*
 * Keeps one cached diagram model for the participant view and one for the observer view in static
 * fields, and rebuilds each only when its cache key changes. A key gathers the session token,
 * match id, viewer id, player list, board occupants and, for participants, abilities. Record
 * equality compares these component by component, so an equal key skips the rebuild. The
 * package-private getters call accept first, so callers get the model for the view they just
 * passed, and clear drops both caches.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;

/**
 * Caches the latest diagram model for the participant and observer views, rebuilding it only when the
 * {@link PlayerGameView} or {@link PublicMatchView} data it depends on changes.
 */
public final class ClientDiagramModels {
    /**
     * Key of the last participant build. It is null before the first build and after clear, so the
     * next accept always rebuilds.
     */
    private static Key participantKey;
    private static Key observerKey;
    private static PlayerDiagramModel participant;
    private static PlayerDiagramModel observer;

    private ClientDiagramModels() {}

    public static void accept(PlayerGameView view) {
        // A view without a meeting contributes an empty board list, so its key differs from that
        // of any view whose meeting lists occupants.
        Key key = new Key(
                ClientRoomSession.token(),
                view.matchId(),
                view.selfId(),
                view.players(),
                view.meeting() == null ? List.of() : view.meeting().boardOccupants(),
                view.abilities()
        );
        if (key.equals(participantKey)) {
            return;
        }
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.CLIENT_DIAGRAM_BUILD)) {
            participant = PlayerDiagramModel.from(view);
            // The key is stored only after from returns, so if the build throws, the next call
            // retries instead of skipping.
            participantKey = key;
        }
    }

    public static void accept(PublicMatchView view) {
        // Observers have no self id and no abilities, so those key components are fixed at null
        // and an empty list.
        Key key = new Key(
                ClientRoomSession.token(),
                view.matchId(),
                null,
                view.players(),
                view.meeting().boardOccupants(),
                List.of()
        );
        if (key.equals(observerKey)) {
            return;
        }
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.CLIENT_DIAGRAM_BUILD)) {
            observer = PlayerDiagramModel.from(view);
            observerKey = key;
        }
    }

    static PlayerDiagramModel participant(PlayerGameView view) {
        accept(view);
        return participant;
    }

    static PlayerDiagramModel observer(PublicMatchView view) {
        accept(view);
        return observer;
    }

    public static void clear() {
        participantKey = null;
        observerKey = null;
        participant = null;
        observer = null;
    }

    private record Key(
            ClientRoomSession.Token connection,
            UUID match,
            UUID viewer,
            List<PlayerPublicView> players,
            List<UUID> board,
            List<AbilityView> abilities
    ) {}
}
