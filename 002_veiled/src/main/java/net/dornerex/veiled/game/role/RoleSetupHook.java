package net.dornerex.veiled.game.role;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

@FunctionalInterface
public interface RoleSetupHook {
	/**
	 * A transform calls onTransformInto only; RoleService.transform does not invoke initialSetup.
	 */
	void initialSetup(GameSession session, GamePlayer player, RoleInstance role);

	/**
	 * Runs when a player transforms into this role, after the role's abilities
	 * have been rebuilt. Does nothing by default.
	 */
	default void onTransformInto(GameSession session, GamePlayer player, RoleInstance role) {
	}
}
