/*
 * Decides whether the game has ended. It first collects the active suppressions, then gathers
 * claims from global rules, each player's role rules and committed effects. The highest-priority
 * claims decide the outcome and must all name one team, or a WinRuleConflictException is thrown.
 * An empty result means nobody has won yet.
 */
package net.dornerex.veiled.game.win;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.GameOutcome;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleEffectDudPolicy;
import net.dornerex.veiled.game.status.StatusFlag;

public final class WinConditionEvaluator {
	private final GameSession session;

	public WinConditionEvaluator(GameSession session) {
		this.session = session;
	}

	public Optional<GameOutcome> evaluate() {
		return evaluateIgnoringSuppressions(Set.of());
	}

	/**
	 * Evaluates the current win claims while treating the suppression rules with the given ids as
	 * inactive.
	 */
	public Optional<GameOutcome> evaluateIgnoringSuppressions(Set<String> ignoredSuppressionIds) {
		// Each active suppression outside the ignored set adds its rule ids, and collectClaims
		// skips any rule named there.
		Set<String> suppressed = collectSuppressions().stream()
				.filter(rule -> !ignoredSuppressionIds.contains(rule.id()))
				.flatMap(rule -> rule.suppressedRuleIds().stream())
				.collect(Collectors.toSet());
		return resolveClaims(collectClaims(suppressed));
	}

	private Optional<GameOutcome> resolveClaims(List<WinClaim> claims) {
		if (claims.isEmpty()) {
			return Optional.empty();
		}
		// Only top-priority claims count. For example, good at 100 and bad at 200 gives bad, while
		// good and bad both at 100 conflict.
		int priority = claims.stream().mapToInt(claim -> claim.priority().value()).max().orElseThrow();
		var highest = claims.stream().filter(claim -> claim.priority().value() == priority).toList();
		var teams = highest.stream().map(WinClaim::winningTeam).collect(Collectors.toSet());
		if (teams.size() != 1) {
			throw new WinRuleConflictException(highest);
		}
		// The first top claim in collection order supplies the reason: global rules first, then
		// role rules by player order, then committed effects.
		var reason = highest.getFirst();
		return Optional.of(new GameOutcome(teams.iterator().next(), reason.ruleId(), reason.descriptionTranslationKey()));
	}

	private List<WinSuppressionRule> collectSuppressions() {
		List<WinSuppressionRule> active = new ArrayList<>();
		for (var player : session.players()) {
			var role = player.role().definition();
			var context = new WinRuleContext(session, player, role);
			for (var rule : role.winSuppressions()) {
				// A suppression is active only when dud abilities do not disable it and its
				// predicate matches.
				if (!roleEffectActive(player, rule.dudPolicy()) || !rule.predicate().matches(context)) {
					continue;
				}
				active.add(rule);
			}
		}
		return active;
	}

	private List<WinClaim> collectClaims(Set<String> suppressed) {
		List<WinClaim> claims = new ArrayList<>();
		for (var rule : StandardWinRules.globalRules()) {
			if (!suppressed.contains(rule.id()) && rule.predicate().test(session)) {
				claims.add(new WinClaim(rule.winningTeam(), rule.priority(), rule.id(),
						rule.descriptionTranslationKey(), null, null));
			}
		}
		for (var player : session.players()) {
			var role = player.role().definition();
			var context = new WinRuleContext(session, player, role);
			for (var rule : role.winRules()) {
				if (!roleEffectActive(player, rule.dudPolicy())
						|| suppressed.contains(rule.id())
						|| !rule.predicate().matches(context)) {
					continue;
				}
				claims.add(new WinClaim(
					WinRecipients.resolve(rule.recipient(), context),
					rule.priority(),
					rule.id(),
					rule.descriptionTranslationKey(),
					player.id(),
					role.id()
				));
			}
		}
		// Claims from committed effects skip the dud and suppression checks applied above.
		claims.addAll(session.committedEffects().activeWinClaims());
		return claims;
	}

	/**
	 * Dud abilities disable a rule unless its policy is UNAFFECTED.
	 */
	private boolean roleEffectActive(GamePlayer player, RoleEffectDudPolicy policy) {
		return policy == RoleEffectDudPolicy.UNAFFECTED || !session.statuses().hasFlag(player, StatusFlag.DUD_ABILITIES);
	}
}
