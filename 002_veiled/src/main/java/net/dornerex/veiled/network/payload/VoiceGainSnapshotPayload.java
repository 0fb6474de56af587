/*
 * Carries a map from player UUID to a double gain as a custom packet payload, encoded by write and
 * decoded by read through CODEC. The constructor copies the map, so each payload holds an
 * unmodifiable snapshot.
 */
package net.dornerex.veiled.network.payload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record VoiceGainSnapshotPayload(Map<UUID, Double> gains) implements CustomPacketPayload {
    public static final Type<VoiceGainSnapshotPayload> TYPE = new Type<>(Veiled.id("voice_gain_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceGainSnapshotPayload> CODEC = StreamCodec.of(
            VoiceGainSnapshotPayload::write,
            VoiceGainSnapshotPayload::read);

    public VoiceGainSnapshotPayload {
        // Map.copyOf throws on null keys or values and returns an unmodifiable map, so later
        // changes to the caller's map don't reach the payload.
        gains = Map.copyOf(gains);
    }

    private static void write(RegistryFriendlyByteBuf buffer, VoiceGainSnapshotPayload payload) {
        buffer.writeVarInt(payload.gains.size());
        // Entries are written in UUID order, so the same gains always produce the same bytes
        // whatever the map's iteration order.
        payload.gains.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach((entry) -> {
            buffer.writeUUID(entry.getKey());
            buffer.writeDouble(entry.getValue());
        });
    }

    private static VoiceGainSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        Map<UUID, Double> gains = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            // A UUID repeated in the stream overwrites the earlier entry, so the decoded map can
            // hold fewer entries than count.
            gains.put(buffer.readUUID(), buffer.readDouble());
        }
        return new VoiceGainSnapshotPayload(gains);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
