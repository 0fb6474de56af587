/*
 * Carries one listener's voice mix for a room, match and spatial context: a map from speaker UUID
 * to that speaker's epoch, position and AcousticVoiceMix settings. The compact constructors of
 * both records reject negative counters, non-finite or out-of-range coordinates, and more than
 * MAX_SPEAKERS entries, so payloads built locally and those decoded by read pass the same checks.
 * The wire format has no tags, so write and read must list fields in the same order.
 */
package net.dornerex.veiled.network.payload.spatial;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticVoiceMix;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record VoiceMixPayload(UUID room, UUID match, SpatialContextId context, long contextSequence,
                              long listenerEpoch, long revision,
                              Map<UUID, Entry> speakers) implements CustomPacketPayload {

    public static final Type<VoiceMixPayload> TYPE = new Type<>(Veiled.id("voice_mix_v2"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceMixPayload> CODEC = StreamCodec.of(
            VoiceMixPayload::write,
            VoiceMixPayload::read
    );

    /**
     * Runs on every construction, including read's. A null speakers map fails at size(), and
     * Map.copyOf stores an unmodifiable copy that rejects null keys or values.
     */
    public VoiceMixPayload {
        Objects.requireNonNull(room);
        Objects.requireNonNull(match);
        Objects.requireNonNull(context);
        if (contextSequence < 0L || listenerEpoch < 0L || revision < 0L
                || speakers.size() > MAX_SPEAKERS) {
            throw new IllegalArgumentException("Invalid voice mix identity");
        }
        speakers = Map.copyOf(speakers);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, VoiceMixPayload value) {
        buffer.writeUUID(value.room());
        buffer.writeUUID(value.match());
        // Only the bare UUID is sent, and read wraps it in a new SpatialContextId.
        buffer.writeUUID(value.context().value());
        buffer.writeVarLong(value.contextSequence());
        buffer.writeVarLong(value.listenerEpoch());
        buffer.writeVarLong(value.revision());
        buffer.writeVarInt(value.speakers().size());
        // Map order does not matter because read rebuilds a map. Each speaker is written as UUID,
        // epoch, x, y and z, then five integer mix fields and two doubles.
        value.speakers().forEach((speaker, entry) -> {
            AcousticVoiceMix mix = entry.mix();
            buffer.writeUUID(speaker);
            buffer.writeVarLong(entry.epoch());
            buffer.writeDouble(entry.x());
            buffer.writeDouble(entry.y());
            buffer.writeDouble(entry.z());
            buffer.writeVarInt(mix.sourceCost());
            buffer.writeVarInt(mix.sourceLimit());
            buffer.writeVarInt(mix.targetCost());
            buffer.writeVarInt(mix.clearCost());
            buffer.writeVarInt(mix.outerCost());
            buffer.writeDouble(mix.farLowPassAlpha());
            buffer.writeDouble(mix.progress());
        });
    }

    private static VoiceMixPayload read(RegistryFriendlyByteBuf buffer) {
        UUID room = buffer.readUUID();
        UUID match = buffer.readUUID();
        SpatialContextId context = new SpatialContextId(buffer.readUUID());
        long sequence = buffer.readVarLong();
        long epoch = buffer.readVarLong();
        long revision = buffer.readVarLong();
        int count = buffer.readVarInt();
        // The count is checked before the loop, so a corrupt length such as 1,000,000, or a
        // negative VarInt, fails at once.
        if (count < 0 || count > MAX_SPEAKERS) throw new IllegalArgumentException("Too many voice mix speakers");
        HashMap<UUID, Entry> speakers = new HashMap<>();
        int index = 0;
        while (index < count) {
            UUID speaker = buffer.readUUID();
            long speakerEpoch = buffer.readVarLong();
            double x = buffer.readDouble();
            double y = buffer.readDouble();
            double z = buffer.readDouble();
            // Arguments are evaluated left to right, so the reads fill the components in wire
            // order.
            AcousticVoiceMix mix = new AcousticVoiceMix(
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readDouble(), buffer.readDouble());
            Entry value = new Entry(speakerEpoch, mix, x, y, z);
            // A repeated speaker is refused rather than overwriting the earlier entry and leaving
            // the map smaller than count.
            if (speakers.put(speaker, value) != null) throw new IllegalArgumentException("Duplicate voice mix speaker");
            index++;
        }
        return new VoiceMixPayload(room, match, context, sequence, epoch, revision, speakers);
    }

    public record Entry(long epoch, AcousticVoiceMix mix, double x, double y, double z) {
        public Entry {
            Objects.requireNonNull(mix);
            // NaN and infinities fail isFinite before the 30,000,000 bound is tested on each axis.
            if (epoch < 0L || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 30_000_000 || Math.abs(y) > 30_000_000
                    || Math.abs(z) > 30_000_000) throw new IllegalArgumentException("Invalid speaker endpoint");
        }
    }

    public static final int MAX_SPEAKERS = 256;
}
