/*
 * Turns one received-knowledge entry from the player's game view into chat components. The format
 * method hands the whole sentence to KnowledgePresentations.render. The formatValue method renders
 * only the typed value: it resolves player ids through the view's player list and role ids through
 * the client book reference, and joins lists with commas. The timing method maps the entry's match
 * phase to a timing kind and a translated label that carries a one-based round number. All members
 * are static and keep no state.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

import net.dornerex.veiled.client.ClientBookReferenceState;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.network.view.KnowledgeView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Converts server information into readable text without losing its value. */
public final class KnowledgeTextFormatter {
	private KnowledgeTextFormatter() {
	}

	/** Presents the complete source-specific sentence for the current game. */
	public static Component format(PlayerGameView view, KnowledgeView entry) {
		return KnowledgePresentations.render(view, entry);
	}

	/**
	 * Switches on the value's type and builds only the value part, with no surrounding sentence.
	 * The list types (players, roles, player-role pairs) go through join, so an empty list yields
	 * an empty component rather than a placeholder.
	 */
	public static Component formatValue(PlayerGameView view, KnowledgeView entry) {
		var value = entry.value();
		return switch (value.type()) {
			case BOOLEAN -> Component.translatable(value.booleanValue() ? "knowledge.veiled.yes" : "knowledge.veiled.no");
			case INTEGER -> Component.literal(Integer.toString(value.integerValue()));
			case ROLE -> role(view, value.roleId());
			case PLAYER -> player(view, value.player());
			case PLAYERS -> join(value.players().stream().map(id -> player(view, id)).toList());
			case ROLES -> join(value.roleIds().stream().map(id -> role(view, id)).toList());
			case PLAYER_ROLE_PAIRS -> join(
				value.playerRoles()
					.stream()
					.map(
						pair -> Component.translatable(
							"knowledge.veiled.player_role", player(view, pair.player()), role(view, pair.roleId())
						)
					)
					.toList()
			);
			// When a registration matched, the first two candidate players and the candidate role
			// fill the "knowledge.veiled.candidate.role" key; otherwise a fixed "none" sentence is
			// used.
			case CANDIDATE_ROLE -> value.candidateRole().noMatchingRegistration()
				? Component.translatable("knowledge.veiled.candidate.none")
				: Component.translatable(
					"knowledge.veiled.candidate.role",
					player(view, value.candidateRole().players().get(0)),
					player(view, value.candidateRole().players().get(1)),
					role(view, value.candidateRole().roleId())
				);
			// TEAM and ARCHETYPE carry their identifier in roleId. It is lowercased with
			// Locale.ROOT so the translation key does not change with the user's default locale,
			// for example a Turkish dotless i.
			case TEAM ->
				Component.translatable("team.veiled." + value.roleId().toLowerCase(java.util.Locale.ROOT));
			case ARCHETYPE ->
				Component.translatable("archetype.veiled." + value.roleId().toLowerCase(java.util.Locale.ROOT));
			case TEXT -> Component.literal(value.textValue());
			case GRIMOIRE -> Component.translatable("ui.veiled.grimoire");
			case RECEIVED_INFORMATION -> Component.translatable("knowledge.veiled.received_information");
		};
	}

	/** Names the moment represented by the entry, not the moment of reading. */
	public static Component timing(KnowledgeView entry) {
		// Entry rounds are zero-based, so round 0 is shown as 1. The STARTING and GAME_END labels
		// ignore the round.
		int round = entry.round() + 1;
		return switch (timingKind(entry.phase())) {
			case STARTING -> Component.translatable("timing.veiled.start");
			case MORNING -> Component.translatable("knowledge.veiled.timing.morning", round);
			case DAY -> Component.translatable("time.veiled.day", round);
			case MEETING -> Component.translatable("knowledge.veiled.timing.meeting", round);
			case RETURN_HOME -> Component.translatable("knowledge.veiled.timing.return_home", round);
			case NIGHT -> Component.translatable("knowledge.veiled.timing.night", round);
			case GAME_END -> Component.translatable("knowledge.veiled.timing.game_end");
		};
	}

	/** Maps match phases onto user-facing timing kinds; both night phases share one. */
	static TimingKind timingKind(MatchPhase phase) {
		return switch (phase) {
			case STARTING -> TimingKind.STARTING;
			case MORNING -> TimingKind.MORNING;
			case FREE_DAY -> TimingKind.DAY;
			case MEETING -> TimingKind.MEETING;
			case RETURN_HOME -> TimingKind.RETURN_HOME;
			case NIGHT_SELECTION, NIGHT_RESOLUTION -> TimingKind.NIGHT;
			case GAME_END -> TimingKind.GAME_END;
		};
	}

	enum TimingKind {
		STARTING, MORNING, DAY, MEETING, RETURN_HOME, NIGHT, GAME_END
	}

	/** Falls back to the raw identifier when the player is not in the view. */
	static Component player(PlayerGameView view, java.util.UUID id) {
		// Does a linear search of the view's players by id and shows the first match's name. A
		// missing player shows the UUID string instead of failing.
		return view.players()
			.stream()
			.filter(value -> value.id().equals(id))
			.findFirst()
			.map(value -> Component.literal(value.name()))
			.orElseGet(() -> Component.literal(id.toString()));
	}

	/** Prefers the role name from the client's book reference, else the translation key. */
	static Component role(PlayerGameView view, String id) {
		// Without a book reference entry the id goes straight into a key, e.g. id "snitch" becomes
		// "role.veiled.snitch.name".
		return ClientBookReferenceState.role(id)
			.map(net.dornerex.veiled.client.VeiledRoleText::roleName)
			.orElseGet(() -> Component.translatable("role.veiled." + id + ".name"));
	}

	/**
	 * Puts ", " only between items: one item gets no comma, and three names give "A, B, C". An
	 * empty list returns an empty component.
	 */
	private static Component join(List<? extends Component> components) {
		MutableComponent result = Component.empty();
		for (int index = 0; index < components.size(); index++) {
			if (index > 0) {
				result.append(Component.literal(", "));
			}
			result.append(components.get(index));
		}
		return result;
	}
}
