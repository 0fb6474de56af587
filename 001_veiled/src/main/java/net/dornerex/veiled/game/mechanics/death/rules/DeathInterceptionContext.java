/*
 * Bundles the session with the owner and role an interceptor runs for.
 */
package net.dornerex.veiled.game.mechanics.death.rules;

import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public record DeathInterceptionContext(
    GameSession session,
    GamePlayer owner,
    RoleInstance role
) {
    /**
     * Session-only form sets owner and role to null, so readers of such a context see null for
     * both.
     */
    public DeathInterceptionContext(GameSession session) {
        this(session, null, null);
    }
}
