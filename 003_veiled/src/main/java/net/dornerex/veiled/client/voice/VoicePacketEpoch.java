/*
 * Exposes a playback epoch number as a long through one method.
 */
package net.dornerex.veiled.client.voice;

public interface VoicePacketEpoch {
    long veiled$playbackEpoch();
}
