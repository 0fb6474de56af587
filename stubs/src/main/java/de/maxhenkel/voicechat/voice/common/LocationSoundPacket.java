// Stand-in for Simple Voice Chat's location sound packet (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.common;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Audio that plays at a place and carries up to a distance. */
public class LocationSoundPacket extends SoundPacket<LocationSoundPacket> {
    private final Vec3 location;
    private final float distance;

    public LocationSoundPacket(UUID channelId, UUID sender, Vec3 location, byte[] data, long sequenceNumber,
            float distance, String category) {
        super(channelId, sender, data, sequenceNumber, category);
        this.location = location;
        this.distance = distance;
    }

    public Vec3 getLocation() {
        return location;
    }

    public float getDistance() {
        return distance;
    }
}
