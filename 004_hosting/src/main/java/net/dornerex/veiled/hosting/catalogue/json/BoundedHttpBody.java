/*
 * Gathers an HTTP response body into a byte array and caps its size. The client calls onSubscribe
 * first, then onNext for each batch of buffers, then onComplete or onError. Every step settles or
 * checks the one future that getBody hands out, and a batch that would pass the cap fails that
 * future and stops the flow.
 */
package net.dornerex.veiled.hosting.catalogue.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/**
 * Collects a response body of at most maximumBytes. A longer body cancels the subscription and
 * fails the body with an IOException, so an oversized reply is never held whole.
 */
public final class BoundedHttpBody implements HttpResponse.BodySubscriber<byte[]> {
    private final int maximumBytes;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final CompletableFuture<byte[]> result = new CompletableFuture<>();
    private Flow.Subscription subscription;

    public BoundedHttpBody(int maximumBytes) {
        if (maximumBytes < 0) throw new IllegalArgumentException("Invalid body limit");
        this.maximumBytes = maximumBytes;
    }

    @Override
    public CompletionStage<byte[]> getBody() {
        return result;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;
        // Demand is unbounded, so the cap in onNext is the only limit on how much arrives.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(List<ByteBuffer> items) {
        if (result.isDone()) return;
        for (var item : items) {
            // bytes.size() never exceeds maximumBytes, so the room left is never negative. With a
            // limit of 10 and 6 bytes held, a 5-byte buffer gives 5 > 4 and fails.
            if (item.remaining() > maximumBytes - bytes.size()) {
                subscription.cancel();
                result.completeExceptionally(new IOException("Response body limit"));
                return;
            }
            var chunk = new byte[item.remaining()];
            item.get(chunk);
            bytes.writeBytes(chunk);
        }
    }

    @Override
    public void onError(Throwable failure) {
        result.completeExceptionally(failure);
    }

    @Override
    public void onComplete() {
        // After a failure this call cannot replace the exception, because complete does nothing on
        // a future that is already done.
        result.complete(bytes.toByteArray());
    }
}
