// Stand-in for Simple Voice Chat's group sound packet (no registry serves it); written from the host's needs.
package de.maxhenkel.voicechat.voice.common;

import java.util.UUID;

/** Audio of a voice group member, played without a position. */
public class GroupSoundPacket extends SoundPacket<GroupSoundPacket> {
    public GroupSoundPacket(UUID channelId, UUID sender, byte[] data, long sequenceNumber, String category) {
        super(channelId, sender, data, sequenceNumber, category);
    }
}
