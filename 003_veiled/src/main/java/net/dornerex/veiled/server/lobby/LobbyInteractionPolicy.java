package net.dornerex.veiled.server.lobby;

import java.util.Objects;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.runtime.LobbyRuntimeAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public final class LobbyInteractionPolicy {
	public enum Action { USE_BLOCK, USE_ITEM, USE_ENTITY, ATTACK_ENTITY, PICK_UP_ITEM, DROP_ITEM, OPEN_CONTAINER }
	public enum Decision { ALLOW, DENY, DELEGATE }

	private LobbyInteractionPolicy() { }

	/**
	 * Outside a lobby level the decision goes to other handlers (DELEGATE). Inside one, everything
	 * is denied except USE_BLOCK on a registered portal by a player the runtime contains. A
	 * missing runtime also denies.
	 */
	public static Decision decide(
		GameManager manager,
		ServerPlayer player,
		Action action,
		BlockPos block) {
		LobbyRuntimeAccess access = manager.lobbyAccess();
		if (!access.isLobbyLevel(player.level())) return Decision.DELEGATE;
		PublicLobbyRuntime runtime = access.lobbyRuntime(player.level());
		return runtime != null
			&& runtime.contains(player)
			&& action == Action.USE_BLOCK
			&& block != null
			&& runtime.prepared().acoustics().registeredPortal(block)
			? Decision.ALLOW : Decision.DENY;
	}

	/**
	 * A null manager never denies. The block is always null here, so in a lobby level every
	 * action, USE_BLOCK included, comes out as DENY.
	 */
	public static boolean denies(GameManager manager, ServerPlayer player, Action action) {
		return manager != null && decide(manager, player, action, null) == Decision.DENY;
	}

	public static boolean permitsChange(
		PublicLobbyRuntime runtime,
		ServerLevel level,
		BlockPos position,
		BlockState proposed) {
		BlockState current = level.getBlockState(position);
		// Identical states are always allowed. Any other change needs a registered portal and the
		// same block, and may differ only in OPEN and POWERED. So a portal can open and power but
		// cannot be replaced or reoriented.
		if (current.equals(proposed)) return true;
		if (runtime == null || !runtime.prepared().acoustics().registeredPortal(position)
			|| current.getBlock() != proposed.getBlock()) return false;
		for (Property<?> property : current.getProperties()) {
			if (property != BlockStateProperties.OPEN
				&& property != BlockStateProperties.POWERED
				&& !Objects.equals(
					current.getValue(property),
					proposed.getValue(property))) return false;
		}
		return true;
	}
}
