/*
 * Sends a sampled match clock to clients. The codec writes a MatchClockView's match id, public
 * revision and three tick values, and rebuilds the view from them in the same order. The whole
 * codec is wrapped by MeasuredPayloadCodec.measure with the NETWORK_CLOCK_BYTES counter.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.network.MeasuredPayloadCodec;
import net.dornerex.veiled.network.view.MatchClockView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MatchClockPayload(MatchClockView view) implements CustomPacketPayload {

	public static final Type<MatchClockPayload> TYPE = new Type<>(Veiled.id("match_clock"));

	public static final StreamCodec<RegistryFriendlyByteBuf, MatchClockPayload> CODEC = MeasuredPayloadCodec.measure(
			PerformanceCounter.NETWORK_CLOCK_BYTES,
			StreamCodec.of(
		(buffer, payload) -> {
			MatchClockView view = payload.view();
			buffer.writeUUID(view.matchId());
			// The revision goes out as a VarLong, so small non-negative revisions take fewer
			// bytes. The sampled tick and both remaining-tick counts always take a full eight
			// bytes each.
			buffer.writeVarLong(view.publicRevision());
			buffer.writeLong(view.sampledTick());
			buffer.writeLong(view.ticksRemaining());
			buffer.writeLong(view.meetingRemainingTicks());
		},
		buffer -> new MatchClockPayload(new MatchClockView(
				buffer.readUUID(),
				buffer.readVarLong(),
				buffer.readLong(),
				buffer.readLong(),
				buffer.readLong()
		))
	));

	@Override
	public Type<MatchClockPayload> type() {
		return TYPE;
	}

}
