/*
 * Decides whether a chosen target is acceptable for an ability, and whether any acceptable target
 * exists at all. Each check builds a validation context, runs the spec's generic checks and then
 * the ability definition's own target rule. Because && short-circuits, the rule only sees targets
 * the spec has already accepted. hasLegalTarget tries candidate targets through valid; for player
 * lists it prefers a rule's direct answer and otherwise searches combinations under a shared visit
 * budget.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class AbilityTargetValidator {
    private AbilityTargetValidator() {
    }

    public static boolean valid(GameSession session, GamePlayer actor, AbilityInstance ability, TargetSpec spec, AbilityTarget target) {
        TargetValidationContext context = new TargetValidationContext(session, actor, ability, spec.lifeView());
        return TargetSpecValidator.valid(context, spec, target) && ability.definition().targetRule().valid(context, target);
    }

    /**
     * Runs the same two checks, but marks the context for the resolution stage and passes the
     * round in which the target was selected.
     */
    public static boolean validAtResolution(GameSession session, GamePlayer actor, AbilityInstance ability, TargetSpec spec, AbilityTarget target, int selectedRound) {
        TargetValidationContext context = new TargetValidationContext(session, actor, ability, spec.lifeView(),
                TargetCheckStage.RESOLUTION, selectedRound);
        return TargetSpecValidator.valid(context, spec, target) && ability.definition().targetRule().valid(context, target);
    }

    public static boolean hasLegalTarget(GameSession session, GamePlayer actor, AbilityInstance ability, TargetSpec spec) {
        return switch (spec.kind()) {
            case NONE -> valid(session, actor, ability, spec, new AbilityTarget.NoTarget());
            case PLAYER -> session.playersBySeat().stream()
                    .anyMatch(player -> valid(session, actor, ability, spec, new AbilityTarget.PlayerTarget(player.id())));
            case PLAYER_LIST -> hasLegalPlayerList(session, actor, ability, spec);
            // Tries every seated player against every possible role id, so 8 players and 20 roles
            // mean up to 160 validations.
            case PLAYER_ROLE_GUESS -> session.playersBySeat().stream().anyMatch(player -> session.possibleRoleIds().stream()
                    .anyMatch(roleId -> valid(session, actor, ability, spec, new AbilityTarget.PlayerRoleGuessTarget(player.id(), roleId))));
            // GUESS_LIST, TEXT, ROLE and PLAYER_DIRECTION are reported available without testing
            // any candidate.
            default -> true;
        };
    }

    private static boolean hasLegalPlayerList(GameSession session, GamePlayer actor, AbilityInstance ability, TargetSpec spec) {
        if (ability.definition().targetRule() instanceof PlayerListAvailabilityRule rule) {
            return rule.hasLegalTargetList(session, actor, ability, spec);
        }
        List<UUID> candidates = legalPlayerCandidates(session, actor, ability, spec);
        // A one-element array lets every recursive call share and raise the same visit count.
        int[] visits = new int[1];
        return hasLegalPlayerList(session, actor, ability, spec, candidates, 0, new ArrayList<>(), visits);
    }

    private static List<UUID> legalPlayerCandidates(GameSession session, GamePlayer actor, AbilityInstance ability, TargetSpec spec) {
        TargetValidationContext context = new TargetValidationContext(session, actor, ability, spec.lifeView());
        // Checks each player alone as a one-element list with limits 0..1, against the generic
        // spec only; the definition's rule is left for whole lists.
        TargetSpec singlePlayerSpec = new TargetSpec(spec.kind(), 0, 1, spec.life(), spec.allowSelf(),
                spec.lifeView(), spec.exclusions());
        return session.playersBySeat().stream().map(GamePlayer::id)
                .filter(id -> TargetSpecValidator.valid(context, singlePlayerSpec, new AbilityTarget.PlayerListTarget(List.of(id))))
                .toList();
    }

    private static boolean hasLegalPlayerList(GameSession session, GamePlayer actor, AbilityInstance ability, TargetSpec spec,
            List<UUID> candidates, int offset, List<UUID> chosen, int[] visits) {
        // After 10,000 calls the search reports false, even if an untried list might pass.
        if (++visits[0] > 10_000) return false;
        if (chosen.size() > spec.maximumPlayers()) return false;
        // Prunes branches that cannot reach the minimum. With minimum 3, two players chosen and
        // offset 4 of 5 candidates, one remains and suffices; at offset 5 none remain, so the
        // branch ends.
        if (candidates.size() - offset < spec.minimumPlayers() - chosen.size()) return false;
        // Validates the current list before extending it, so a minimum of 0 tests the empty list
        // first.
        if (chosen.size() >= spec.minimumPlayers()
                && valid(session, actor, ability, spec, new AbilityTarget.PlayerListTarget(chosen))) return true;
        if (chosen.size() == spec.maximumPlayers()) return false;
        // Indices only move forward, so each subset is visited once in seat order; removeLast
        // undoes a choice before the next candidate is tried.
        for (int index = offset; index < candidates.size(); index++) {
            chosen.add(candidates.get(index));
            if (hasLegalPlayerList(session, actor, ability, spec, candidates, index + 1, chosen, visits)) return true;
            chosen.removeLast();
        }
        return false;
    }
}
