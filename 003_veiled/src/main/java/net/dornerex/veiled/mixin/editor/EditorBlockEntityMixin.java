/*
 * Reports block entity data changes in server levels to EditorWorldMutationTracker by hooking the
 * end of BlockEntity.setChanged.
 */
package net.dornerex.veiled.mixin.editor;

import net.dornerex.veiled.map.runtime.EditorWorldMutationTracker;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
public abstract class EditorBlockEntityMixin {
	@Inject(method = "setChanged()V", at = @At("RETURN"))
	private void veiled$trackPersistentData(CallbackInfo ci) {
		BlockEntity entity = (BlockEntity) (Object) this;
		// getLevel can be null or a client level; the instanceof pattern skips both, because the
		// tracker takes a ServerLevel and a position.
		if (entity.getLevel() instanceof ServerLevel level) {
			EditorWorldMutationTracker.changed(level, entity.getBlockPos());
		}
	}
}
