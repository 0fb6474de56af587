/*
 * Turns client state into the presence text shown for the menu, the lobby and a running match, and
 * condenses a finished match into a LastMatchPresence for later lobby text. Every snapshot uses
 * the same image key.
 */
package net.dornerex.veiled.client.discord;

import java.util.Optional;

import net.dornerex.veiled.client.ClientBookReferenceState;
import net.dornerex.veiled.client.ClientText;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.network.view.FinalPlayerView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PlayerPublicView;
import net.dornerex.veiled.network.view.RolePublicView;
import net.minecraft.network.chat.Component;

final class PresenceFormatter {
	private PresenceFormatter() {}

	static PresenceSnapshot menu() {
		return new PresenceSnapshot("Idling...", "In the main menu", "veiled_logo");
	}

	static PresenceSnapshot lobby(int waitingPlayers, LastMatchPresence last) {
		// With no finished match recorded, the lobby shows only the waiting count.
		if (last == null) {
			return new PresenceSnapshot(
					"Waiting for a game", "Players waiting: " + waitingPlayers, "veiled_logo");
		}
		return new PresenceSnapshot(
				"Last: " + last.role() + " (" + last.team() + ")",
				"Winner: " + last.winningTeam() + " - " + waitingPlayers + " waiting",
				"veiled_logo");
	}

	static PresenceSnapshot game(PlayerGameView view) {
		// Night phases count one ahead of the round. For example, round 2 in NIGHT_SELECTION shows
		// "Night 3", while other phases show "Night 2"; STARTING shows "Starting" instead.
		int night =
				switch (view.phase()) {
					case NIGHT_SELECTION, NIGHT_RESOLUTION -> view.round() + 1;
					default -> view.round();
				};
		long living = view.players().stream().filter(PlayerPublicView::alive).count();
		String phase =
				view.phase() == MatchPhase.STARTING
						? "Starting"
						: "Night " + night;
		return new PresenceSnapshot(
				phase + " - " + living + "/" + view.players().size() + " alive",
				view.alive() ? "They are alive" : "They are dead",
				"veiled_logo");
	}

	/**
	 * Returns null when there is no result, when the own id is missing from the final player list,
	 * or when neither the final role id nor the own role resolves to a role. The final role is
	 * preferred over view.ownRole().
	 */
	static LastMatchPresence result(PlayerGameView view) {
		if (view.result() == null) {
			return null;
		}
		Optional<FinalPlayerView> player =
				view.result().players().stream()
						.filter(entry -> entry.id().equals(view.selfId()))
						.findFirst();
		if (player.isEmpty()) {
			return null;
		}
		RolePublicView role =
				ClientBookReferenceState.role(player.get().finalRoleId()).orElse(view.ownRole());
		if (role == null) {
			return null;
		}
		return new LastMatchPresence(
				view.matchId(),
				Component.translatable(role.name()).getString(),
				ClientText.team(role.team()).getString(),
				ClientText.team(view.result().winningTeam()).getString());
	}
}
