/*
 * Carries four roster counts, for villagers, burdeners, accomplices and instigators, under the
 * "set_roster_counts" type id. CODEC delegates to the private write and read methods, which must
 * handle the fields in the same order.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetRosterCountsPayload(
        int villagers,
        int burdeners,
        int accomplices,
        int instigators
) implements CustomPacketPayload {
    public static final Type<SetRosterCountsPayload> TYPE = new Type<>(Veiled.id("set_roster_counts"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetRosterCountsPayload> CODEC = StreamCodec.of(
            SetRosterCountsPayload::write,
            SetRosterCountsPayload::read
    );

    private static void write(RegistryFriendlyByteBuf buffer, SetRosterCountsPayload payload) {
        // Each count is a varint, so small values stay small: 3 takes one byte and 200 takes two,
        // while any negative value takes five.
        buffer.writeVarInt(payload.villagers());
        buffer.writeVarInt(payload.burdeners());
        buffer.writeVarInt(payload.accomplices());
        buffer.writeVarInt(payload.instigators());
    }

    private static SetRosterCountsPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the four reads fill villagers through
        // instigators in the order write sent them. No range check is applied, so negative counts
        // decode unchanged.
        return new SetRosterCountsPayload(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
