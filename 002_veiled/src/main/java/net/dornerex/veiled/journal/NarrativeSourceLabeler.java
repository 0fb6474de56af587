/*
 * Builds short English labels that tell the narrator which role an information result or effect
 * came from, using the content catalog's role and ability definitions and each player's starting
 * roles. information tries the recipient's apparent role, then their actual role, then every
 * catalog role that owns the ability. It falls back to a generic phrase when no single owner or
 * shared archetype can be found. effect credits a role only when exactly one role has the ability.
 */
package net.dornerex.veiled.journal;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.ContentCatalog;
import net.dornerex.veiled.game.history.PlayerInitialState;
import net.dornerex.veiled.game.role.RoleDefinition;

final class NarrativeSourceLabeler
{
    private final ContentCatalog content;
    private final Map<UUID, PlayerInitialState> initialPlayers;
    private final JournalFormatter format;

    NarrativeSourceLabeler(ContentCatalog content, List<PlayerInitialState> players, JournalFormatter format)
    {
        this.content = content;
        this.format = format;
        // Keyed by player UUID. Collectors.toMap throws IllegalStateException if two initial
        // states share a player, so the list must hold one entry per player.
        this.initialPlayers = players.stream().collect(Collectors.toMap(PlayerInitialState::player, Function.identity()));
    }

    String information(UUID recipient, String abilityId)
    {
        // A null ability id cannot be attributed, so it gets the generic label without consulting
        // the catalog.
        if (abilityId == null)
            return "recorded role information";

        PlayerInitialState player = this.initialPlayers.get(recipient);
        if (player != null)
        {
            RoleDefinition apparent = this.content.role(player.apparentRole().roleId());
            if (apparent.abilityIds().contains(abilityId))
            {
                // The "apparent " prefix is added only when the role the player seemed to have
                // differs from their real one; a player whose two roles match gets an unprefixed
                // label.
                boolean differs = !player.actualRole().roleId().equals(apparent.id());
                return informationLabel(differs ? "apparent " : "", apparent, abilityId);
            }

            RoleDefinition actual = this.content.role(player.actualRole().roleId());
            if (actual.abilityIds().contains(abilityId))
                return informationLabel("", actual, abilityId);
        }

        // Reached when the recipient has no recorded initial state, or when neither of their roles
        // owns the ability; every catalog role is searched instead.
        List<RoleDefinition> owners = this.content.allRoles().stream()
            .filter(role -> role.abilityIds().contains(abilityId))
            .toList();

        if (owners.size() == 1)
            return informationLabel("", owners.getFirst(), abilityId);

        // Several owners that all share one archetype are labelled by that archetype, a space,
        // then the information kind. Owners spread across different archetypes, or no owner at
        // all, fall through to the generic label.
        if (!owners.isEmpty()
            && owners.stream().allMatch(role -> role.archetype() == owners.getFirst().archetype()))
        {
            return this.format.archetype(owners.getFirst().archetype()) + " " + informationKind(abilityId);
        }

        return "recorded role information";
    }

    private String informationLabel(String prefix, RoleDefinition role, String abilityId)
    {
        return prefix + this.format.role(role.id()) + " " + informationKind(abilityId);
    }

    private String informationKind(String abilityId)
    {
        // Maps the ability's trigger to a noun phrase; any trigger other than the three listed
        // gives plain "information".
        return switch (this.content.ability(abilityId).trigger())
        {
            case START_OF_GAME -> "starting information";
            case EACH_NIGHT -> "nightly information";
            case ON_DEATH -> "death information";
            default -> "information";
        };
    }

    String effect(String abilityId)
    {
        String abilityName = EnglishCatalog.abilityName(abilityId);
        List<RoleDefinition> owners = this.content.allRoles().stream()
            .filter(role -> role.abilityIds().contains(abilityId))
            .toList();

        // With zero or several owners only the bare ability name is returned, since no single role
        // can be credited.
        return owners.size() == 1
            ? this.format.role(owners.getFirst().id()) + " ability " + abilityName
            : abilityName;
    }
}
