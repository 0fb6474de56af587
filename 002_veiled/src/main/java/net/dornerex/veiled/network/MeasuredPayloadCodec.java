/*
 * Wraps a payload codec so that each encode runs inside a NETWORK_PAYLOAD_ENCODE timing scope and
 * adds the number of bytes it wrote to a given counter, while decoding goes straight to the
 * wrapped codec.
 */
package net.dornerex.veiled.network;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Wraps a payload codec to record encode time and encoded size. */
public final class MeasuredPayloadCodec {
    private MeasuredPayloadCodec() {
    }

    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> measure(
            PerformanceCounter payloadBytes, StreamCodec<RegistryFriendlyByteBuf, T> delegate) {
        return StreamCodec.of((buffer, value) -> {
            // The byte count is the change in writer index, so if the index moves from 10 to 42,
            // the counter gets 32.
            int start = buffer.writerIndex();
            try (PerformanceTimer.Scope ignored = PerformanceTimer.start(
                    PerformanceStage.NETWORK_PAYLOAD_ENCODE)) {
                delegate.encode(buffer, value);
            }
            // This runs after the timer scope closes, so it is not timed, and it is skipped if the
            // wrapped encode throws.
            PerformanceRegistry.shared.add(payloadBytes, buffer.writerIndex() - start);
        }, delegate::decode);
    }
}
