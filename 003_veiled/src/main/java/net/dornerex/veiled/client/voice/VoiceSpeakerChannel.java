/*
 * Exposes the UUID of the audio channel an object is bound to.
 */
package net.dornerex.veiled.client.voice;

import java.util.UUID;

public interface VoiceSpeakerChannel {
    UUID veiled$audioChannel();
}
