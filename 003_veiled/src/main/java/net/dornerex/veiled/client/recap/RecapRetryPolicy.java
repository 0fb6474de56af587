package net.dornerex.veiled.client.recap;

/** Retry and timeout policy for recap transfers. */
public final class RecapRetryPolicy {
	public static final long TIMEOUT_NANOS = 30_000_000_000L;
	public static final int MAX_ATTEMPTS = 3;

	private RecapRetryPolicy() {}

	public static long backoff(int attempts) {
		// Linear: 0 or 1 attempts wait 1 s, 3 attempts wait 3 s.
		return 1_000_000_000L * Math.max(1, attempts);
	}
}
