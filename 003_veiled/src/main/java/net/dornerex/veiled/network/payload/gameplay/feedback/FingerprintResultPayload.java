/*
 * Reports which holders were found for an item in a match. The codec writes the two ids, a varint
 * count and then each holder UUID. The reader rejects any count outside zero to three before it
 * reads a single holder.
 */
package net.dornerex.veiled.network.payload.gameplay.feedback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FingerprintResultPayload(UUID matchId, UUID itemId,
                                       List<UUID> holders) implements CustomPacketPayload {
    public static final Type<FingerprintResultPayload> TYPE =
            new Type<>(Veiled.id("fingerprint_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FingerprintResultPayload> CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeUUID(v.matchId());
                buf.writeUUID(v.itemId());
                buf.writeVarInt(v.holders().size());
                v.holders().forEach(buf::writeUUID);
            }, buf -> {
                UUID match = buf.readUUID(), item = buf.readUUID();
                int size = buf.readVarInt();
                // A negative count, or a count of 4 or more, throws here before any holder UUID is
                // read.
                if (size < 0 || size > 3) throw new IllegalArgumentException("Invalid fingerprint count");
                List<UUID> holders = new ArrayList<>(size);
                for (int i = 0; i < size; i++) holders.add(buf.readUUID());
                return new FingerprintResultPayload(match, item, List.copyOf(holders));
            });
    /**
     * Copies holders into an unmodifiable list, so later changes to the caller's list don't reach
     * the payload.
     */
    public FingerprintResultPayload { holders = List.copyOf(holders); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
