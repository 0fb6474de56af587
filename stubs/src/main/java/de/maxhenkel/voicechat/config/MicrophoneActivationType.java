// Stand-in for Simple Voice Chat's microphone activation setting (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.config;

public enum MicrophoneActivationType {
    PTT, VOICE
}
