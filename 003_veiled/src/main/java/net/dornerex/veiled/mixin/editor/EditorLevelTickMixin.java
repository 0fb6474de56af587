/*
 * Skips a whole server level tick whenever EditorWorldMutationTracker.protectedForSave reports
 * that level as protected.
 */
package net.dornerex.veiled.mixin.editor;

import java.util.function.BooleanSupplier;

import net.dornerex.veiled.map.runtime.EditorWorldMutationTracker;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class EditorLevelTickMixin {
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void veiled$freezeSnapshot(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
		// Cancelling at HEAD skips the entire tick body for this level only, since each level's
		// tick call checks its own level.
		if (EditorWorldMutationTracker.protectedForSave((ServerLevel) (Object) this)) ci.cancel();
	}
}
