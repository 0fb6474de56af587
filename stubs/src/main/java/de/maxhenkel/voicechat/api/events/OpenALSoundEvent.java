// Stand-in for the Simple Voice Chat API's OpenAL sound event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;

/** The client plays audio of one channel through an OpenAL source. */
public interface OpenALSoundEvent extends ClientEvent {
    /** Where the sound plays, or null for sounds without a position. */
    Position getPosition();

    UUID getChannelId();

    /** The OpenAL source name. */
    int getSource();

    /** Fired after the samples were queued on the source, so listeners may adjust it. */
    interface Post extends OpenALSoundEvent {
    }
}
