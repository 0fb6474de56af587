// Stand-in for Simple Voice Chat's mono speaker (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client.speaker;

import java.util.UUID;

import de.maxhenkel.voicechat.voice.client.PositionalAudioUtils;
import de.maxhenkel.voicechat.voice.client.SoundManager;
import net.minecraft.world.phys.Vec3;

/** Plays a channel on one source, attenuated by distance. */
public class MonoALSpeaker extends ALSpeakerBase {
    public MonoALSpeaker(SoundManager soundManager, UUID audioChannelId) {
        super(soundManager, audioChannelId);
    }

    @Override
    protected float getVolume(float distance, Vec3 position) {
        return PositionalAudioUtils.getDistanceVolume(distance, position);
    }
}
