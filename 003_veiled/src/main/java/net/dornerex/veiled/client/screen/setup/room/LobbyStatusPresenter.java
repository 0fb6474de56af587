/*
 * Static helpers turn a room view and the local player's UUID into translatable components, most
 * of them keys built from a prefix plus a lower-cased enum constant name. available decides
 * whether lobby status can be shown, compact gives one summary line, and details gives the full
 * list that LobbyStatusPanel joins. The player's presence comes from the room's player list and
 * falls back to transitioning. compact and details call orElseThrow on the lobby status, so a
 * caller must know that the status is present.
 */
package net.dornerex.veiled.client.screen.setup.room;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.network.payload.setup.room.LobbyActionResultPayload;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminAction;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminView;
import net.dornerex.veiled.network.view.setup.room.LobbyDiagnosticView;
import net.dornerex.veiled.network.view.setup.room.LobbyPresence;
import net.dornerex.veiled.network.view.setup.room.LobbyStatusView;
import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.network.chat.Component;

/** Builds the translated lobby status lines shown to the player. */
public final class LobbyStatusPresenter {
    private LobbyStatusPresenter() {}

    /**
     * Returns false for a null room, a surface other than the public lobby, or a missing status,
     * and also for editor or preview presence. A player absent from the room counts as
     * transitioning and so yields true.
     */
    public static boolean available(RoomView room, UUID player) {
        if (room == null || room.surface() != PlayerSurface.PUBLIC_LOBBY || room.lobbyStatus().isEmpty()) return false;
        LobbyPresence presence = presence(room, player);
        return presence != LobbyPresence.EDITOR && presence != LobbyPresence.PREVIEW;
    }

    public static Component compact(RoomView room, UUID player) {
        LobbyStatusView status = room.lobbyStatus().orElseThrow();
        LobbyPresence presence = presence(room, player);
        // A transitioning player sees the transitioning line instead of the destination, unless
        // the destination is unavailable.
        if (presence == LobbyPresence.TRANSITIONING && status.destination() != LobbyStatusView.Destination.UNAVAILABLE)
            return Component.translatable("lobby.veiled.placement.transitioning");
        return typed("lobby.veiled.destination.", status.destination());
    }

    public static List<Component> details(
            RoomView room,
            UUID player,
            boolean pending,
            LobbyActionResultPayload.Status feedback) {
        // Lines come in a fixed order: destination, placement, then optional lifecycle and
        // tutorial lines. The admin block follows only when an administration view is present, and
        // the pending or feedback line appears only inside that block.
        LobbyStatusView status = room.lobbyStatus().orElseThrow();
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(typed("lobby.veiled.destination.", status.destination()));
        lines.add(typed("lobby.veiled.placement.", presence(room, player)));
        // The lifecycle line appears only for the recovery or unavailable destinations, and never
        // when the lifecycle is disabled.
        if ((status.destination() == LobbyStatusView.Destination.RECOVERY
                || status.destination() == LobbyStatusView.Destination.UNAVAILABLE)
                && status.lifecycle() != LobbyStatusView.Lifecycle.DISABLED)
            lines.add(typed("lobby.veiled.status.", status.lifecycle()));
        // The tutorial admission line is hidden when admission is not required or is ready.
        if (status.tutorialAdmission() != LobbyStatusView.TutorialAdmission.NOT_REQUIRED
                && status.tutorialAdmission() != LobbyStatusView.TutorialAdmission.READY)
            lines.add(typed("lobby.veiled.tutorial.", status.tutorialAdmission()));
        status.administration().ifPresent(admin -> {
            LobbyAdminView.NextRestart restart = admin.nextRestart();
            // An unread selection adds one unavailable line and also suppresses the stability line
            // below. An enabled restart shows its target if one is set. A disabled restart shows a
            // disabled line plus any remembered target.
            if (restart.availability() == LobbyAdminView.SelectionAvailability.UNREAD)
                lines.add(Component.translatable("lobby.veiled.selection.unavailable"));
            else if (restart.enabled()) restart.target()
                    .ifPresent(id -> lines.add(Component.translatable("lobby.veiled.release.selected", id)));
            else {
                lines.add(Component.translatable("lobby.veiled.selection.disabled"));
                restart.target()
                        .ifPresent(id -> lines.add(Component.translatable(
                                "lobby.veiled.selection.remembered", id)));
            }
            if (restart.availability() != LobbyAdminView.SelectionAvailability.UNREAD)
                lines.add(Component.translatable("lobby.veiled.selection.stability", restart.stabilityMillis()));
            if (restart.availability() == LobbyAdminView.SelectionAvailability.OFFLINE_DECOMMISSION_REQUIRED)
                lines.add(Component.translatable("error.veiled.lobby.offline_decommission_required"));
            admin.installedRelease()
                    .ifPresent(id -> lines.add(Component.translatable("lobby.veiled.release.installed", id)));
            admin.readyRelease().ifPresent(id -> lines.add(Component.translatable("lobby.veiled.release.ready", id)));
            admin.stableRelease().ifPresent(id -> lines.add(Component.translatable("lobby.veiled.release.stable", id)));
            // An unresolved operation adds two lines, the second carrying the operation id as a
            // string.
            restart.unresolvedOperation().ifPresent(id -> {
                lines.add(Component.translatable("lobby.veiled.selection.unresolved"));
                lines.add(Component.translatable("lobby.veiled.diagnostic.incident", id.toString()));
            });
            if (admin.preparationStep() != LobbyAdminView.PreparationStep.NONE)
                lines.add(typed("lobby.veiled.preparation.", admin.preparationStep()));
            // The stability line appears only when an installed release is known.
            if (admin.installedRelease().isPresent())
                lines.add(typed("lobby.veiled.stability.", admin.stability()));
            // A pending cleanup takes precedence over the finalization state line.
            if (admin.cleanupPending())
                lines.add(Component.translatable("lobby.veiled.finalization.cleanup_pending"));
            else if (admin.finalization() != LobbyAdminView.Finalization.NOT_REQUIRED)
                lines.add(typed("lobby.veiled.finalization.", admin.finalization()));
            admin.operationalFailure().ifPresent(value -> appendDiagnostic(lines, value));
            admin.finalizationFailure().ifPresent(value -> appendDiagnostic(lines, value));
            // While a request is pending, the feedback is not shown; a null feedback adds nothing.
            if (pending) lines.add(Component.translatable("lobby.veiled.action.pending"));
            else if (feedback != null) lines.add(feedback(feedback));
        });
        // The caller gets an unmodifiable copy of the list.
        return List.copyOf(lines);
    }

    /**
     * Admin actions and result statuses share the "lobby.veiled.action." key prefix.
     */
    public static Component action(LobbyAdminAction action) {
        return typed("lobby.veiled.action.", action);
    }

    public static Component feedback(LobbyActionResultPayload.Status status) {
        return typed("lobby.veiled.action.", status);
    }

    /**
     * Adds the reason line, then an incident line when an incident id is present.
     */
    private static void appendDiagnostic(List<Component> lines, LobbyDiagnosticView diagnostic) {
        lines.add(typed("lobby.veiled.diagnostic.", diagnostic.reason()));
        diagnostic.incidentId()
                .ifPresent(id -> lines.add(Component.translatable("lobby.veiled.diagnostic.incident", id.toString())));
    }

    /**
     * A null player or a player missing from the room yields TRANSITIONING; if several entries
     * match, the first one is used.
     */
    private static LobbyPresence presence(RoomView room, UUID player) {
        if (player == null) return LobbyPresence.TRANSITIONING;
        return room.players().stream()
                .filter(value -> value.playerId().equals(player))
                .findFirst()
                .map(RoomPlayerView::presence)
                .orElse(LobbyPresence.TRANSITIONING);
    }

    /**
     * For example, the prefix "lobby.veiled.destination." with RECOVERY gives the key
     * "lobby.veiled.destination.recovery".
     */
    private static Component typed(String prefix, Enum<?> value) {
        return Component.translatable(prefix + value.name().toLowerCase(Locale.ROOT));
    }
}
