/*
 * Keeps the session's list of ability suppressions: apply adds one, blocked tests an ability
 * against all stored ones, and expire drops those ending at a given boundary.
 */
package net.dornerex.veiled.game.mechanics.ability.availability;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.status.StatusExpiry;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class AbilitySuppressionService {
	private final GameSession session; private final List<AbilitySuppression> suppressions = new ArrayList<>();
	public AbilitySuppressionService(final GameSession session) { this.session = session; }
	/**
	 * Equal records count as duplicates and are stored once, but an audit entry is still written
	 * on every call.
	 */
	public void apply(final AbilitySuppression suppression) { this.session.player(suppression.target()); if (!this.suppressions.contains(suppression)) this.suppressions.add(suppression); this.session.audit("ability_suppression", suppression.toString()); }
	/**
	 * All four tests must hold for one suppression. A block made for an earlier role generation
	 * never matches abilities of a later one.
	 */
	public boolean blocked(final GamePlayer owner, final AbilityInstance ability) { return this.suppressions.stream().anyMatch(s -> s.target().equals(owner.id()) && s.roleGeneration() == ability.roleGeneration() && s.kind().matches(ability) && (s.abilityInstanceIds().isEmpty() || s.abilityInstanceIds().contains(ability.instanceId()))); }
	/**
	 * Removes only exact expiry matches, so PERMANENT blocks remain unless expire(PERMANENT) is
	 * called.
	 */
	public void expire(final StatusExpiry expiry) { this.suppressions.removeIf(suppression -> suppression.expiry() == expiry); }
}
