/*
 * Holds a shared no-op setup hook; its transformation callback also does nothing by default.
 */
package net.dornerex.veiled.game.content.role.setup;

import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class RoleSetupHooks {
    private RoleSetupHooks() {
    }

    public static final RoleSetupHook NONE = (session, player, role) -> {};
}
