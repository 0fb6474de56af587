// Stand-in for Simple Voice Chat's audio channel (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.integration.freecam.FreecamUtil;
import de.maxhenkel.voicechat.plugins.BaseEvent;
import de.maxhenkel.voicechat.plugins.PluginManager;
import de.maxhenkel.voicechat.voice.client.camera.CameraState;
import de.maxhenkel.voicechat.voice.client.speaker.ALSpeakerBase;
import de.maxhenkel.voicechat.voice.common.LocationSoundPacket;
import de.maxhenkel.voicechat.voice.common.PlayerSoundPacket;
import de.maxhenkel.voicechat.voice.common.SoundPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * One incoming audio channel: decodes each packet (16-bit little-endian samples), lets the
 * plugins see and replace the samples, and hands them to its speaker at the right volume.
 */
public class AudioChannel {
    private final UUID uuid;
    private final ALSpeakerBase speaker;

    public AudioChannel(UUID uuid, ALSpeakerBase speaker) {
        this.uuid = uuid;
        this.speaker = speaker;
    }

    public UUID getId() {
        return uuid;
    }

    public ALSpeakerBase getSpeaker() {
        return speaker;
    }

    /** A packet arrived for this channel: decoded, shown to the plugins (entity, locational or static sound), then played. */
    public void addToQueue(SoundPacket<?> packet) {
        // This stub reads the packet bytes straight as 16-bit little-endian samples, while Simple
        // Voice Chat first decodes them with its Opus decoder.
        ShortBuffer decoded = ByteBuffer.wrap(packet.getData()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] samples = new short[decoded.remaining()];
        decoded.get(samples);
        Received event = packet instanceof PlayerSoundPacket player ? new EntitySound(uuid, samples, player)
                : packet instanceof LocationSoundPacket location ? new LocationalSound(uuid, samples, location)
                : new StaticSound(uuid, samples);
        PluginManager.INSTANCE.dispatch(event);
        // This stub plays the samples at once, on the calling thread. Simple Voice Chat's
        // addToQueue only queues the packet, and the channel's own thread plays it later.
        if (event.rawAudio != null) writeToSpeaker(packet, event.rawAudio);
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

    private abstract static class Received extends BaseEvent implements ClientReceiveSoundEvent {
        private final UUID id;
        short[] rawAudio;

        Received(UUID id, short[] rawAudio) {
            super(false);
            this.id = id;
            this.rawAudio = rawAudio;
        }

        public VoicechatClientApi getVoicechat() { return ClientApi.INSTANCE; }
        public UUID getId() { return id; }
        public short[] getRawAudio() { return rawAudio; }
        public void setRawAudio(short[] rawAudio) { this.rawAudio = rawAudio; }
    }

    private static final class EntitySound extends Received implements ClientReceiveSoundEvent.EntitySound {
        private final PlayerSoundPacket packet;

        EntitySound(UUID id, short[] rawAudio, PlayerSoundPacket packet) {
            super(id, rawAudio);
            this.packet = packet;
        }

        public UUID getEntityId() { return packet.getSender(); }
        public float getDistance() { return packet.getDistance(); }
    }

    private static final class LocationalSound extends Received implements ClientReceiveSoundEvent.LocationalSound {
        private final LocationSoundPacket packet;

        LocationalSound(UUID id, short[] rawAudio, LocationSoundPacket packet) {
            super(id, rawAudio);
            this.packet = packet;
        }

        public Position getPosition() {
            Vec3 at = packet.getLocation();
            return new Position() {
                public double getX() { return at.x; }
                public double getY() { return at.y; }
                public double getZ() { return at.z; }
            };
        }

        public float getDistance() { return packet.getDistance(); }
    }

    private static final class StaticSound extends Received implements ClientReceiveSoundEvent.StaticSound {
        StaticSound(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }

    /** Where the sending player is; the camera when the player is not in the client level. */
    private static Vec3 positionOf(UUID sender, CameraState camera) {
        ClientLevel level = Minecraft.getInstance().level;
        Player player = level == null ? null : level.getPlayerByUUID(sender);
        return player == null ? camera.position() : player.getEyePosition();
    }
}
