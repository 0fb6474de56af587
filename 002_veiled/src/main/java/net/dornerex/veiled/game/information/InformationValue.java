/*
 * Carries a single answer of any kind in one record. The type field says which component holds the
 * payload, and the other components stay null or empty. Factories set the matching type and
 * component. The canonical constructor turns null lists into empty immutable copies, so list
 * accessors never return null, and two values are equal whether an empty list was passed in as
 * null or as an empty list.
 */
package net.dornerex.veiled.game.information;

import java.util.List;
import java.util.UUID;

public record InformationValue(
		InformationValueType type,
		Boolean booleanValue,
		Integer integerValue,
		String textValue,
		UUID player,
		List<UUID> players,
		String roleId,
		List<String> roleIds,
		List<PlayerRoleValue> playerRoles,
		List<GrimoireEntry> grimoire,
		CandidateRoleValue candidateRole,
		ReceivedInformationValue receivedInformation) {
	/**
	 * Shorter form for values with no candidate-role or received-information part; both are set to
	 * null.
	 */
	public InformationValue(
			InformationValueType type,
			Boolean booleanValue,
			Integer integerValue,
			String textValue,
			UUID player,
			List<UUID> players,
			String roleId,
			List<String> roleIds,
			List<PlayerRoleValue> playerRoles,
			List<GrimoireEntry> grimoire) {
		this(
				type,
				booleanValue,
				integerValue,
				textValue,
				player,
				players,
				roleId,
				roleIds,
				playerRoles,
				grimoire,
				null,
				null);
	}

	/**
	 * Same, with a candidate-role part but no received-information part.
	 */
	public InformationValue(
			InformationValueType type,
			Boolean booleanValue,
			Integer integerValue,
			String textValue,
			UUID player,
			List<UUID> players,
			String roleId,
			List<String> roleIds,
			List<PlayerRoleValue> playerRoles,
			List<GrimoireEntry> grimoire,
			CandidateRoleValue candidateRole) {
		this(
				type,
				booleanValue,
				integerValue,
				textValue,
				player,
				players,
				roleId,
				roleIds,
				playerRoles,
				grimoire,
				candidateRole,
				null);
	}

	/**
	 * List.copyOf also rejects null elements, so a list holding null throws NullPointerException
	 * here.
	 */
	public InformationValue {
		players = players == null ? List.of() : List.copyOf(players);
		roleIds = roleIds == null ? List.of() : List.copyOf(roleIds);
		playerRoles = playerRoles == null ? List.of() : List.copyOf(playerRoles);
		grimoire = grimoire == null ? List.of() : List.copyOf(grimoire);
	}

	public static InformationValue yesNo(boolean value) {
		return new InformationValue(InformationValueType.BOOLEAN, value, null, null, null, null, null, null, null,
				null, null);
	}

	public static InformationValue integer(int value) {
		return new InformationValue(InformationValueType.INTEGER, null, value, null, null, null, null, null, null,
				null, null);
	}

	public static InformationValue text(String value) {
		return new InformationValue(InformationValueType.TEXT, null, null, value, null, null, null, null, null,
				null, null);
	}

	public static InformationValue role(String value) {
		return new InformationValue(InformationValueType.ROLE, null, null, null, null, null, value, null, null,
				null, null);
	}

	/**
	 * Team and archetype names use the roleId component, so only the type tells them apart from a
	 * role: team("x") and role("x") are not equal.
	 */
	public static InformationValue team(String value) {
		return new InformationValue(InformationValueType.TEAM, null, null, null, null, null, value, null, null,
				null, null);
	}

	public static InformationValue archetype(String value) {
		return new InformationValue(InformationValueType.ARCHETYPE, null, null, null, null, null, value, null, null,
				null, null);
	}

	public static InformationValue player(UUID value) {
		return new InformationValue(InformationValueType.PLAYER, null, null, null, value, null, null, null, null,
				null, null);
	}

	public static InformationValue players(List<UUID> value) {
		return new InformationValue(InformationValueType.PLAYERS, null, null, null, null, value, null, null, null,
				null, null);
	}

	public static InformationValue roles(List<String> value) {
		return new InformationValue(InformationValueType.ROLES, null, null, null, null, null, null, value, null,
				null, null);
	}

	public static InformationValue playerRoles(List<PlayerRoleValue> value) {
		return new InformationValue(InformationValueType.PLAYER_ROLE_PAIRS, null, null, null, null, null, null, null,
				value, null, null);
	}

	public static InformationValue grimoire(List<GrimoireEntry> value) {
		return new InformationValue(InformationValueType.GRIMOIRE, null, null, null, null, null, null, null, null,
				value, null);
	}

	/**
	 * Uses the full twelve-argument form because only that form has the received-information slot.
	 */
	public static InformationValue receivedInformation(ReceivedInformationValue value) {
		return new InformationValue(InformationValueType.RECEIVED_INFORMATION, null, null, null, null, null, null,
				null, null, null, null, value);
	}

	/**
	 * The player list is stored twice, in the players component and inside the candidate-role
	 * value.
	 */
	public static InformationValue candidateRole(List<UUID> players, String roleId) {
		return new InformationValue(InformationValueType.CANDIDATE_ROLE, null, null, null, null, players, null,
				null, null, null, CandidateRoleValue.candidates(players, roleId));
	}

	/**
	 * Same type as a match, but with an empty player list and the noMatch candidate value.
	 */
	public static InformationValue candidateNoMatch() {
		return new InformationValue(InformationValueType.CANDIDATE_ROLE, null, null, null, null, List.of(), null, null,
				null, null, CandidateRoleValue.noMatch());
	}
}
