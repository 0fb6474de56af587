/*
 * Builds readable source labels from ability ids for the journal. information tries several steps
 * in order: a null id, a collector copy prefix that is resolved recursively, the recipient's
 * apparent role and then actual role from the initial player states, a single owning role in the
 * catalog, several owners that share one archetype, and finally the presentation catalog. A
 * generic fallback is returned when none of these apply. Most labels end with a kind word derived
 * from the ability's trigger. effect names an ability, prefixed by its role when exactly one role
 * owns it.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.history.role.PlayerInitialState;
import net.dornerex.veiled.game.knowledge.information.value.InformationPresentation;
import net.dornerex.veiled.game.knowledge.information.value.InformationPresentations;
import net.dornerex.veiled.presentation.journal.render.EnglishCatalog;
import net.dornerex.veiled.presentation.journal.render.JournalFormatter;

final class NarrativeSourceLabeler {
    private final ContentCatalog content;
    private final Map<UUID, PlayerInitialState> initialPlayers;
    private final JournalFormatter format;

    NarrativeSourceLabeler(ContentCatalog content,
                           List<PlayerInitialState> players,
                           JournalFormatter format) {
        this.content = content;
        this.format = format;
        // Collectors.toMap throws IllegalStateException when two initial states share a player id,
        // so each player must appear only once.
        this.initialPlayers = players.stream()
                .collect(Collectors.toMap(PlayerInitialState::player, Function.identity()));
    }

    String information(UUID recipient, String abilityId) {
        if (abilityId == null) {
            return "recorded role information";
        }
        // The prefix is stripped and the rest is labeled recursively. For example
        // "collector_copy/x" becomes "Collector copy of " plus the label for x, and nested
        // prefixes stack.
        if (abilityId.startsWith("collector_copy/")) {
            return "Collector copy of "
                    + information(recipient,
                    abilityId.substring("collector_copy/".length()));
        }

        PlayerInitialState player = initialPlayers.get(recipient);
        if (player != null) {
            RoleDefinition apparent = content.role(player.apparentRole().roleId());
            // The apparent role is checked before the actual role, so an ability owned by both is
            // credited to the apparent role. The "apparent " prefix is added only when the actual
            // role id differs.
            if (apparent.abilityIds().contains(abilityId)) {
                boolean differs = !player.actualRole().roleId().equals(apparent.id());
                return informationLabel(differs ? "apparent " : "", apparent, abilityId);
            }
            RoleDefinition actual = content.role(player.actualRole().roleId());
            if (actual.abilityIds().contains(abilityId)) {
                return informationLabel("", actual, abilityId);
            }
        }

        List<RoleDefinition> owners = content.allRoles().stream()
                .filter(role -> role.abilityIds().contains(abilityId))
                .toList();
        // A recipient with no initial state, or whose roles lack the ability, falls through to a
        // search of all roles. A single owner is named directly.
        if (owners.size() == 1) {
            return informationLabel("", owners.getFirst(), abilityId);
        }
        // Several owners that all share one archetype are labeled by the archetype name. When no
        // role owns the ability, this branch is skipped.
        if (!owners.isEmpty() && owners.stream()
                .allMatch(role -> role.archetype() == owners.getFirst().archetype())) {
            return format.archetype(owners.getFirst().archetype())
                    + " " + informationKind(abilityId);
        }
        InformationPresentation presentation =
                InformationPresentations.all().get(abilityId);
        if (presentation != null) {
            return EnglishCatalog.text(presentation.sourceLabelTranslationKey())
                    + " " + informationKind(abilityId);
        }
        return "recorded role information";
    }

    private String informationLabel(String prefix,
                                    RoleDefinition role,
                                    String abilityId) {
        return prefix + format.role(role.id()) + " " + informationKind(abilityId);
    }

    /**
     * Ability ids missing from the catalog, and triggers other than the three listed, all give the
     * plain word "information".
     */
    private String informationKind(String abilityId) {
        if (!content.abilities().containsKey(abilityId)) {
            return "information";
        }
        return switch (content.ability(abilityId).trigger()) {
            case START_OF_GAME -> "starting information";
            case EACH_NIGHT -> "nightly information";
            case ON_DEATH -> "death information";
            default -> "information";
        };
    }

    /**
     * Names an ability, prefixed by its role as "role ability name" only when exactly one catalog
     * role lists the ability. Otherwise the ability name is returned alone.
     */
    String effect(String abilityId) {
        String abilityName = EnglishCatalog.abilityName(abilityId);
        List<RoleDefinition> owners = content.allRoles().stream()
                .filter(role -> role.abilityIds().contains(abilityId))
                .toList();
        return owners.size() == 1
                ? format.role(owners.getFirst().id()) + " ability " + abilityName
                : abilityName;
    }
}
