// Stand-in for the Simple Voice Chat API's client sound event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;

/** Decoded audio of one channel arrived at the client; listeners may replace the samples. */
public interface ClientReceiveSoundEvent extends ClientEvent {
    /** The audio channel id. */
    UUID getId();

    short[] getRawAudio();

    void setRawAudio(short[] rawAudio);

    interface EntitySound extends ClientReceiveSoundEvent {
        UUID getEntityId();

        float getDistance();
    }

    interface LocationalSound extends ClientReceiveSoundEvent {
        Position getPosition();

        float getDistance();
    }

    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
