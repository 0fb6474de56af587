/*
 * Builds the Hitman contract in two stages. planBeforeRoster runs before roles are dealt: when the
 * public target list is enabled, it searches a seeded, shuffled list of villager and burdener
 * candidates for a set the roster planner can still fit, and returns their ids in a
 * MatchSetupPlan. initializeMatchState runs once the roster exists and writes the contract to
 * session memory. On the public path it checks the planned ids against the roster, and on the
 * private path it draws targets from the roster itself. The public path therefore depends on the
 * earlier plan being present in session.setupPlan().
 */
package net.dornerex.veiled.game.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.ContentCatalog;
import net.dornerex.veiled.game.GameRandom;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchParameters;
import net.dornerex.veiled.game.RandomDomain;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleRoster;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterPlanner;
import net.dornerex.veiled.game.setup.MatchSetupPlan;

/**
 * Plans the public Hitman contract before the roster is built and installs the Hitman contract into match state.
 */
public final class CoreNextRoleSetup {
    private CoreNextRoleSetup() {
    }

    /**
     * Uses a planner built from the given content catalog.
     */
    public static MatchSetupPlan planBeforeRoster(RosterConfiguration configuration, MatchParameters parameters, ContentCatalog content, int playerCount, long matchSeed) {
        return planBeforeRoster(configuration, parameters, content, playerCount, matchSeed, new RosterPlanner(content));
    }

    public static MatchSetupPlan planBeforeRoster(RosterConfiguration configuration, MatchParameters parameters, ContentCatalog content, int playerCount, long matchSeed, RosterPlanner planner) {
        // The plan is empty when Hitman cannot appear or when the target list is private.
        if (!configuration.possibleRoleIds().contains("hitman") || !parameters.roleRules().get(CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST)) {
            return MatchSetupPlan.empty();
        }
        int length = parameters.roleRules().get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH);
        // Candidates come from every possible role id, not from a roster that is already built.
        List<RoleDefinition> candidates = configuration.possibleRoleIds().stream().map(content::role).filter(role -> role.archetype() == RoleArchetype.VILLAGER || role.archetype() == RoleArchetype.BURDENER).toList();
        List<RoleDefinition> contract;
        
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.ROSTER_CONTRACT_SEARCH)) {
            // The shuffle is seeded from the match seed in the PUBLIC_ROSTER_SETUP domain, so the
            // same seed always yields the same order and therefore the same contract.
            contract = findPublicContract(configuration, planner, playerCount, new GameRandom(RandomDomain.PUBLIC_ROSTER_SETUP.seed(matchSeed)).shuffled(candidates), length, 0, new ArrayList<>());
        }
        
        if (contract == null) {
            throw new IllegalStateException("No feasible public Hitman contract can be generated");
        }
        return new MatchSetupPlan(contract.stream().map(RoleDefinition::id).toList());
    }

    /**
     * Depth-first backtracking over combinations in candidate order. For example, with length 2
     * and candidates [A, B, C], it tries A+B, then A+C, then B+C, and returns the first set the
     * planner can fit.
     */
    private static List<RoleDefinition> findPublicContract(RosterConfiguration configuration, RosterPlanner planner, int playerCount, List<RoleDefinition> candidates, int length, int start, List<RoleDefinition> chosen) {
        // Checked before the size test, so a partial set that cannot be forced into a roster cuts
        // off its whole branch, and a complete set is also verified.
        if (planner.findWithForcedRoles(configuration, playerCount, chosen).isEmpty()) {
            return null;
        }
        if (chosen.size() == length) {
            // Returns a copy because chosen keeps being mutated while the search backtracks.
            return List.copyOf(chosen);
        }
        int stillNeeded = length - chosen.size();
        // The upper bound keeps enough candidates for the remaining slots: with 3 candidates and 2
        // still needed, the first pick uses index 0 or 1.
        for (int index = start; index <= candidates.size() - stillNeeded; index++) {
            chosen.add(candidates.get(index));
            List<RoleDefinition> result = findPublicContract(configuration, planner, playerCount, candidates, length, index + 1, chosen);
            if (result != null) {
                return result;
            }
            // Undoes this pick before trying the next candidate in the same slot.
            chosen.removeLast();
        }
        return null;
    }

    public static void initializeMatchState(GameSession session, RoleRoster roster) {
        if (!session.possibleRoleIds().contains("hitman")) {
            return;
        }
        boolean publicContract = session.matchParameters().roleRules().get(CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST);
        int length = session.matchParameters().roleRules().get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH);
        // The public contract is installed whether or not Hitman actually ends up in the roster.
        if (publicContract) {
            List<String> targets = session.setupPlan().publicHitmanContractRoleIds();
            // Each planned target must still be in the final roster, and the list must have the
            // configured length.
            if (targets.size() != length || targets.stream().anyMatch(target -> !roster.containsRole(target))) {
                throw new IllegalStateException("Public Hitman contract does not match the roster");
            }
            session.memory().set(CoreMemoryKeys.HITMAN_CONTRACT, new HitmanContract(targets, Set.of()));
            return;
        } else if (!roster.containsRole("hitman")) {
            return;
        }
        List<String> eligible = CoreNextRoleParameters.hitmanEligibleRoles(roster).stream().map(RoleDefinition::id).toList();
        // The length must be between 1 and the number of distinct eligible roles in the roster, or
        // setup fails.
        if (length < 1 || length > eligible.size()) {
            throw new IllegalStateException("Invalid resolved Hitman contract length");
        }
        // Shuffles with the SETUP_INFORMATION random domain and keeps the first length roles, so
        // no target repeats.
        List<String> targets = session.random(RandomDomain.SETUP_INFORMATION).shuffled(eligible).stream().limit(length).toList();
        session.memory().set(CoreMemoryKeys.HITMAN_CONTRACT, new HitmanContract(targets, Set.of()));
    }
}
