/*
 * Turns game identifiers into English fragments for journal lines: player UUIDs become display
 * names, role ids become translated names, and enums, ability targets and information values
 * become short phrases. Composite values map each element through player or role and combine the
 * results with join, which supplies the "nobody" and "and" wording. Role names come from the
 * ContentCatalog when one was given, otherwise from the global RoleRegistry via EnglishCatalog.
 */
package net.dornerex.veiled.presentation.journal.render;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;

/** Formats player names, roles, targets and information values as English text. */
public final class JournalFormatter {
    private final Map<UUID, String> names;
    /**
     * May be null, which makes role use the registry-based lookup.
     */
    private final ContentCatalog content;

    public JournalFormatter(Map<UUID, String> names) {
        this(names, null);
    }

    public JournalFormatter(Map<UUID, String> names, ContentCatalog content) {
        // Map.copyOf takes an immutable snapshot, so later edits to the caller's map do not change
        // the names shown; it rejects null keys or values.
        this.names = Map.copyOf(names);
        this.content = content;
    }

    public String player(UUID id) {
        // A player without a known name renders as the UUID string rather than failing.
        return names.getOrDefault(id, id.toString());
    }

    public String players(List<UUID> ids) {
        return join(ids.stream().map(this::player).toList());
    }

    public String role(String id) {
        // Both branches throw through requireText if the role's name key has no English entry.
        return content == null ? EnglishCatalog.roleName(id)
                : EnglishCatalog.requireText(content.role(id).nameTranslationKey());
    }

    public String team(Team team) {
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
            case NEUTRAL -> "Neutral";
        };
    }

    public String roleIdentity(RoleDefinition role) {
        return EnglishCatalog.requireText(role.nameTranslationKey()) + " ["
                + team(role.team()) + ", " + archetype(role.archetype()) + "]";
    }

    public String target(AbilityTarget target) {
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
            case AbilityTarget.PlayerDirectionTarget value ->
                    player(value.playerId()) + " (" + value.direction() + ")";
        };
    }

    public String informationValue(InformationValue value) {
        return switch (value.type()) {
            // A null boolean is not TRUE, so it prints NO.
            case BOOLEAN -> Boolean.TRUE.equals(value.booleanValue()) ? "YES" : "NO";
            case INTEGER -> Integer.toString(value.integerValue());
            case TEXT -> value.textValue();
            case ROLE -> role(value.roleId());
            // Team and archetype values carry the enum name in the roleId field and print it
            // exactly as stored, for example GOOD.
            case TEAM, ARCHETYPE -> value.roleId();
            case PLAYER -> player(value.player());
            case PLAYERS -> players(value.players());
            case ROLES -> join(value.roleIds().stream().map(this::role).toList());
            case PLAYER_ROLE_PAIRS -> join(value.playerRoles().stream()
                    .map(pair -> player(pair.player()) + " is the " + role(pair.roleId())).toList());
            // An empty registration result gets its own sentence; otherwise players A and B with
            // role X give "A and B contains the X".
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
     * Empty gives "nobody", one item gives itself, two give "A and B", and more give a comma list
     * with "and" before the last: A, B, C gives "A, B and C", with no comma before "and".
     */
    public static String join(List<String> values) {
        if (values.isEmpty()) {
            return "nobody";
        }
        if (values.size() == 1) {
            return values.getFirst();
        }
        if (values.size() == 2) {
            return values.get(0) + " and " + values.get(1);
        }
        return String.join(", ", values.subList(0, values.size() - 1))
                + " and " + values.getLast();
    }
}
