/*
 * Guards and reports server-side Level.setBlock calls. At the head, a write is refused if the
 * editor tracker protects the level, if the lobby forbids the change in a lobby level, or if
 * MatchPortalStateController rejects it. Otherwise the old and new states are classified for
 * acoustic impact, and AcousticRuntime is told before the block is written. At return, writes that
 * succeeded go to the editor tracker, and, when an observer actor and a session exist, to the
 * portal controller and the session audit log. Client levels pass through untouched.
 */
package net.dornerex.veiled.mixin.editor;

import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalStateController;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMutationImpact;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticRuntime;
import net.dornerex.veiled.map.runtime.EditorWorldMutationTracker;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.observer.ObserverMaintenancePolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelMixin {
	@Inject(
		method = "setBlock(Lnet/minecraft/core/BlockPos;"
			+ "Lnet/minecraft/world/level/block/state/BlockState;II)Z",
		at = @At("HEAD"),
		cancellable = true
	)
	private void veiled$protectSnapshot(
		BlockPos pos,
		BlockState state,
		int flags,
		int limit,
		CallbackInfoReturnable<Boolean> ci
	) {
		if ((Object) this instanceof ServerLevel level &&
			EditorWorldMutationTracker.protectedForSave(level)) {
			// setReturnValue on a cancellable callback ends setBlock early, so the block is left
			// as it was and the caller gets false.
			ci.setReturnValue(false);
		} else if ((Object) this instanceof ServerLevel level) {
			GameManager owner = ServerRuntime.find(level.getServer());
			if (owner != null && owner.lobbyAccess().isLobbyLevel(level) &&
				!owner.lobbyAccess().permitsLobbyChange(level, pos, state)) {
				ci.setReturnValue(false);
				return;
			}
			if (!MatchPortalStateController.permitsChange(level, pos, state)) {
				ci.setReturnValue(false);
				return;
			}
			// The state is read before the write so the classification compares the old state
			// against the new one.
			BlockState current = level.getBlockState(pos);
			AcousticMutationImpact.Impact impact =
				AcousticMutationImpact.classify(current, state);
			if (impact != AcousticMutationImpact.Impact.NONE) {
				AcousticRuntime.blockChanging(level, pos);
				// Geometry updates are only sent for levels the game manager owns, meaning the
				// active match level or the lobby.
				boolean managed = owner != null && (owner.isActiveMatchLevel(level) ||
					owner.lobbyAccess().isLobbyLevel(level));
				// A portal state change counts like geometry only while an authorized observer
				// actor is set for this level.
				boolean maintainedPortal = impact ==
					AcousticMutationImpact.Impact.PORTAL_STATE &&
					ObserverMaintenancePolicy.authorizedActor(level) != null;
				if (managed && (impact ==
					AcousticMutationImpact.Impact.GEOMETRY ||
					maintainedPortal)) {
					AcousticRuntime.geometryChanging(level, pos);
				}
			}
		}
	}

	@Inject(
		method = "setBlock(Lnet/minecraft/core/BlockPos;"
			+ "Lnet/minecraft/world/level/block/state/BlockState;II)Z",
		at = @At("RETURN")
	)
	private void veiled$trackEditorWrite(
		BlockPos pos,
		BlockState state,
		int flags,
		int limit,
		CallbackInfoReturnable<Boolean> ci
	) {
		// Only writes for which setBlock returned true are tracked.
		if (ci.getReturnValueZ() && (Object) this instanceof ServerLevel level) {
			EditorWorldMutationTracker.changed(level, pos);
		}
		if (ci.getReturnValueZ() &&
			(Object) this instanceof ServerLevel level) {
			ServerPlayer actor = ObserverMaintenancePolicy.authorizedActor(level);
			GameManager manager = ServerRuntime.find(level.getServer());
			if (actor != null && manager != null && manager.session() != null) {
				MatchPortalStateController.administrativeChange(level, pos);
				// The audit entry joins the actor UUID, the short position and the new state with
				// colons, for example "<uuid>:10, 64, -3:<state>".
				manager.session().audit(
					"observer_world_change",
					actor.getUUID() + ":" + pos.toShortString() + ":" +
						state
				);
			}
		}
	}
}
