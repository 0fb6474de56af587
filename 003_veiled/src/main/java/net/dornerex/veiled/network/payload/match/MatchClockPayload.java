/*
 * Sends a MatchClockView as five flat fields: match id, public revision, sampled tick, ticks
 * remaining and meeting ticks remaining. The hand-written reader and writer sit inside
 * MeasuredPayloadCodec.measure with the NETWORK_CLOCK_BYTES counter, so every encode and decode
 * passes through that wrapper.
 */
package net.dornerex.veiled.network.payload.match;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.network.codec.common.MeasuredPayloadCodec;
import net.dornerex.veiled.network.view.gameplay.publicview.MatchClockView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MatchClockPayload(
        MatchClockView view
) implements CustomPacketPayload {
    public static final Type<MatchClockPayload> TYPE =
            new Type<>(Veiled.id("match_clock"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MatchClockPayload> CODEC =
            MeasuredPayloadCodec.measure(
                    PerformanceCounter.NETWORK_CLOCK_BYTES,
                    StreamCodec.of(
                            (b, v) -> writeClock(b, v),
                            b -> readClock(b)
                    )
            );

    @Override
    public Type<MatchClockPayload> type() {
        return TYPE;
    }

    private static MatchClockPayload readClock(RegistryFriendlyByteBuf b) {
        // Fields are read in writeClock's order and passed positionally to the MatchClockView
        // constructor, so that constructor's parameter order must match.
        return new MatchClockPayload(new MatchClockView(
                b.readUUID(),
                b.readVarLong(),
                b.readLong(),
                b.readLong(),
                b.readLong()
        ));
    }

    private static void writeClock(RegistryFriendlyByteBuf b, MatchClockPayload v) {
        MatchClockView c = v.view();
        b.writeUUID(c.matchId());
        b.writeVarLong(c.publicRevision());
        // The tick values use fixed eight-byte longs, unlike the VarLong revision, so negative or
        // very large tick counts cost no extra space.
        b.writeLong(c.sampledTick());
        b.writeLong(c.ticksRemaining());
        b.writeLong(c.meetingRemainingTicks());
    }
}
