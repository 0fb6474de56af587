/*
 * Watches block changes in level chunks and passes the client level and position to the spatial
 * voice code whenever a client-side block actually changes state.
 */
package net.dornerex.veiled.mixin.client.voice;

import net.dornerex.veiled.client.voice.VeiledSpatialVoice;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class VoiceGeometryMixin {

    /**
     * At RETURN the result is the state that setBlockState replaced. A null result, or one equal
     * to the new state, counts as no change. Chunks whose level is not a ClientLevel are ignored.
     */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void veiled$voiceGeometryChanged(
            BlockPos pos,
            BlockState state,
            int flags,
            CallbackInfoReturnable<BlockState> ci
    ) {
        // Only react to real client-side block changes.
        if (ci.getReturnValue() != null
                && !ci.getReturnValue().equals(state)
                && ((LevelChunk) (Object) this).getLevel() instanceof ClientLevel level) {
            // For example, placing stone where air stood returns air, which is unequal to stone,
            // so the voice geometry is refreshed at that position.
            VeiledSpatialVoice.geometryChanged(level, pos);
        }
    }
}
