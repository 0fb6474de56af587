/*
 * Gives terminal channels full gain in the mono and fake speakers. In each speaker's getVolume,
 * the positional distance-volume call is replaced by 1 when VeiledSpatialVoice marks the speaker's
 * audio channel as terminal. The channel id is read through the VoiceSpeakerChannel interface.
 */
package net.dornerex.veiled.mixin.client.voice;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;

import net.dornerex.veiled.client.voice.VeiledSpatialVoice;
import net.dornerex.veiled.client.voice.VoiceSpeakerChannel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = {
        "de.maxhenkel.voicechat.voice.client.speaker.MonoALSpeaker",
        "de.maxhenkel.voicechat.voice.client.speaker.FakeALSpeaker"
}, remap = false)
abstract class VoiceTerminalDistanceMixin {
    @WrapOperation(
            method = "getVolume",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/maxhenkel/voicechat/voice/client/PositionalAudioUtils;getDistanceVolume(FLnet/minecraft/world/phys/Vec3;)F"
            )
    )
    private float veiled$terminalGain(
            float distance,
            Vec3 position,
            Operation<Float> original
    ) {
        UUID channel = ((VoiceSpeakerChannel) this).veiled$audioChannel();
        // Returning 1 removes the distance fade. For example, a terminal speaker 40 blocks away
        // still plays at full gain, while other speakers keep the original falloff.
        return VeiledSpatialVoice.terminalChannel(channel)
                ? 1F
                : original.call(distance, position);
    }
}
