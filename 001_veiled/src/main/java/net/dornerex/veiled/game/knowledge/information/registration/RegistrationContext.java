/*
 * Bundles the session, the observer id and the subject player that a modifier's possibilities call
 * needs.
 */
package net.dornerex.veiled.game.knowledge.information.registration;

import java.util.UUID;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public record RegistrationContext(
        GameSession session,
        UUID observer,
        GamePlayer subject
) {}
