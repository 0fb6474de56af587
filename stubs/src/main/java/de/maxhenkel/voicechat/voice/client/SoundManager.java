// Stand-in for Simple Voice Chat's audio device holder (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

/** The client's audio output device; closing it releases the device. */
public class SoundManager {
    private volatile boolean closed;

    public void close() {
        closed = true;
    }
}
