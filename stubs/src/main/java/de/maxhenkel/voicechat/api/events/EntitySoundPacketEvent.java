// Stand-in for the Simple Voice Chat API's entity sound packet event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public interface EntitySoundPacketEvent extends SoundPacketEvent<EntitySoundPacket> {
}
