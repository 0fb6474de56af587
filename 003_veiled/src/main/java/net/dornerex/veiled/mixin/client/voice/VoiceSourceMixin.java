/*
 * Exposes the audio channel id of voice chat speakers through VoiceSpeakerChannel. It also reports
 * each speaker's source id to the client voice event bridge just before the speaker is closed.
 */
package net.dornerex.veiled.mixin.client.voice;

import java.util.UUID;

import net.dornerex.veiled.client.voice.VoiceSpeakerChannel;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceEventBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "de.maxhenkel.voicechat.voice.client.speaker.ALSpeakerBase", remap = false)
public abstract class VoiceSourceMixin implements VoiceSpeakerChannel {

    @Shadow
    protected int source;

    @Shadow(remap = false)
    protected UUID audioChannelId;

    @Override
    public UUID veiled$audioChannel() {
        return audioChannelId;
    }

    @Inject(
            method = "closeSync",
            at = @At("HEAD"),
            remap = false
    )
    private void veiled$voiceSourceClosed(CallbackInfo ci) {
        // A source of 0 is never reported. Running at HEAD reports the id while the field still
        // holds its value from before closeSync.
        if (source != 0) {
            ClientVoiceEventBridge.sourceClosed(source);
        }
    }
}
