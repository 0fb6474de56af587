/*
 * Captures the voice UI flags in one immutable value, reading support and toggle availability from
 * SvcClientUiAdapter and mute, disable and talking state from the local ClientVoiceStatusBridge
 * status.
 */
package net.dornerex.veiled.client.voice;

import net.dornerex.veiled.infrastructure.voice.ClientVoiceStatusBridge;

record VoiceUiState(
        boolean supported,
        boolean pushToTalk,
        boolean muted,
        boolean disabled,
        boolean talking,
        boolean microphoneAvailable,
        boolean voiceAvailable
) {
    static VoiceUiState current() {
        var status = ClientVoiceStatusBridge.local();
        return new VoiceUiState(
                SvcClientUiAdapter.supported(),
                SvcClientUiAdapter.activationMode().equals("PUSH_TO_TALK"),
                status.muted(),
                status.disabled(),
                status.talking(),
                SvcClientUiAdapter.canToggleMicrophone(),
                SvcClientUiAdapter.canToggleVoiceChat()
        );
    }
}
