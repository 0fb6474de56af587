/*
 * Wraps a payload StreamCodec so each encode is timed under the NETWORK_PAYLOAD_ENCODE stage, and
 * the number of bytes it wrote is added to the given counter in the shared performance registry.
 * Decoding goes straight to the delegate without measurement.
 */
package net.dornerex.veiled.network.codec.common;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class MeasuredPayloadCodec {

	private MeasuredPayloadCodec() {
	}

	public static <T> StreamCodec<RegistryFriendlyByteBuf, T> measure(
			PerformanceCounter bytes,
			StreamCodec<RegistryFriendlyByteBuf, T> delegate) {
		return StreamCodec.of(
				(buffer, value) -> {
					// The writer index before and after encoding gives the payload size; a start
					// of 12 and an end of 140 records 128 bytes.
					int start = buffer.writerIndex();
					try (PerformanceTimer.Scope scope = PerformanceTimer.start(PerformanceStage.NETWORK_PAYLOAD_ENCODE)) {
						delegate.encode(buffer, value);
					}
					// This line follows the timing scope, so if the delegate throws, nothing is
					// added to the counter.
					PerformanceRegistry.shared.add(bytes, buffer.writerIndex() - start);
				},
				delegate::decode);
	}
}
