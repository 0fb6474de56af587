/*
 * Cancels a ServerLevel's whole tick at its head whenever EditorWorldMutationTracker reports that
 * level as protected for save, so nothing in that level simulates while the flag holds.
 */
package net.dornerex.veiled.mixin;

import java.util.function.BooleanSupplier;

import net.dornerex.veiled.map.EditorWorldMutationTracker;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Freeze the complete level simulation for the entire uninterrupted save. */
@Mixin(ServerLevel.class)
public abstract class EditorLevelTickMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void veiled$freezeSnapshot(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        // The check runs on every tick call, so ticking resumes on the first call after
        // protectedForSave turns false.
        if (EditorWorldMutationTracker.protectedForSave((ServerLevel)(Object)this))
            ci.cancel();
    }
}
