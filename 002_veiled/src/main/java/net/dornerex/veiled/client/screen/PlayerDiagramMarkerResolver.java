/*
 * Decides which markers a player node in the diagram shows. resolvePublic uses only the public
 * match view: the nomination and current-round public actions. resolve, for a participant's own
 * view, gathers candidates in order: nomination, active selection, hover preview, public actions,
 * and the participant's own targeted abilities. Both send their list through normalize, which
 * keeps one marker per type by source priority and sorts the result; primary picks the first.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.meeting.MeetingState;
import net.dornerex.veiled.game.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.network.view.AbilityTargetData;
import net.dornerex.veiled.network.view.AbilityView;
import net.dornerex.veiled.network.view.MeetingPublicView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PlayerPublicView;
import net.dornerex.veiled.network.view.PublicActionKind;
import net.dornerex.veiled.network.view.PublicActionView;
import net.dornerex.veiled.network.view.PublicMatchView;

final class PlayerDiagramMarkerResolver {
    private PlayerDiagramMarkerResolver() {
    }

    static List<DiagramMarker> resolvePublic(PublicMatchView view, UUID playerId) {
        ArrayList<DiagramMarker> markers = new ArrayList<>();
        // Only the nominee's own node gets this marker, and only in the three listed meeting
        // states; in any other state a nominee gets none.
        if (playerId.equals(view.meeting().currentNominee())) {
            switch (view.meeting().state()) {
                case NOMINATION_PENDING, RETURNING_TO_SEATS, VOTING ->
                        markers.add(new DiagramMarker(DiagramMarkerType.NOMINATED, DiagramMarkerSource.PUBLIC_NOMINATION));
                default -> {
                }
            }
        }
        for (PublicActionView action : view.publicActions()) {
            // Counts only player actions from the current round that have a non-blank public
            // sentence and name this player as a target.
            if (action.kind() == PublicActionKind.PLAYER_ACTION
                    && action.round() == view.round()
                    && !ActionPresentationRegistry.byId(action.presentationId()).publicSentenceKey().isBlank()
                    && action.target().players().contains(playerId)) {
                markers.add(new DiagramMarker(
                        DiagramMarkerType.fromPresentationId(action.presentationId()),
                        DiagramMarkerSource.PUBLIC_ACTION
                ));
            }
        }
        return normalize(markers);
    }

    static List<DiagramMarker> resolve(
            PlayerGameView view,
            DiagramPlayer occupant,
            DiagramInteractionSnapshot interaction,
            UUID hoveredPlayer
    ) {
        UUID playerId = occupant.player().id();
        List<DiagramMarker> markers = new ArrayList<>();
        addNominationMarker(markers, view, playerId);
        addActiveInteractionMarker(markers, interaction, playerId);
        addPreviewMarker(markers, view, occupant, interaction, hoveredPlayer);
        addPublicActionMarkers(markers, view, playerId);
        addHistoricMarkers(markers, occupant.ownActions(), playerId);
        return normalize(markers);
    }

    private static void addNominationMarker(
            List<DiagramMarker> markers,
            PlayerGameView view,
            UUID playerId
    ) {
        MeetingPublicView meeting = view.meeting();
        boolean nominated = (meeting.state() == MeetingState.NOMINATION_PENDING
                || meeting.state() == MeetingState.RETURNING_TO_SEATS
                || meeting.state() == MeetingState.VOTING)
                && playerId.equals(meeting.currentNominee());
        if (nominated) {
            markers.add(new DiagramMarker(DiagramMarkerType.NOMINATED, DiagramMarkerSource.PUBLIC_NOMINATION));
        }
    }

    private static void addActiveInteractionMarker(
            List<DiagramMarker> markers,
            DiagramInteractionSnapshot interaction,
            UUID playerId
    ) {
        // Marks players already picked in the target selection in progress, using the type of the
        // ability being used.
        if (interaction.active() && interaction.selected(playerId)) {
            markers.add(new DiagramMarker(
                    DiagramMarkerType.fromPresentationId(interaction.presentationId()),
                    DiagramMarkerSource.ACTIVE_SELECTION
            ));
        }
    }

    private static void addPreviewMarker(
            List<DiagramMarker> markers,
            PlayerGameView view,
            DiagramPlayer occupant,
            DiagramInteractionSnapshot interaction,
            UUID hoveredPlayer
    ) {
        // A preview appears only while a selection is active and only on the hovered node.
        if (!interaction.active()) return;
        UUID playerId = occupant.player().id();
        if (!playerId.equals(hoveredPlayer)) return;
        PlayerPublicView publicPlayer = view.players().stream()
                .filter(player -> player.id().equals(playerId))
                .findFirst()
                .orElse(null);
        // A hovered occupant missing from the public player list gets no preview.
        if (publicPlayer == null) return;
        // Only a target that passes the client-side eligibility check gets a preview, so the
        // marker appears only where a click could select.
        if (ClientTargetEligibility.evaluate(view, interaction, publicPlayer).selectable()) {
            markers.add(new DiagramMarker(
                    DiagramMarkerType.fromPresentationId(interaction.presentationId()),
                    DiagramMarkerSource.HOVER_PREVIEW
            ));
        }
    }

    private static void addPublicActionMarkers(
            List<DiagramMarker> markers,
            PlayerGameView view,
            UUID playerId
    ) {
        for (PublicActionView action : view.publicActions()) {
            if (action.kind() != PublicActionKind.PLAYER_ACTION || action.round() != view.round()) continue;
            // Here "moonchild_choice" is kept even when its public sentence key is blank, whereas
            // resolvePublic drops any action with a blank key.
            if (!"moonchild_choice".equals(action.presentationId())
                    && ActionPresentationRegistry.byId(action.presentationId()).publicSentenceKey().isBlank()) continue;
            if (action.target().players().contains(playerId)) {
                markers.add(new DiagramMarker(
                        DiagramMarkerType.fromPresentationId(action.presentationId()),
                        DiagramMarkerSource.PUBLIC_ACTION
                ));
            }
        }
    }

    private static void addHistoricMarkers(
            List<DiagramMarker> markers,
            List<AbilityView> actions,
            UUID playerId
    ) {
        for (AbilityView action : actions) {
            AbilityTargetData target = action.selectedTarget();
            // Abilities with no chosen target are skipped.
            if (target != null && target.players().contains(playerId)) {
                markers.add(new DiagramMarker(
                        DiagramMarkerType.fromPresentationId(action.presentationId()),
                        DiagramMarkerSource.HISTORIC_ACTION
                ));
            }
        }
    }

    static List<DiagramMarker> normalize(List<DiagramMarker> markers) {
        EnumMap<DiagramMarkerType, DiagramMarker> bestByType = new EnumMap<>(DiagramMarkerType.class);
        for (DiagramMarker marker : markers) {
            // When several sources give the same marker type, the one with the lower source
            // priority number stays. On a tie the earlier one stays.
            bestByType.merge(marker.type(), marker, PlayerDiagramMarkerResolver::higherPriority);
        }
        // Ordered by source priority, then by type display priority, lowest first, so the first
        // element is the strongest marker.
        return bestByType.values().stream()
                .sorted(Comparator
                        .comparingInt((DiagramMarker marker) -> marker.source().priority())
                        .thenComparingInt(marker -> marker.type().displayPriority()))
                .toList();
    }

    private static DiagramMarker higherPriority(DiagramMarker first, DiagramMarker second) {
        // Lower numbers win, and a tie keeps the marker already in the map.
        return first.source().priority() <= second.source().priority() ? first : second;
    }

    static DiagramMarker primary(List<DiagramMarker> markers) {
        // Returns null when the node has no markers.
        return markers.isEmpty() ? null : markers.getFirst();
    }
}
