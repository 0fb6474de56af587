/*
 * Builds tagged information values: the type field says which one of the other fields carries the
 * data, and the static factories fill just that field while the rest stay null or empty. Every
 * construction path ends in the compact constructor. It swaps null lists for empty immutable
 * copies and passes role ids through RoleFamilies.publicRoleId, so readers get non-null lists and
 * normalized ids whichever factory or constructor was used.
 */
package net.dornerex.veiled.game.knowledge.information.value;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.knowledge.information.delivery.ReceivedInformationValue;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireEntry;

public record InformationValue(InformationValueType type, Boolean booleanValue, Integer integerValue,
                               String textValue, UUID player, List<UUID> players, String roleId,
                               List<String> roleIds, List<PlayerRoleValue> playerRoles,
                               List<GrimoireEntry> grimoire, CandidateRoleValue candidateRole,
                               ReceivedInformationValue receivedInformation) {
    /**
     * Shorter form for callers without candidate or received data; both are set to null.
     */
    public InformationValue(InformationValueType type, Boolean booleanValue, Integer integerValue,
                            String textValue, UUID player, List<UUID> players, String roleId,
                            List<String> roleIds, List<PlayerRoleValue> playerRoles,
                            List<GrimoireEntry> grimoire) {
        this(type, booleanValue, integerValue, textValue, player, players, roleId, roleIds, playerRoles,
            grimoire, null, null);
    }

    /**
     * Leaves receivedInformation null; every factory below except receivedInformation goes through
     * this form.
     */
    public InformationValue(InformationValueType type, Boolean booleanValue, Integer integerValue,
                            String textValue, UUID player, List<UUID> players, String roleId,
                            List<String> roleIds, List<PlayerRoleValue> playerRoles,
                            List<GrimoireEntry> grimoire, CandidateRoleValue candidateRole) {
        this(type, booleanValue, integerValue, textValue, player, players, roleId, roleIds, playerRoles,
            grimoire, candidateRole, null);
    }

    public InformationValue {
        // Only ROLE normalizes roleId; TEAM and ARCHETYPE also store their string in roleId but
        // keep it as given.
        if (type == InformationValueType.ROLE) {
            roleId = RoleFamilies.publicRoleId(roleId);
        }
        // List.copyOf gives an unmodifiable snapshot, so later edits to the caller's list don't
        // reach the record; it throws NullPointerException on a null element.
        players = players == null ? List.of() : List.copyOf(players);
        // Each id is normalized first and duplicates are dropped afterwards, so two inputs that
        // map to the same public id keep one entry, at the first one's position; e.g. [x, y, x]
        // becomes [x, y] when the mapping leaves them unchanged.
        roleIds = roleIds == null ? List.of() : roleIds.stream().map(RoleFamilies::publicRoleId).distinct().toList();
        // Entries are not normalized here because PlayerRoleValue does that in its own
        // constructor.
        playerRoles = playerRoles == null ? List.of() : List.copyOf(playerRoles);
        grimoire = grimoire == null ? List.of() : List.copyOf(grimoire);
    }

    public static InformationValue yesNo(boolean value) {
        return new InformationValue(InformationValueType.BOOLEAN, value, null, null, null, null, null, null,
            null, null, null);
    }

    public static InformationValue integer(int value) {
        return new InformationValue(InformationValueType.INTEGER, null, value, null, null, null, null, null,
            null, null, null);
    }

    public static InformationValue text(String value) {
        return new InformationValue(InformationValueType.TEXT, null, null, value, null, null, null, null,
            null, null, null);
    }

    public static InformationValue role(String value) {
        return new InformationValue(InformationValueType.ROLE, null, null, null, null, null, value, null,
            null, null, null);
    }

    public static InformationValue team(String value) {
        return new InformationValue(InformationValueType.TEAM, null, null, null, null, null, value, null,
            null, null, null);
    }

    public static InformationValue archetype(String value) {
        return new InformationValue(InformationValueType.ARCHETYPE, null, null, null, null, null, value, null,
            null, null, null);
    }

    public static InformationValue player(UUID value) {
        return new InformationValue(InformationValueType.PLAYER, null, null, null, value, null, null, null,
            null, null, null);
    }

    public static InformationValue players(List<UUID> value) {
        return new InformationValue(InformationValueType.PLAYERS, null, null, null, null, value, null, null,
            null, null, null);
    }

    public static InformationValue roles(List<String> value) {
        return new InformationValue(InformationValueType.ROLES, null, null, null, null, null, null, value,
            null, null, null);
    }

    public static InformationValue playerRoles(List<PlayerRoleValue> value) {
        return new InformationValue(InformationValueType.PLAYER_ROLE_PAIRS, null, null, null, null, null,
            null, null, value, null, null);
    }

    public static InformationValue grimoire(List<GrimoireEntry> value) {
        return new InformationValue(InformationValueType.GRIMOIRE, null, null, null, null, null, null, null,
            null, value, null);
    }

    /**
     * The only factory that reaches the full constructor, since receivedInformation is the last
     * component.
     */
    public static InformationValue receivedInformation(ReceivedInformationValue value) {
        return new InformationValue(InformationValueType.RECEIVED_INFORMATION, null, null, null, null, null,
            null, null, null, null, null, value);
    }

    /**
     * players is kept twice: in the players field, copied by the compact constructor, and inside
     * the CandidateRoleValue built from the same list.
     */
    public static InformationValue candidateRole(List<UUID> players, String roleId) {
        return new InformationValue(InformationValueType.CANDIDATE_ROLE, null, null, null, null, players, null,
            null, null, null, CandidateRoleValue.candidates(players, roleId));
    }

    /**
     * Still typed CANDIDATE_ROLE, with an empty player list; the no-match state lives in
     * CandidateRoleValue.noMatch().
     */
    public static InformationValue candidateNoMatch() {
        return new InformationValue(InformationValueType.CANDIDATE_ROLE, null, null, null, null, List.of(), null,
            null, null, null, CandidateRoleValue.noMatch());
    }
}
