// Stand-in for Simple Voice Chat's OpenAL speaker (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client.speaker;

import java.util.UUID;

import org.lwjgl.openal.AL10;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;
import de.maxhenkel.voicechat.plugins.BaseEvent;
import de.maxhenkel.voicechat.plugins.PluginManager;
import de.maxhenkel.voicechat.voice.client.ClientApi;
import de.maxhenkel.voicechat.voice.client.SoundManager;
import net.minecraft.world.phys.Vec3;

/**
 * Plays one audio channel on an OpenAL source of the sound manager's device: each batch of samples
 * is queued on the source at its volume and place, then the plugins may adjust the source. It
 * records what it last played: the gain the source ended with, where, and how many samples. With
 * no device it has no source and only records them.
 */
public abstract class ALSpeakerBase {
    private static final int SAMPLE_RATE = 48000;

    protected UUID audioChannelId;
    protected int source;
    protected float lastVolume;
    protected Vec3 lastPosition;
    protected long samplesPlayed;
    protected int lastSamples;
    private final SoundManager soundManager;

    protected ALSpeakerBase(SoundManager soundManager, UUID audioChannelId) {
        this.soundManager = soundManager;
        this.audioChannelId = audioChannelId;
    }

    /** Takes an OpenAL source of the device; without a device there is none (0). */
    public synchronized void open() {
        if (source == 0 && soundManager.openDevice()) source = AL10.alGenSources();
    }

    /** Queues the samples at the given volume; position is null for sounds without one. */
    public void play(short[] samples, float volume, Vec3 position, float distance) {
        open();
        lastPosition = position;
        lastVolume = position == null ? volume : volume * getVolume(distance, position);
        samplesPlayed += samples.length;
        lastSamples = samples.length;
        if (source == 0) return;
        for (int done = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED); done > 0; done--) {
            AL10.alDeleteBuffers(AL10.alSourceUnqueueBuffers(source));
        }
        int buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, samples, SAMPLE_RATE);
        AL10.alSourceQueueBuffers(source, buffer);
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, position == null ? AL10.AL_TRUE : AL10.AL_FALSE);
        Vec3 at = position == null ? Vec3.ZERO : position;
        AL10.alSource3f(source, AL10.AL_POSITION, (float) at.x, (float) at.y, (float) at.z);
        AL10.alSourcef(source, AL10.AL_GAIN, lastVolume);
        if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) AL10.alSourcePlay(source);
        PluginManager.INSTANCE.dispatch(new Played(position, audioChannelId, source));
        lastVolume = AL10.alGetSourcef(source, AL10.AL_GAIN);
    }

    protected abstract float getVolume(float distance, Vec3 position);

    public void closeSync() {
        if (source != 0) AL10.alDeleteSources(source);
        source = 0;
    }

    public float getLastVolume() {
        return lastVolume;
    }

    /** How many samples the last play queued. */
    public int getLastSamples() {
        return lastSamples;
    }

    private static final class Played extends BaseEvent implements OpenALSoundEvent.Post {
        private final Vec3 position;
        private final UUID channelId;
        private final int source;

        Played(Vec3 position, UUID channelId, int source) {
            super(false);
            this.position = position;
            this.channelId = channelId;
            this.source = source;
        }

        @Override
        public VoicechatClientApi getVoicechat() {
            return ClientApi.INSTANCE;
        }

        @Override
        public Position getPosition() {
            return position == null ? null : new Position() {
                public double getX() { return position.x; }
                public double getY() { return position.y; }
                public double getZ() { return position.z; }
            };
        }

        @Override
        public UUID getChannelId() {
            return channelId;
        }

        @Override
        public int getSource() {
            return source;
        }
    }
}
