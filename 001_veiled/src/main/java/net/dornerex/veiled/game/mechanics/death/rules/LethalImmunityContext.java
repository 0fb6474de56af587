/*
 * Carries the session and the player whose immunity rule is checked.
 */
package net.dornerex.veiled.game.mechanics.death.rules;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public record LethalImmunityContext(
    GameSession session,
    GamePlayer owner
) { }
