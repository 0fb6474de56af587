// Stand-in for the Simple Voice Chat API's sound packet event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

/** A sound packet about to reach one receiver; the source names why it is sent ("proximity", "group", ...). */
public interface SoundPacketEvent<T> extends PacketEvent<T> {
    String getSource();
}
