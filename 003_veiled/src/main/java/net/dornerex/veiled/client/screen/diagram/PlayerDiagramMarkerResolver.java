/*
 * Builds the ordered list of markers drawn beside one player on the diagram. resolvePublic serves
 * a public match view and uses only the nomination and announced public actions. resolve serves a
 * participant view and collects, in turn, the nomination, the live selection, a hover preview,
 * public actions and the stored targets of the local player's abilities. Both pass through
 * normalize, which keeps one marker per type and then sorts them; primary takes the head of that
 * list. interactionEditable is shared by the live, preview and historic steps, so a stored target
 * of the ability being edited is hidden while its live selection is editable.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.PublicActionMarker;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.publicview.MeetingPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;

final class PlayerDiagramMarkerResolver {
    private PlayerDiagramMarkerResolver() {
    }

    /**
     * The nomination marker appears only in the NOMINATION_PENDING, RETURNING_TO_SEATS and VOTING
     * states. A public action counts here only when its presentation has a non-blank public
     * sentence key, unlike the participant path in addPublicActionMarkers, which takes every
     * marker that names the player.
     */
    static List<DiagramMarker> resolvePublic(PublicMatchView view, UUID playerId) {
        ArrayList<DiagramMarker> markers = new ArrayList<>();
        // Calling equals on playerId means a null current nominee gives false instead of throwing.
        if (playerId.equals(view.meeting().currentNominee())) {
            switch (view.meeting().state()) {
                case NOMINATION_PENDING, RETURNING_TO_SEATS, VOTING ->
                        markers.add(new DiagramMarker(DiagramMarkerType.NOMINATED, DiagramMarkerSource.PUBLIC_NOMINATION));
                default -> {
                }
            }
        }
        for (PublicActionMarker marker : view.publicActionMarkers()) {
            if (!ActionPresentationRegistry.byId(marker.presentationId()).publicSentenceKey().isBlank()
                    && marker.players().contains(playerId)) {
                markers.add(new DiagramMarker(
                        DiagramMarkerType.fromPresentationId(marker.presentationId()),
                        DiagramMarkerSource.PUBLIC_ACTION
                ));
            }
        }
        return normalize(markers);
    }

    /**
     * Insertion order here does not decide display order, because normalize re-sorts. It still
     * breaks ties: when two markers share a type and a source priority, the one added first is
     * kept.
     */
    static List<DiagramMarker> resolve(
            PlayerGameView view,
            DiagramPlayer occupant,
            DiagramInteractionSnapshot interaction,
            UUID hoveredPlayer
    ) {
        UUID playerId = occupant.player().id();
        List<DiagramMarker> markers = new ArrayList<>();
        addNominationMarker(markers, view, playerId);
        addActiveInteractionMarker(markers, view, interaction, playerId);
        addPreviewMarker(markers, view, occupant, interaction, hoveredPlayer);
        addPublicActionMarkers(markers, view, playerId);
        addHistoricMarkers(markers, view, occupant.ownActions(), playerId, interaction);
        return normalize(markers);
    }

    private static void addNominationMarker(List<DiagramMarker> markers, PlayerGameView view, UUID playerId) {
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
            PlayerGameView view,
            DiagramInteractionSnapshot interaction,
            UUID playerId
    ) {
        // Without an editable interaction no live marker is drawn; addHistoricMarkers then falls
        // back to the stored target for that ability.
        if (!interactionEditable(view, interaction)) {
            return;
        }
        if (interaction.active() && interaction.selected(playerId)) {
            // For the cartographer only the player at index 0 of orderedPlayers gets FIRST. Any
            // other index gets SECOND, including -1 from indexOf; for example, with the order [A,
            // B], B is at 1 and gets CARTOGRAPHER_SECOND.
            DiagramMarkerType type = "cartographer".equals(interaction.presentationId())
                    ? (interaction.orderedPlayers().indexOf(playerId) == 0
                    ? DiagramMarkerType.CARTOGRAPHER_FIRST
                    : DiagramMarkerType.CARTOGRAPHER_SECOND)
                    : DiagramMarkerType.fromPresentationId(interaction.presentationId());
            markers.add(new DiagramMarker(type, DiagramMarkerSource.ACTIVE_SELECTION, interaction.abilityId()));
        }
    }

    private static void addPreviewMarker(
            List<DiagramMarker> markers,
            PlayerGameView view,
            DiagramPlayer occupant,
            DiagramInteractionSnapshot interaction,
            UUID hoveredPlayer
    ) {
        // A preview needs an active, editable interaction whose hovered player is this occupant. A
        // null hoveredPlayer fails the equals check and yields nothing.
        if (!interaction.active() || !interactionEditable(view, interaction)) {
            return;
        }
        UUID playerId = occupant.player().id();
        if (!playerId.equals(hoveredPlayer)) {
            return;
        }
        // A player missing from the public list gets no preview rather than an error.
        PlayerPublicView publicPlayer = view.players().stream()
                .filter(player -> player.id().equals(playerId))
                .findFirst()
                .orElse(null);
        if (publicPlayer == null || !ClientTargetEligibility.evaluate(view, interaction, publicPlayer).selectable()) {
            return;
        }
        // The hovered player is a valid target: preview the marker the selection would place.
        markers.add(new DiagramMarker(
                DiagramMarkerType.fromPresentationId(interaction.presentationId()),
                DiagramMarkerSource.HOVER_PREVIEW,
                interaction.abilityId()
        ));
    }

    private static void addPublicActionMarkers(List<DiagramMarker> markers, PlayerGameView view, UUID playerId) {
        for (PublicActionMarker marker : view.publicActionMarkers()) {
            if (marker.players().contains(playerId)) {
                markers.add(new DiagramMarker(
                        DiagramMarkerType.fromPresentationId(marker.presentationId()),
                        DiagramMarkerSource.PUBLIC_ACTION
                ));
            }
        }
    }

    /**
     * Nomination interactions are always editable. Otherwise the interaction is editable if an
     * answerable prompt exists for the same ability id, or if no ability with that id is locked or
     * unavailable now. So an id that matches no ability at all counts as editable, while a locked
     * ability with no answerable prompt does not.
     */
    private static boolean interactionEditable(PlayerGameView view, DiagramInteractionSnapshot interaction) {
        if (interaction.nomination()) {
            return true;
        }
        return view.prompts().stream().anyMatch(prompt -> Objects.equals(prompt.abilityId(), interaction.abilityId())
                && prompt.canAnswer())
                || view.abilities().stream().noneMatch(action -> action.id().equals(interaction.abilityId())
                && (action.selectionLocked() || !action.availableNow()));
    }

    private static void addHistoricMarkers(
            List<DiagramMarker> markers,
            PlayerGameView view,
            List<AbilityView> actions,
            UUID playerId,
            DiagramInteractionSnapshot interaction
    ) {
        // actions are the occupant's ownActions, which PlayerDiagramModel has already narrowed to
        // the abilities whose target names this player.
        for (AbilityView action : actions) {
            if (interaction.active()
                    && action.id().equals(interaction.abilityId())
                    && interactionEditable(view, interaction)) {
                // The live selection for this ability is shown instead of its stored target.
                continue;
            }
            AbilityTargetData target = action.selectedTarget();
            if (target == null) {
                continue;
            }
            // A player counts as targeted if they are in the target's player list or in any role
            // guess.
            if (target.players().contains(playerId)
                    || target.guesses().stream().anyMatch(guess -> guess.player().equals(playerId))) {
                // The cartographer index comes from target.players(). A player reached only
                // through a guess has index -1 and so gets CARTOGRAPHER_SECOND.
                DiagramMarkerType type = "cartographer".equals(action.presentationId())
                        ? (target.players().indexOf(playerId) == 0
                        ? DiagramMarkerType.CARTOGRAPHER_FIRST
                        : DiagramMarkerType.CARTOGRAPHER_SECOND)
                        : DiagramMarkerType.fromPresentationId(action.presentationId());
                // The stored target is drawn as an active selection when DiagramBadge.editable
                // reports true for this action, and as a historic action otherwise.
                markers.add(new DiagramMarker(
                        type,
                        DiagramBadge.editable(view, action)
                                ? DiagramMarkerSource.ACTIVE_SELECTION
                                : DiagramMarkerSource.HISTORIC_ACTION,
                        action.id()
                ));
            }
        }
    }

    /**
     * EnumMap.merge keeps one marker per type, choosing through higherPriority. The survivors are
     * sorted by ascending source priority and then by type display priority. For example, if two
     * NOMINATED markers arrive with source priorities 1 and 3, only the one with priority 1
     * remains.
     */
    static List<DiagramMarker> normalize(List<DiagramMarker> markers) {
        EnumMap<DiagramMarkerType, DiagramMarker> bestByType = new EnumMap<>(DiagramMarkerType.class);
        for (DiagramMarker marker : markers) {
            bestByType.merge(marker.type(), marker, PlayerDiagramMarkerResolver::higherPriority);
        }
        return bestByType.values().stream()
                .sorted(Comparator
                        .comparingInt((DiagramMarker marker) -> marker.source().priority())
                        .thenComparingInt(marker -> marker.type().displayPriority()))
                .toList();
    }

    /**
     * A lower priority number wins. On a tie the marker already in the map, which is the
     * earlier-added one, stays.
     */
    private static DiagramMarker higherPriority(DiagramMarker first, DiagramMarker second) {
        return first.source().priority() <= second.source().priority() ? first : second;
    }

    /**
     * Returns null for an empty list; otherwise it returns the head of the normalized order, which
     * is the most important marker.
     */
    static DiagramMarker primary(List<DiagramMarker> markers) {
        return markers.isEmpty() ? null : markers.getFirst();
    }
}
