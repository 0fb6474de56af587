// Stand-in for the Simple Voice Chat API's voice distance event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/** How far a microphone packet carries; listeners may change the distance. */
public interface VoiceDistanceEvent extends PacketEvent<MicrophonePacket> {
    float getDistance();

    void setDistance(float distance);
}
