/*
 * Gives an interceptor the session plus its owning player and role instance; the single-argument
 * constructor leaves owner and role null.
 */
package net.dornerex.veiled.game.death;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleInstance;

public record DeathInterceptionContext(
        GameSession session,
        GamePlayer owner,
        RoleInstance role
) {
    public DeathInterceptionContext(GameSession session) {
        this(session, null, null);
    }
}
