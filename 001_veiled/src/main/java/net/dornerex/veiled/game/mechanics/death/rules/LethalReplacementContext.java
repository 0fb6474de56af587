/*
 * Hands a replacement rule the session, the player it belongs to, and its role instance.
 */
package net.dornerex.veiled.game.mechanics.death.rules;

import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public record LethalReplacementContext(GameSession session, GamePlayer owner, RoleInstance role) { }
