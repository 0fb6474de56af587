/*
 * Reports block-entity data changes on server levels to EditorWorldMutationTracker, running after
 * BlockEntity.setChanged returns so that edits which skip setBlock are still recorded.
 */
package net.dornerex.veiled.mixin;

import net.dornerex.veiled.map.EditorWorldMutationTracker;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Catches container/sign edits that do not pass through {@code Level.setBlock}. */
@Mixin(BlockEntity.class)
public abstract class EditorBlockEntityMixin {
    @Inject(method = "setChanged()V", at = @At("RETURN"))
    private void veiled$trackPersistentData(CallbackInfo ci) {
        BlockEntity entity = (BlockEntity)(Object)this;
        // A block entity with no level, or one in a client level, fails the pattern match and is
        // skipped; the tracker receives the entity's own position.
        if (entity.getLevel() instanceof ServerLevel level)
            EditorWorldMutationTracker.changed(level, entity.getBlockPos());
    }
}
