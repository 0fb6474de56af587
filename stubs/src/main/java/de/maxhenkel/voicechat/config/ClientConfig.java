// Stand-in for Simple Voice Chat's client settings (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.config;

import de.maxhenkel.voicechat.voice.client.speaker.AudioType;

public final class ClientConfig {
    public final ConfigEntry<AudioType> audioType = new ConfigEntry<>(AudioType.NORMAL);
    public final ConfigEntry<MicrophoneActivationType> microphoneActivationType =
            new ConfigEntry<>(MicrophoneActivationType.PTT);
    public final ConfigEntry<Boolean> onboardingFinished = new ConfigEntry<>(false);
    /** Whether a voice server also runs inside a client's own (integrated) server. */
    public final ConfigEntry<Boolean> runLocalServer = new ConfigEntry<>(true);
}
