/*
 * Produces and installs the Hitman contract, the list of role ids that goes into a HitmanContract.
 * planForRoster works before a session exists and only acts for a public contract, drawing ids
 * with a random seeded from the match seed so the same seed and roster give the same list.
 * initializeMatchState later either checks those planned ids against the roster and adopts them,
 * or, for a private contract, draws its own ids from the session's setup-information random. Both
 * paths store the contract in session memory under HITMAN_CONTRACT with an empty second set.
 */
package net.dornerex.veiled.game.content.core.roles.setup;

import java.util.Comparator;
import java.util.Set;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.core.abilities.policy.HitmanEligibleRoles;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.roles.state.HitmanContract;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.setup.MatchSetupPlan;
import net.dornerex.veiled.game.session.random.GameRandom;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchParameters;

/// Contains Hitman role setup policy. It owns public and hidden contract discovery and initialization separately from generic role-hook mechanics.
public final class HitmanRoleSetup {
    private HitmanRoleSetup() {
    }

    /// Plans the public Hitman contract setup data, or returns an empty setup plan when Hitman is unavailable or private.
    public static MatchSetupPlan planForRoster(RosterConfiguration configuration, MatchParameters parameters, ContentCatalog content, RoleRoster roster, long matchSeed) {
        // Either condition alone gives an empty plan; a private contract is drawn later by
        // initializeMatchState instead.
        if (!configuration.possibleRoleIds().contains("hitman")
                || !parameters.roleRules().get(CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST)) {
            return MatchSetupPlan.empty();
        }
        var targetCount = parameters.roleRules().get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH);
        var eligibleRoles = HitmanEligibleRoles.hitmanEligibleRoles(roster);
        // Sorting by id first means the shuffle input does not depend on the eligible set's
        // iteration order, so a given seed always picks the same roles.
        var sortedEligibleRoles = eligibleRoles.stream().sorted(Comparator.comparing(RoleDefinition::id)).toList();
        // A length below one, or longer than the eligible list, cannot be met: for example a
        // length of 3 with only two eligible roles throws.
        if (targetCount < 1 || sortedEligibleRoles.size() < targetCount) {
            throw new IllegalStateException("Roster cannot satisfy public Hitman contract");
        }

        var random = new GameRandom(RandomDomain.PUBLIC_ROSTER_SETUP.seed(matchSeed));
        // The contract is the first targetCount ids of the shuffled order, e.g. eligible [a, b, c,
        // d] with length 2 keeps the first two after the shuffle.
        var contractRoles = random.shuffled(sortedEligibleRoles).stream()
                .limit(targetCount)
                .map(RoleDefinition::id)
                .toList();
        return new MatchSetupPlan(contractRoles);
    }

    /// Initializes the live Hitman contract from the setup plan or from server-only setup information.
    public static void initializeMatchState(GameSession session, RoleRoster roster) {
        // This checks possible roles, not the drawn roster, so a public contract is installed even
        // when no Hitman was drawn; only the private branch also requires Hitman in the roster.
        if (!session.possibleRoleIds().contains("hitman")) {
            return;
        }
        var publicContract = session.matchParameters().roleRules().get(CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST);
        var targetCount = session.matchParameters().roleRules().get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH);
        if (publicContract) {
            var publicTargets = session.setupPlan().publicHitmanContractRoleIds();
            var eligibleIds = HitmanEligibleRoles.hitmanEligibleRoles(roster).stream()
                    .map(RoleDefinition::id)
                    .toList();
            // The planned ids must match the current roster and settings: the count must equal the
            // configured length and every id must still be eligible, otherwise setup fails here.
            if (publicTargets.size() != targetCount || !eligibleIds.containsAll(publicTargets)) {
                throw new IllegalStateException("Public Hitman contract does not match the roster");
            }
            session.memory().set(CoreMemoryKeys.HITMAN_CONTRACT, new HitmanContract(publicTargets, Set.of()));
            return;
        }
        if (!roster.containsRole("hitman")) {
            return;
        }
        var eligibleIds = HitmanEligibleRoles.hitmanEligibleRoles(roster).stream()
                .map(RoleDefinition::id)
                .toList();
        if (targetCount < 1 || targetCount > eligibleIds.size()) {
            throw new IllegalStateException("Invalid resolved Hitman contract length");
        }
        // Unlike the public path, the eligible ids are not sorted before the shuffle, so the
        // result also depends on the order the eligible list comes in.
        var targets = session.random(RandomDomain.SETUP_INFORMATION).shuffled(eligibleIds).stream()
                .limit(targetCount)
                .toList();
        session.memory().set(CoreMemoryKeys.HITMAN_CONTRACT, new HitmanContract(targets, Set.of()));
    }
}
