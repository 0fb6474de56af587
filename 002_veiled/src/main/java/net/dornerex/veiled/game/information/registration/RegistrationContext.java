/*
 * Bundles the session, observer and subject player that context-aware modifiers read.
 */
package net.dornerex.veiled.game.information.registration;

import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

public record RegistrationContext(GameSession session, UUID observer, GamePlayer subject) {}
