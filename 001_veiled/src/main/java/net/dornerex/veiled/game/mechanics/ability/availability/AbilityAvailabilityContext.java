/*
 * Carries the session, acting player, ability instance and triggering event to an availability
 * rule, so a rule can inspect any of them.
 */
package net.dornerex.veiled.game.mechanics.ability.availability;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public record AbilityAvailabilityContext(GameSession session, GamePlayer actor, AbilityInstance ability, GameEvent event) { }
