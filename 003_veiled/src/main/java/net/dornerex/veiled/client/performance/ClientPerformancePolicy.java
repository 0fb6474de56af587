package net.dornerex.veiled.client.performance;

/**
 * Work budgets for client voice processing. Every budget must be positive.
 *
 * @param voiceCaptureNanos Capture time budget.
 * @param voiceVisibilityCells Visibility cell budget.
 * @param voiceVisibilityNanos Visibility time budget.
 * @param voiceDirtyCells Dirty cell budget.
 * @param voiceDirtyChunks Dirty chunk budget.
 * @param voiceInvalidationUnits Invalidation work unit budget.
 * @param voiceInvalidationNanos Invalidation time budget.
 */
public record ClientPerformancePolicy(
	long voiceCaptureNanos,
	int voiceVisibilityCells,
	long voiceVisibilityNanos,
	int voiceDirtyCells,
	int voiceDirtyChunks,
	int voiceInvalidationUnits,
	long voiceInvalidationNanos
) {
	/**
	 * Time budgets are in nanoseconds, so the defaults allow 2 ms for capture and 1 ms each for
	 * visibility and invalidation.
	 */
	public static final ClientPerformancePolicy DEFAULT = new ClientPerformancePolicy(
		2_000_000L,
		512,
		1_000_000L,
		4_096,
		64,
		512,
		1_000_000L
	);

	/**
	 * Runs for DEFAULT as well, so no instance can hold a zero or negative budget.
	 */
	public ClientPerformancePolicy {
		if (voiceCaptureNanos <= 0L || voiceVisibilityCells <= 0 || voiceVisibilityNanos <= 0L
			|| voiceDirtyCells <= 0 || voiceDirtyChunks <= 0 || voiceInvalidationUnits <= 0
			|| voiceInvalidationNanos <= 0L) {
			throw new IllegalArgumentException("Voice budgets must be positive");
		}
	}
}
