/*
 * Reshapes how a voice chat audio channel plays each packet. writeToSpeaker is wrapped so that
 * packets from an older playback epoch are dropped. While the client mix state is active, player
 * packets whose sender has a mixed position are replayed as location packets at that position.
 * Inside writeToSpeaker, the freecam distance volume and both packet distance reads are also
 * wrapped. Terminal channels get full volume and keep the location distance as sent, while other
 * channels get distances adjusted by the mix or listening state.
 */
package net.dornerex.veiled.mixin.client.voice;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.maxhenkel.voicechat.voice.client.camera.CameraState;
import de.maxhenkel.voicechat.voice.common.LocationSoundPacket;
import de.maxhenkel.voicechat.voice.common.PlayerSoundPacket;
import de.maxhenkel.voicechat.voice.common.SoundPacket;

import java.util.UUID;

import net.dornerex.veiled.client.voice.ClientVoiceMixState;
import net.dornerex.veiled.client.voice.VeiledSpatialVoice;
import net.dornerex.veiled.client.voice.VoicePacketEpoch;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceListeningState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "de.maxhenkel.voicechat.voice.client.AudioChannel", remap = false)
abstract class VoicePlaybackDistanceMixin {
    /**
     * This is the channel id used to ask VeiledSpatialVoice whether this channel is terminal.
     */
    @Shadow
    @Final
    private UUID uuid;

    /**
     * The operation wrappers below fire inside the original body, so they see whichever packet
     * this wrapper hands to original.call.
     */
    @WrapMethod(method = "writeToSpeaker")
    private void veiled$terminalPosition(
            SoundPacket<?> packet,
            short[] samples,
            Operation<Void> original
    ) {
        // Drop packets created before the current playback epoch.
        if (((VoicePacketEpoch) packet).veiled$playbackEpoch() != VeiledSpatialVoice.playbackEpoch()) {
            // For example, a packet tagged with epoch 4 reaching playback after the epoch moved to
            // 5 is silently skipped.
            return;
        }

        if (packet instanceof PlayerSoundPacket player && ClientVoiceMixState.active()) {
            Vec3 position = ClientVoiceMixState.position(player.getSender());
            // A sender with no mixed position keeps its ordinary player-packet playback.
            if (position == null) {
                original.call(packet, samples);
                return;
            }

            // Replay the player packet as a location packet at the mixed position.
            VeiledSpatialVoice.terminalChannel(
                    packet.getChannelId(),
                    player.getSender(),
                    player.getDistance()
            );
            // The rebuilt packet keeps the channel, sender, data, sequence number, distance and
            // category. Only its kind and position change.
            original.call(new LocationSoundPacket(
                    packet.getChannelId(),
                    player.getSender(),
                    position,
                    packet.getData(),
                    packet.getSequenceNumber(),
                    player.getDistance(),
                    packet.getCategory()
            ), samples);
            return;
        }

        // Location packets, other packet kinds, and every packet while the mix is inactive play
        // unchanged.
        original.call(packet, samples);
    }

    @WrapOperation(
            method = "writeToSpeaker",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/maxhenkel/voicechat/integration/freecam/FreecamUtil;getDistanceVolume(Lde/maxhenkel/voicechat/voice/client/camera/CameraState;FLnet/minecraft/world/phys/Vec3;)F"
            )
    )
    private float veiled$terminalDistance(
            CameraState camera,
            float distance,
            Vec3 source,
            Operation<Float> original
    ) {
        // A terminal channel gets a fixed volume of 1, so its distance from the camera no longer
        // fades it. Other channels keep the freecam-aware volume.
        return VeiledSpatialVoice.terminalChannel(uuid)
                ? 1F
                : original.call(camera, distance, source);
    }

    @WrapOperation(
            method = "writeToSpeaker",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/maxhenkel/voicechat/voice/common/PlayerSoundPacket;getDistance()F"
            )
    )
    private float veiled$entityDistance(PlayerSoundPacket packet, Operation<Float> original) {
        // While the mix is active, the mix state maps the sender and the packet's own distance to
        // a playback distance. Otherwise the listening state adjusts the raw distance.
        if (ClientVoiceMixState.active()) {
            return ClientVoiceMixState.playbackDistance(
                    packet.getSender(),
                    original.call(packet)
            );
        }

        return ClientVoiceListeningState.playbackDistance(original.call(packet));
    }

    @WrapOperation(
            method = "writeToSpeaker",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/maxhenkel/voicechat/voice/common/LocationSoundPacket;getDistance()F"
            )
    )
    private float veiled$locationDistance(LocationSoundPacket packet, Operation<Float> original) {
        // Terminal channels keep the packet's distance exactly as sent, while all other channels
        // pass it through the listening state.
        return VeiledSpatialVoice.terminalChannel(uuid)
                ? original.call(packet)
                : ClientVoiceListeningState.playbackDistance(original.call(packet));
    }
}
