// Stand-in for Simple Voice Chat's audio device holder (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

/**
 * The client's audio output device, an OpenAL one opened on first use (none when the machine has
 * no device OpenAL can open); closing it releases the device.
 */
public class SoundManager {
    private volatile boolean closed;
    private long device;
    private long context;
    private boolean tried;

    /** Opens the default OpenAL device with a current context; false when there is none. */
    public synchronized boolean openDevice() {
        if (!tried && !closed) {
            tried = true;
            try {
                device = ALC10.alcOpenDevice((ByteBuffer) null);
                if (device != 0L) {
                    context = ALC10.alcCreateContext(device, (IntBuffer) null);
                    ALC10.alcMakeContextCurrent(context);
                    AL.createCapabilities(ALC.createCapabilities(device));
                }
            } catch (RuntimeException | LinkageError unavailable) {
                device = 0L;
            }
        }
        return context != 0L && !closed;
    }

    public synchronized void close() {
        closed = true;
        if (context != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
            context = 0L;
            device = 0L;
        }
    }
}
