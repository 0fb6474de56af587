// Stand-in for the Simple Voice Chat API's static sound packet (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.packets;

/** Audio the server sends to a listener without a position. */
public interface StaticSoundPacket {
}
