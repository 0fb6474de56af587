/*
 * Tags each voice chat sound packet with the playback epoch current when it is built, and exposes
 * that epoch through VoicePacketEpoch so playback can drop stale packets.
 */
package net.dornerex.veiled.mixin.client.voice;

import net.dornerex.veiled.client.voice.VeiledSpatialVoice;
import net.dornerex.veiled.client.voice.VoicePacketEpoch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "de.maxhenkel.voicechat.voice.common.SoundPacket", remap = false)
abstract class VoicePacketEpochMixin implements VoicePacketEpoch {
    // Playback epoch current when the packet was created.
    @Unique
    private final long veiled$epoch = VeiledSpatialVoice.playbackEpoch();

    @Override
    public long veiled$playbackEpoch() {
        return veiled$epoch;
    }
}
