/*
 * Hooks the end of the voice chat sound manager's close so the client voice event bridge learns
 * that the audio device was reset.
 */
package net.dornerex.veiled.mixin.client.voice;

import net.dornerex.veiled.infrastructure.voice.ClientVoiceEventBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "de.maxhenkel.voicechat.voice.client.SoundManager", remap = false)
public abstract class VoiceAudioDeviceMixin {

    @Inject(
            method = "close",
            at = @At("RETURN"),
            remap = false
    )
    private void veiled$voiceDeviceClosed(CallbackInfo ci) {
        // Running at RETURN means the notice is sent only after close has finished normally.
        ClientVoiceEventBridge.audioReset();
    }
}
