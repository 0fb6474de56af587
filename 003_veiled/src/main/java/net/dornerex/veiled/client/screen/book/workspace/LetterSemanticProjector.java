/*
 * Turns the player's game view into a map from letter id to a snapshot of what that letter shows,
 * with each snapshot wrapped as a ledger input. Ids start with the match id. The role entry is
 * always present, while knowledge, team, announcement, hydra and hitman entries appear only when
 * the view has matching data. The map keeps insertion order and is returned unmodifiable.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.BadTeamMemberView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.dornerex.veiled.network.view.reference.PublicRoleRuleView;

final class LetterSemanticProjector {
    private LetterSemanticProjector() {
    }

    static Map<String, LetterInboxLedger.Input<Object>> capture(PlayerGameView view) {
        var inputs = new LinkedHashMap<String, LetterInboxLedger.Input<Object>>();
        var prefix = view.matchId() + ":";
        // Trophies count only for the hunter; every other role stores -1.
        put(inputs, prefix + "role", new Role(
            view.ownRole().id(),
            List.copyOf(view.ownWinConditions()),
            view.ownRole().id().equals("hunter") ? view.roleState().hunterTrophies() : -1
        ));
        // Each of the six knowledge groups becomes one entry per source, keyed by
        // LetterModelFactory.knowledgeId with the group's base name.
        var groups = LetterKnowledgeRouting.partition(view.knowledge());
        var sourceIndexed = Map.of(
            LetterKnowledgeRouting.Group.INITIAL, "initial_information",
            LetterKnowledgeRouting.Group.DAILY, "information",
            LetterKnowledgeRouting.Group.TEAM, "team_information",
            LetterKnowledgeRouting.Group.SAFE_CLAIMS, "safe_claims",
            LetterKnowledgeRouting.Group.PROSECUTOR, "prosecutor_contract",
            LetterKnowledgeRouting.Group.HYDRA_REVEAL, "hydra_reveal"
        );
        sourceIndexed.forEach((group, id) -> LetterModelFactory.readingsBySource(groups.get(group))
            .forEach((source, readings) -> put(inputs, LetterModelFactory.knowledgeId(view, id, source), readings)));
        // The team entry leaves out the player and is skipped when there are neither other
        // teammates nor lunatic identities.
        var teammates = view.badTeamMembers().stream()
            .filter(teammate -> !teammate.playerId().equals(view.selfId())).toList();
        var identities = groups.get(LetterKnowledgeRouting.Group.LUNATIC_IDENTITIES);
        if (!teammates.isEmpty() || !identities.isEmpty())
            put(inputs, prefix + "team", new Team(teammates, List.copyOf(identities)));
        // Declarations are grouped by title key in first-seen order, giving one announcement entry
        // per title.
        var declarations = new LinkedHashMap<String, List<PublicDeclaration>>();
        for (var declaration : view.publicDeclarations())
            declarations.computeIfAbsent(declaration.titleTranslationKey(), ignored -> new ArrayList<>()).add(declaration);
        declarations.forEach((title, entries) -> {
            // Hydra reveal declarations become an entry only when the hydra reveal knowledge group
            // is empty.
            if (title.equals("splash.veiled.hydra_revealed.title")) {
                if (groups.get(LetterKnowledgeRouting.Group.HYDRA_REVEAL).isEmpty())
                    put(inputs, prefix + "hydra_reveal", List.copyOf(entries));
            } else
                put(inputs, prefix + "public_announcements:" + title, List.copyOf(entries));
        });
        if (view.ownRole().id().equals("hydra"))
            put(inputs, prefix + "hydra", "ability.veiled.hydra_consensus.description");
        // With no public target role ids, the contract is private and its targets come from the
        // player's own role state; only the hitman sees a private contract. Completed targets and
        // the hitman_progress rules are filled in only for the hitman.
        boolean privateContract = view.publicParameters().publicHitmanTargetRoleIds().isEmpty();
        var targets = privateContract ? view.roleState().hitmanTargets()
            : view.publicParameters().publicHitmanTargetRoleIds();
        boolean hitman = view.ownRole().id().equals("hitman");
        if (!targets.isEmpty() && (!privateContract || hitman))
            put(inputs, prefix + "hitman_contract", new Contract(
                privateContract,
                List.copyOf(targets),
                hitman ? List.copyOf(view.roleState().hitmanCompleted()) : List.of(),
                hitman ? view.publicParameters().roleRules().stream().filter(rule -> rule.ruleId().equals("hitman_progress")).toList()
                    : List.of()
            ));
        return Collections.unmodifiableMap(inputs);
    }

    /**
     * Every entry gets the same two true flags, and a repeated id replaces the earlier entry.
     */
    private static void put(Map<String, LetterInboxLedger.Input<Object>> target, String id, Object semantic) {
        target.put(id, new LetterInboxLedger.Input<>(semantic, true, true));
    }

    private record Role(String id, List<String> wins, int trophies) {
    }

    private record Team(List<BadTeamMemberView> members, List<KnowledgeView> identities) {
    }

    private record Contract(
        boolean privateContract,
        List<String> targets,
        List<String> completed,
        List<PublicRoleRuleView> rules
    ) {
    }
}
