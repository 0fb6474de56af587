package net.dornerex.veiled.telemetry;

import io.sentry.Hint;
import io.sentry.ISerializer;
import io.sentry.SentryEnvelope;
import io.sentry.transport.ITransport;
import io.sentry.transport.RateLimiter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/// A bounded in-memory sink used instead of the durable transport (tests, development): envelopes
/// are encoded and held, nothing is spooled or sent. Envelopes beyond the capacity, or that fail
/// to encode, are dropped and counted.
public final class InMemoryTelemetryTransport {
    private final int capacity;
    private final List<byte[]> envelopes = new ArrayList<>();
    private final AtomicLong dropped = new AtomicLong();

    public InMemoryTelemetryTransport(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Invalid in-memory capacity");
        this.capacity = capacity;
    }

    ITransport create(ISerializer serializer) {
        return new ITransport() {
            @Override
            public void send(SentryEnvelope envelope, Hint hint) {
                try (var output = new ByteArrayOutputStream()) {
                    serializer.serialize(envelope, output);
                    synchronized (envelopes) {
                        if (envelopes.size() < capacity) {
                            envelopes.add(output.toByteArray());
                            return;
                        }
                    }
                } catch (Exception encoding) {
                    // Counted as dropped below.
                }
                dropped.incrementAndGet();
            }

            @Override public void flush(long timeoutMillis) {}
            @Override public RateLimiter getRateLimiter() { return null; }
            @Override public void close(boolean isRestarting) {}
            @Override public void close() {}
        };
    }

    public long dropped() {
        return dropped.get();
    }
}
