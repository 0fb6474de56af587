// Stand-in for Simple Voice Chat's OpenAL speaker (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client.speaker;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Plays one audio channel. It records what it was last asked to play (no audio device here):
 * the gain, where, and how many samples.
 */
public abstract class ALSpeakerBase {
    private static int nextSource = 1;

    protected UUID audioChannelId;
    protected int source;
    protected float lastVolume;
    protected Vec3 lastPosition;
    protected long samplesPlayed;

    protected ALSpeakerBase(UUID audioChannelId) {
        this.audioChannelId = audioChannelId;
    }

    public synchronized void open() {
        if (source == 0) {
            synchronized (ALSpeakerBase.class) {
                source = nextSource++;
            }
        }
    }

    /** Queues the samples at the given volume; position is null for sounds without one. */
    public void play(short[] samples, float volume, Vec3 position, float distance) {
        open();
        lastPosition = position;
        lastVolume = position == null ? volume : volume * getVolume(distance, position);
        samplesPlayed += samples.length;
    }

    protected abstract float getVolume(float distance, Vec3 position);

    public void closeSync() {
        source = 0;
    }
}
