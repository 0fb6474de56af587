/*
 * Turns game identifiers into English journal text. Players become display names, roles become
 * translated names, and team and archetype enums become fixed labels; targets and information
 * values are built by combining these. Lists are joined into prose by join. Role names come from
 * the ContentCatalog when one was given and otherwise from the global RoleRegistry through
 * EnglishCatalog.
 */
package net.dornerex.veiled.journal;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.ContentCatalog;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.Team;

public final class JournalFormatter {
    /**
     * Copied with Map.copyOf, so later changes to the caller's map do not show here; the copy
     * rejects null keys or values.
     */
    private final Map<UUID, String> names;
    private final ContentCatalog content;

    /**
     * Without a catalog, role names resolve through RoleRegistry.
     */
    public JournalFormatter(Map<UUID, String> names) {
        this(names, null);
    }

    public JournalFormatter(Map<UUID, String> names, ContentCatalog content) {
        this.names = Map.copyOf(names);
        this.content = content;
    }

    /**
     * Ids without a known name print as their UUID string, so formatting never fails on an absent
     * name.
     */
    public String player(UUID id) {
        return names.getOrDefault(id, id.toString());
    }

    public String players(List<UUID> ids) {
        return join(ids.stream().map(this::player).toList());
    }

    public String role(String id) {
        // Both branches end in requireText, so a role without an English name throws
        // IllegalArgumentException.
        return content == null ? EnglishCatalog.roleName(id) : EnglishCatalog.requireText(content.role(id).nameTranslationKey());
    }

    public String team(Team team) {
        // The switch expression has no default, so a new Team constant must be handled here before
        // this compiles.
        return switch (team) {
            case GOOD -> "Good";
            case BAD -> "Bad";
            case NEUTRAL -> "Neutral";
        };
    }

    public String archetype(RoleArchetype archetype) {
        return switch (archetype) {
            case VILLAGER -> "Villager";
            case BURDENER -> "Burdener";
            case ACCOMPLICE -> "Accomplice";
            case INSTIGATOR -> "Instigator";
        };
    }

    /**
     * Gives text such as "<role name> [Good, Villager]".
     */
    public String roleIdentity(RoleDefinition role) {
        return EnglishCatalog.requireText(role.nameTranslationKey()) + " [" + team(role.team())
                + ", " + archetype(role.archetype()) + "]";
    }

    public String target(AbilityTarget target) {
        // There is no default branch; the switch relies on these eight record cases covering every
        // AbilityTarget.
        return switch (target) {
            case AbilityTarget.NoTarget ignored -> "no target";
            case AbilityTarget.PlayerTarget value -> player(value.playerId());
            case AbilityTarget.PlayerListTarget value -> players(value.players());
            case AbilityTarget.PlayerRoleGuessTarget value ->
                    player(value.player()) + " as " + role(value.roleId());
            case AbilityTarget.GuessListTarget value -> join(value.guesses().stream()
                    .map(guess -> player(guess.player()) + " as " + role(guess.roleId())).toList());
            case AbilityTarget.TextTarget value -> "\"" + value.text() + "\"";
            case AbilityTarget.RoleTarget value -> role(value.roleId());
            // The direction is printed through its string form.
            case AbilityTarget.PlayerDirectionTarget value -> player(value.playerId()) + " ("
                    + value.direction() + ")";
        };
    }

    public String informationValue(InformationValue value) {
        return switch (value.type()) {
            // A null boolean reads as NO, because Boolean.TRUE.equals(null) is false.
            case BOOLEAN -> Boolean.TRUE.equals(value.booleanValue()) ? "YES" : "NO";
            case INTEGER -> Integer.toString(value.integerValue());
            case TEXT -> value.textValue();
            case ROLE -> role(value.roleId());
            // Team and archetype values are stored in the roleId field and printed raw here;
            // JournalInformationRenderer gives them labels instead.
            case TEAM, ARCHETYPE -> value.roleId();
            case PLAYER -> player(value.player());
            case PLAYERS -> players(value.players());
            case ROLES -> join(value.roleIds().stream().map(this::role).toList());
            case PLAYER_ROLE_PAIRS -> join(value.playerRoles().stream()
                    .map(pair -> player(pair.player()) + " is the " + role(pair.roleId())).toList());
            case CANDIDATE_ROLE -> value.candidateRole().noMatchingRegistration()
                    ? "no matching role is in play"
                    : players(value.candidateRole().players()) + " contains the "
                            + role(value.candidateRole().roleId());
            case GRIMOIRE -> join(value.grimoire().stream()
                    .map(entry -> player(entry.player()) + ": " + role(entry.roleId())).toList());
            case RECEIVED_INFORMATION -> value.receivedInformation().toString();
        };
    }

    /**
     * For example, an empty list gives "nobody", ["A"] gives "A", ["A","B"] gives "A and B", and
     * ["A","B","C"] gives "A, B and C", with no comma before "and".
     */
    public static String join(List<String> values) {
        if (values.isEmpty()) return "nobody";
        if (values.size() == 1) return values.getFirst();
        if (values.size() == 2) return values.get(0) + " and " + values.get(1);
        return String.join(", ", values.subList(0, values.size() - 1))
                + " and " + values.getLast();
    }
}
