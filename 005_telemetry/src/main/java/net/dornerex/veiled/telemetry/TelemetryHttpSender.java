/*
 * Posts serialized Sentry envelope bytes to the endpoint in RequestDetails on a single daemon
 * worker, returning the status code and the rate-limit and Retry-After headers. Each attempt is
 * bounded both by its own timeout, counted from submission, and by an optional shutdown deadline
 * that is fetched again while waiting. Failures, timeouts and interruption all yield
 * Response.UNKNOWN instead of an exception.
 */
package net.dornerex.veiled.telemetry;

import io.sentry.RequestDetails;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

final class TelemetryHttpSender {
	private final RequestDetails request;
	private final int timeoutMillis;

	record Response(int status, String rateLimits, String retryAfter) {
		/**
		 * Status 0 marks that no HTTP response was obtained.
		 */
		static final Response UNKNOWN = new Response(0, null, null);
	}

	/**
	 * One thread, so submitted sends run one at a time in submission order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("veiled-telemetry-http").factory());

	TelemetryHttpSender(RequestDetails request, int timeoutMillis) {
		this.request = request;
		this.timeoutMillis = timeoutMillis;
	}

	Future<Response> submit(byte[] bytes, Supplier<ShutdownDeadline> shutdown) {
		// The deadline starts at submission, so time spent queued behind another send uses up this
		// attempt's budget.
		var attempt = ShutdownDeadline.afterMillis(timeoutMillis, System::nanoTime);
		return worker.submit(() -> send(bytes, attempt, shutdown));
	}

	private Response send(byte[] bytes, ShutdownDeadline attempt, Supplier<ShutdownDeadline> shutdown) {
		// Each send builds its own client and closes it when done; redirects are never followed.
		try (var client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofMillis(timeoutMillis)).build()) {
			var remaining = remaining(attempt, shutdown.get());
			if (remaining == 0L) return Response.UNKNOWN;
			var builder = HttpRequest.newBuilder(request.getUrl().toURI()).timeout(Duration.ofNanos(remaining)).header("Content-Type", "application/x-sentry-envelope").POST(HttpRequest.BodyPublishers.ofByteArray(bytes));
			request.getHeaders().forEach(builder::header);
			CompletableFuture<HttpResponse<InputStream>> exchange = client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
			try {
				while (true) {
					remaining = remaining(attempt, shutdown.get());
					if (remaining == 0L) throw new TimeoutException();
					try {
						// Waits in slices of at most 50 ms so a shutdown deadline that gets
						// shorter is noticed quickly; a slice timeout just loops.
						var response = exchange.get(Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(50)), TimeUnit.NANOSECONDS);
						// The body is never read, only closed so the connection is released.
						try (var body = response.body()) {
							return new Response(response.statusCode(), response.headers().firstValue("X-Sentry-Rate-Limits").orElse(null), response.headers().firstValue("Retry-After").orElse(null));
						}
					} catch (TimeoutException ignored) {}
				}
			} catch (TimeoutException | CancellationException timeout) {
				// If a response still arrives after the sender gives up, its body is closed then.
				exchange.whenComplete((result, error) -> { if (result != null) try { result.body().close(); } catch (IOException ignored) {} });
				exchange.cancel(true);
				client.shutdownNow();
				return Response.UNKNOWN;
			} catch (InterruptedException interrupted) {
				exchange.cancel(true);
				client.shutdownNow();
				// Restores the interrupt flag that get cleared, for the worker's owner.
				Thread.currentThread().interrupt();
				return Response.UNKNOWN;
			}
		} catch (IOException | URISyntaxException | ExecutionException | RuntimeException failure) {
			return Response.UNKNOWN;
		}
	}

	/**
	 * A null shutdown deadline leaves only the attempt's own timeout in force.
	 */
	private static long remaining(ShutdownDeadline attempt, ShutdownDeadline shutdown) {
		return shutdown == null ? attempt.remainingNanos() : Math.min(attempt.remainingNanos(), shutdown.remainingNanos());
	}
	/**
	 * Queued sends still run, but no new submissions are accepted.
	 */
	void shutdown() { worker.shutdown(); }
}
