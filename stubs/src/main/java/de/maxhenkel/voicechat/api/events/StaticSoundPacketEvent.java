// Stand-in for the Simple Voice Chat API's static sound packet event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public interface StaticSoundPacketEvent extends SoundPacketEvent<StaticSoundPacket> {
}
