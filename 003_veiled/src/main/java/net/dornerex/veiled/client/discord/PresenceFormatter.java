/*
 * Builds the presence text for the main menu, the lobby and a running match, and extracts a
 * summary of the player's last match from a finished game view. Each builder returns a new
 * PresenceSnapshot of details, state and image key. result returns null when the view has no
 * result, the player is missing from it, or no role can be found.
 */
package net.dornerex.veiled.client.discord;

import java.util.Optional;

import net.dornerex.veiled.client.presentation.ClientText;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.recap.FinalPlayerView;
import net.minecraft.network.chat.Component;

final class PresenceFormatter {
    private PresenceFormatter() { }

    static PresenceSnapshot menu() {
        return new PresenceSnapshot("Idling...", "In the main menu", "veiled_logo");
    }

    /**
     * With no last match it shows the waiting count; otherwise it shows the last role, team and
     * winner, and with 3 waiting the state ends in "- 3 waiting".
     */
    static PresenceSnapshot lobby(int waiting, LastMatchPresence last) {
        return last == null
                ? new PresenceSnapshot("Waiting for a game", "Players waiting: " + waiting, "veiled_logo")
                : new PresenceSnapshot("Last: " + last.role() + " (" + last.team() + ")",
                "Winner: " + last.winningTeam() + " - " + waiting + " waiting", "veiled_logo");
    }

    static PresenceSnapshot game(PlayerGameView view) {
        // Night phases display one more than the round, so round 2 in NIGHT_SELECTION shows Night
        // 3; every other phase uses the round as is.
        int night = switch (view.phase()) {
            case NIGHT_SELECTION, NIGHT_RESOLUTION -> view.round() + 1;
            default -> view.round();
        };
        // Alive players are counted against the whole list, giving text such as "4/7 alive".
        long alive = view.players().stream().filter(PlayerPublicView::alive).count();
        String phase = view.phase() == MatchPhase.STARTING ? "Starting" : "Night " + night;
        return new PresenceSnapshot(phase + " - " + alive + "/" + view.players().size() + " alive",
                view.alive() ? "They are alive" : "They are dead", "veiled_logo");
    }

    static LastMatchPresence result(PlayerGameView view) {
        if (view.result() == null) return null;
        Optional<FinalPlayerView> self = view.result().players().stream()
                .filter(player -> player.id().equals(view.selfId())).findFirst();
        if (self.isEmpty()) return null;
        // Prefers the role found by the final role id in the book reference state, falling back to
        // the view's own role when that lookup is empty.
        RolePublicView role = ClientBookReferenceState.role(self.get().finalRoleId()).orElse(view.ownRole());
        if (role == null) return null;
        return new LastMatchPresence(
                view.matchId(),
                Component.translatable(role.name()).getString(),
                ClientText.team(role.team()).getString(),
                ClientText.team(view.result().winningTeam()).getString());
    }
}
