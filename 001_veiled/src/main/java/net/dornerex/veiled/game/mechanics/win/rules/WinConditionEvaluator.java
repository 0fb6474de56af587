/*
 * Decides whether the session has been won. evaluateDetailed gathers the active blockers first,
 * then builds candidate claims in a fixed order: session-wide rules, each player's role rules,
 * claims from committed effects, then chosen claims. It splits the candidates into eligible and
 * blocked, then resolves the eligible ones by priority. Ids in the ignored set switch off matching
 * role suppressions and the declared blocker rules that honour the request. Role rules and
 * suppressions use each player's functional role definition and are skipped for players with
 * DUD_ABILITIES unless their policy is UNAFFECTED.
 */
package net.dornerex.veiled.game.mechanics.win.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.mechanics.win.model.BlockedWinClaim;
import net.dornerex.veiled.game.mechanics.win.model.WinClaim;
import net.dornerex.veiled.game.mechanics.win.model.WinDecision;
import net.dornerex.veiled.game.mechanics.win.model.WinEvaluation;
import net.dornerex.veiled.game.mechanics.win.model.WinRecipients;
import net.dornerex.veiled.game.mechanics.win.model.WinRuleConflictException;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameOutcome;
import net.dornerex.veiled.game.session.state.GameSession;

public final class WinConditionEvaluator {
    private final GameSession session;

    public WinConditionEvaluator(final GameSession session) {
        this.session = session;
    }

    public Optional<GameOutcome> evaluate() {
        return evaluateIgnoringSuppressions(Set.of());
    }

    public Optional<GameOutcome> evaluateIgnoringSuppressions(final Set<String> ignoredSuppressionIds) {
        // Empty when no eligible claim exists. Like evaluateDetailed, it throws
        // WinRuleConflictException when the top claims disagree.
        return evaluateDetailed(ignoredSuppressionIds).decision().map(WinDecision::outcome);
    }

    public WinEvaluation evaluateDetailed(final Set<String> ignoredSuppressionIds) {
        // Blockers are complete before any claim is checked, so each candidate is tested against
        // the full set.
        final var blockers = collectBlockers(ignoredSuppressionIds);
        final var ordinary = collectClaims();
        // Ordinary claims must come first, because the index test below uses ordinary.size() to
        // tell rule-derived claims from committed and chosen ones.
        final var candidates = new ArrayList<>(ordinary);
        candidates.addAll(session.committedEffects().activeWinClaims());
        candidates.addAll(session.choices().claims());
        final var eligible = new ArrayList<WinClaim>();
        final var blocked = new ArrayList<BlockedWinClaim>();
        for (var index = 0; index < candidates.size(); index++) {
            final var claim = candidates.get(index);
            // Only rule-derived claims can be suppressed by id; committed and chosen claims are only hit by all-good blockers.
            final var suppressible = index < ordinary.size();
            // Because && binds tighter than ||, a blocker applies in two cases: it is all-good and
            // the claim is for GOOD, or it is an id suppression listing this rule and the claim is
            // rule-derived. Example: a suppression of standard_bad_final_three blocks that
            // role-rule claim, but a chosen claim with the same id stays eligible.
            final var applicable = blockers.stream()
                    .filter(blocker -> blocker.allGoodClaims() && claim.winningTeam() == Team.GOOD
                            || suppressible && !blocker.allGoodClaims() && blocker.suppressedRuleIds().contains(claim.ruleId()))
                    .toList();
            if (applicable.isEmpty()) {
                eligible.add(claim);
            } else {
                blocked.add(new BlockedWinClaim(claim, applicable));
            }
        }
        // Blocked claims never reach resolution; they are passed along only so the decision and
        // the evaluation can report them.
        return new WinEvaluation(candidates, blockers, blocked, resolveClaims(eligible, blocked));
    }

    private Optional<WinDecision> resolveClaims(
            final List<WinClaim> claims,
            final List<BlockedWinClaim> blocked
    ) {
        // No eligible claim means no decision, even when some claims were blocked.
        if (claims.isEmpty()) {
            return Optional.empty();
        }
        // Example: a GOOD claim at STANDARD (100) and a BAD claim at ROLE_OVERRIDE (200) give
        // priority 200. Only the BAD claim is decisive, and the GOOD claim goes to the
        // lower-priority list.
        final var priority = claims.stream()
                .mapToInt(claim -> claim.priority().value())
                .max()
                .orElseThrow();
        final var highest = claims.stream()
                .filter(claim -> claim.priority().value() == priority)
                .toList();
        final var teams = highest.stream()
                .map(WinClaim::winningTeam)
                .collect(Collectors.toSet());
        // Top claims for different teams at the same priority cannot be settled, so the evaluation
        // fails. Several top claims for one team are accepted.
        if (teams.size() != 1) {
            throw new WinRuleConflictException(highest);
        }
        // The first top claim in candidate order supplies the rule id and description. When claims
        // tie, session-wide rules are reported before role rules, and role rules before committed
        // and chosen claims.
        final var reason = highest.getFirst();
        final var outcome = new GameOutcome(
                teams.iterator().next(),
                reason.ruleId(),
                reason.descriptionTranslationKey()
        );
        return Optional.of(new WinDecision(
                outcome,
                reason,
                highest,
                claims.stream()
                        .filter(claim -> claim.priority().value() < priority)
                        .toList(),
                blocked
        ));
    }

    /**
     * Role suppressions are always built with allGoodClaims false, so they can only hit
     * rule-derived claims by id.
     */
    private List<WinBlocker> collectBlockers(final Set<String> ignored) {
        final var active = new ArrayList<WinBlocker>();
        addDeclaredBlockers(active, ignored, MatchWinBlockerRule.Stage.BEFORE_ROLE_SUPPRESSIONS);
        for (final var player : session.players()) {
            final var role = player.role().functionalDefinition();
            final var context = new WinRuleContext(session, player, role);
            for (final var rule : role.winSuppressions()) {
                if (!roleEffectActive(player, rule.dudPolicy())) {
                    continue;
                }
                // A role suppression whose id is in the ignored set is always skipped; unlike
                // declared blockers, it has no policy that overrides the request.
                if (ignored.contains(rule.id()) || !rule.predicate().matches(context)) {
                    continue;
                }
                active.add(new WinBlocker(
                        rule.id(),
                        player.id(),
                        player.role().definition().id(),
                        role.id(),
                        rule.suppressedRuleIds(),
                        false,
                        HistoricalIdentity.from(player)
                ));
            }
        }
        addDeclaredBlockers(active, ignored, MatchWinBlockerRule.Stage.AFTER_ROLE_SUPPRESSIONS);
        return active;
    }

    private void addDeclaredBlockers(
            final List<WinBlocker> active,
            final Set<String> ignored,
            final MatchWinBlockerRule.Stage stage
    ) {
        for (final var rule : session.content().winBlockers()) {
            // A declared rule runs only in its own stage. An ignored id skips it only under
            // HONOR_REQUEST, while ALWAYS_EVALUATE rules run regardless.
            if (rule.stage() != stage || (rule.ignorePolicy() == MatchWinBlockerRule.IgnorePolicy.HONOR_REQUEST
                    && ignored.contains(rule.id()))) {
                continue;
            }
            active.addAll(rule.evaluate().apply(session));
        }
    }

    /**
     * Global claims carry no owner, role id or identity.
     */
    private List<WinClaim> collectClaims() {
        final var claims = new ArrayList<WinClaim>();
        for (final var rule : StandardWinRules.globalRules()) {
            if (rule.predicate().test(session)) {
                claims.add(new WinClaim(
                        rule.winningTeam(),
                        rule.priority(),
                        rule.id(),
                        rule.descriptionTranslationKey(),
                        null,
                        null
                ));
            }
        }
        // Every player is visited, dead or alive, so a rule that needs a living owner must check
        // for it itself.
        for (final var player : session.players()) {
            final var role = player.role().functionalDefinition();
            final var context = new WinRuleContext(session, player, role);
            for (final var rule : role.winRules()) {
                if (!roleEffectActive(player, rule.dudPolicy())) {
                    continue;
                }
                if (!rule.predicate().matches(context)) {
                    continue;
                }
                claims.add(new WinClaim(
                        WinRecipients.resolve(rule.recipient(), context),
                        rule.priority(),
                        rule.id(),
                        rule.descriptionTranslationKey(),
                        player.id(),
                        role.id(),
                        HistoricalIdentity.from(player)
                ));
            }
        }
        return claims;
    }

    /**
     * UNAFFECTED effects always apply; all others apply only while the player lacks DUD_ABILITIES.
     */
    private boolean roleEffectActive(final GamePlayer player, final RoleEffectDudPolicy policy) {
        return policy == RoleEffectDudPolicy.UNAFFECTED
                || !session.statuses().hasFlag(player, StatusFlag.DUD_ABILITIES);
    }
}
