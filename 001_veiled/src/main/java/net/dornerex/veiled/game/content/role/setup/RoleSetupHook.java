package net.dornerex.veiled.game.content.role.setup;

import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Role-specific setup, run initially and when a player transforms into the role.
 */
@FunctionalInterface
public interface RoleSetupHook {
    void initialSetup(GameSession session, GamePlayer player, RoleInstance role);

    /**
     * Does nothing by default, so a role overrides this only when transforming into it needs extra
     * setup.
     */
    default void onTransformInto(
            final GameSession session,
            final GamePlayer player,
            final RoleInstance role
    ) {
    }
}
