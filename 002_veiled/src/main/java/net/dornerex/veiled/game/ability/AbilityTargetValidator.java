/*
 * Decides whether a target is legal for an ability by requiring both the target spec's checks and
 * the definition's target rule to pass in one shared context. `hasLegalTarget` builds candidate
 * targets from the seated players and the possible roles and stops at the first legal one. This
 * lets callers tell whether the ability can be used at all.
 */
package net.dornerex.veiled.game.ability;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

public final class AbilityTargetValidator {
    private AbilityTargetValidator() {}

    public static boolean valid(GameSession session, GamePlayer actor, AbilityInstance ability,
                                TargetSpec spec, AbilityTarget target) {
        // The context carries the spec's life view, so both checks judge alive or dead the same
        // way.
        TargetValidationContext context = new TargetValidationContext(session, actor, ability, spec.lifeView());
        return TargetSpecValidator.valid(context, spec, target)
                && ability.definition().targetRule().valid(context, target);
    }

    /**
     * Input kinds without a case here, such as text, role, guess list or direction, are reported
     * as always having a legal target.
     */
    public static boolean hasLegalTarget(GameSession session, GamePlayer actor,
                                         AbilityInstance ability, TargetSpec spec) {
        return switch (spec.kind()) {
            case NONE -> valid(session, actor, ability, spec, new AbilityTarget.NoTarget());
            case PLAYER -> session.playersBySeat().stream()
                    .anyMatch(player -> valid(session, actor, ability, spec,
                            new AbilityTarget.PlayerTarget(player.id())));
            case PLAYER_LIST -> hasLegalPlayerList(session, actor, ability, spec,
                    session.playersBySeat().stream().map(GamePlayer::id).toList(), 0, new ArrayList<>());
            // Tries every seated player paired with every possible role id, so the cost is players
            // times roles validations in the worst case.
            case PLAYER_ROLE_GUESS -> session.playersBySeat().stream()
                    .anyMatch(player -> session.possibleRoleIds().stream()
                            .anyMatch(roleId -> valid(session, actor, ability, spec,
                                    new AbilityTarget.PlayerRoleGuessTarget(player.id(), roleId))));
            default -> true;
        };
    }

    /**
     * Depth-first search over subsets taken in seat order. Each call only adds candidates after
     * `offset`, so every combination is tried once. With three players and limits 2..2, it tests
     * (1,2), then (1,3), then (2,3).
     */
    private static boolean hasLegalPlayerList(GameSession session, GamePlayer actor, AbilityInstance ability,
                                              TargetSpec spec, List<UUID> candidates, int offset,
                                              List<UUID> chosen) {
        // A list is tested only once it reaches the minimum size, and then at every size up to the
        // maximum.
        if (chosen.size() >= spec.minimumPlayers()
                && valid(session, actor, ability, spec, new AbilityTarget.PlayerListTarget(chosen))) {
            return true;
        }
        // Stops growing at the maximum. If the maximum is below the minimum, this returns before
        // any list is tested.
        if (chosen.size() == spec.maximumPlayers()) return false;
        for (int index = offset; index < candidates.size(); index++) {
            chosen.add(candidates.get(index));
            if (hasLegalPlayerList(session, actor, ability, spec, candidates, index + 1, chosen)) return true;
            // Backtracks by removing the last id so one list is reused across branches.
            // `PlayerListTarget` copies its list, so targets already tested are unaffected.
            chosen.removeLast();
        }
        return false;
    }
}
