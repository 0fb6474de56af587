// Stand-in for Simple Voice Chat's audio channel (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import java.util.UUID;

import de.maxhenkel.voicechat.integration.freecam.FreecamUtil;
import de.maxhenkel.voicechat.voice.client.camera.CameraState;
import de.maxhenkel.voicechat.voice.client.speaker.ALSpeakerBase;
import de.maxhenkel.voicechat.voice.common.LocationSoundPacket;
import de.maxhenkel.voicechat.voice.common.PlayerSoundPacket;
import de.maxhenkel.voicechat.voice.common.SoundPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** One incoming audio channel: hands each decoded packet to its speaker at the right volume. */
public class AudioChannel {
    private final UUID uuid;
    private final ALSpeakerBase speaker;

    public AudioChannel(UUID uuid, ALSpeakerBase speaker) {
        this.uuid = uuid;
        this.speaker = speaker;
    }

    public void writeToSpeaker(SoundPacket<?> packet, short[] samples) {
        CameraState camera = ClientManager.getCameraState();
        if (packet instanceof PlayerSoundPacket playerPacket) {
            float distance = playerPacket.getDistance();
            Vec3 position = positionOf(playerPacket.getSender(), camera);
            float volume = FreecamUtil.getDistanceVolume(camera, distance, position);
            speaker.play(samples, volume, position, distance);
        } else if (packet instanceof LocationSoundPacket locationPacket) {
            float distance = locationPacket.getDistance();
            float volume = FreecamUtil.getDistanceVolume(camera, distance, locationPacket.getLocation());
            speaker.play(samples, volume, locationPacket.getLocation(), distance);
        } else {
            speaker.play(samples, 1F, null, 0F);
        }
    }

    /** Where the sending player is; the camera when the player is not in the client level. */
    private static Vec3 positionOf(UUID sender, CameraState camera) {
        ClientLevel level = Minecraft.getInstance().level;
        Player player = level == null ? null : level.getPlayerByUUID(sender);
        return player == null ? camera.position() : player.getEyePosition();
    }
}
