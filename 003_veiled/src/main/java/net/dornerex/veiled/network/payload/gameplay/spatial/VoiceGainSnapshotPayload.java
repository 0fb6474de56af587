/*
 * Sends a map of voice gain values keyed by player UUID. The constructor keeps an immutable copy
 * of the map. write emits a VarInt count followed by UUID and double pairs, and read rebuilds the
 * map from those pairs.
 */
package net.dornerex.veiled.network.payload.gameplay.spatial;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Voice gains per player UUID. */
public record VoiceGainSnapshotPayload(Map<UUID, Double> gains) implements CustomPacketPayload {
    public static final Type<VoiceGainSnapshotPayload> TYPE = new Type<>(Veiled.id("voice_gain_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceGainSnapshotPayload> CODEC =
            StreamCodec.of((buf, value) -> write(buf, value), buf -> read(buf));

    public VoiceGainSnapshotPayload {
        // Map.copyOf rejects null keys or values and returns an unmodifiable map whose iteration
        // order is unspecified.
        gains = Map.copyOf(gains);
    }

    private static void write(RegistryFriendlyByteBuf buffer, VoiceGainSnapshotPayload payload) {
        buffer.writeVarInt(payload.gains.size());
        // Sorting by UUID key makes equal maps produce identical bytes whatever their iteration
        // order.
        payload.gains.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            buffer.writeUUID(entry.getKey());
            buffer.writeDouble(entry.getValue());
        });
    }

    private static VoiceGainSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        Map<UUID, Double> gains = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            // If a UUID repeats on the wire, the later put overwrites the earlier entry, so the
            // last value wins.
            gains.put(buffer.readUUID(), buffer.readDouble());
        }
        return new VoiceGainSnapshotPayload(gains);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
