/*
 * Holds NONE, a setup hook that does nothing at either stage.
 */
package net.dornerex.veiled.game.role;

public final class RoleSetupHooks {
	private RoleSetupHooks() {
	}

	public static final RoleSetupHook NONE = (session, player, role) -> {
	};
}
