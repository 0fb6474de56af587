/*
 * Handles hostage orders: authorized decides which player may give one, and endNightHostageOrders
 * turns HostageOrder facts from the ledger into lethal resolutions. Orders reach resolution only
 * through the ledger, so an order is resolved only if its fact was recorded beforehand.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityResolution;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class HostageOrders {
	private HostageOrders() {}

	public record HostageOrder(UUID source, UUID target, UUID ability, int round, LethalAttempt.SourceRole sourceRole)
			implements HistoryFact {}

	public static boolean authorized(GameSession session, GamePlayer player) {
		// Only the first living instigator by seat order may issue hostage orders.
		return player.role() != null && player.alive() && player.effectiveTeam() == Team.BAD
				&& player.role().definition().archetype() == RoleArchetype.INSTIGATOR
				&& session.playersBySeat().stream()
						.filter(candidate -> candidate.alive() && candidate.role().definition().archetype() == RoleArchetype.INSTIGATOR)
						.findFirst()
						.map(candidate -> candidate.id().equals(player.id()))
						.orElse(false);
	}

	public static List<AbilityResolution> endNightHostageOrders(GameSession session) {
		// Here && binds before ||. In round 4, an order from round 4 is kept, and one from round 3
		// is kept only when night 3 was deferred.
		var orders = session.ledger().timeline().stream().map(RecordedFact::value)
				.filter(HostageOrder.class::isInstance).map(HostageOrder.class::cast)
				.filter(order -> order.round() == session.round()
						|| session.nightDeferrals().wasDeferred(order.round())
								&& order.round() + 1 == session.round())
				.toList();
		return orders.stream().map(order -> {
			// Each order gets a fresh hostage_kill instance and a normal ability-kill lethal
			// attempt from its source to its target, keeping the order's source role. The intent
			// carries the ordering ability id and no target.
			var ability = new AbilityInstance(session.content().ability("hostage_kill"));
			var out = new ResolutionAccumulator();
			out.lethal(new LethalAttempt(order.source(), order.target(), "hostage_kill", AttackKind.ABILITY_KILL,
					LethalPolicy.NORMAL, order.sourceRole()));
			return new AbilityResolution(ability,
					new AbilityIntent(order.source(), order.ability(), new AbilityTarget.NoTarget()), out, true);
		}).toList();
	}
}
