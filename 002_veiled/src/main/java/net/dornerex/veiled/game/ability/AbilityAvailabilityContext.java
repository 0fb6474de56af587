/*
 * Bundles the session, acting player, ability instance and triggering event that an availability
 * rule is evaluated against.
 */
package net.dornerex.veiled.game.ability;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.player.GamePlayer;

public record AbilityAvailabilityContext(
        GameSession session,
        GamePlayer actor,
        AbilityInstance ability,
        GameEvent event) {}
