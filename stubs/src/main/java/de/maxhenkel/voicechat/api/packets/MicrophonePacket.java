// Stand-in for the Simple Voice Chat API's microphone packet (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.packets;

/** Audio a player's microphone sent to the server. */
public interface MicrophonePacket {
    boolean isWhispering();
}
