// Stand-in for Simple Voice Chat's sound packet (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.common;

import java.util.UUID;

/** Encoded audio of one channel, numbered in sequence, with a category (may be null). */
public abstract class SoundPacket<T extends SoundPacket<T>> {
    protected final UUID channelId;
    protected final UUID sender;
    protected final byte[] data;
    protected final long sequenceNumber;
    protected final String category;

    protected SoundPacket(UUID channelId, UUID sender, byte[] data, long sequenceNumber, String category) {
        this.channelId = channelId;
        this.sender = sender;
        this.data = data;
        this.sequenceNumber = sequenceNumber;
        this.category = category;
    }

    public UUID getChannelId() {
        return channelId;
    }

    public UUID getSender() {
        return sender;
    }

    public byte[] getData() {
        return data;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public String getCategory() {
        return category;
    }
}
