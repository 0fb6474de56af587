package net.dornerex.veiled.server.lobby;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import net.dornerex.veiled.infrastructure.acoustic.geometry.InvalidAcousticArtifactException;
import net.dornerex.veiled.infrastructure.navigation.storage.InvalidNavigationArtifactException;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationCapacityException;
import net.dornerex.veiled.map.validation.MapCompilationException;

public final class LobbyPreparationFailurePolicy {
	public record Decision(LobbyFailureDisposition disposition, Throwable cause) { }

	private LobbyPreparationFailurePolicy() { }

	/**
	 * Specific kinds are tested before the IOException catch-all. NoSuchFileException and
	 * AccessDeniedException are IOExceptions, and would be retried if this order changed.
	 * Cancellation is retried unless it was expected. Capacity failures are retried only when
	 * BUSY. Anything unrecognised requires recovery.
	 */
	public static Decision classify(Throwable failure, boolean cancellationExpected) {
		Throwable cause = unwrapAsync(failure);
		if (cause instanceof CancellationException) {
			return new Decision(cancellationExpected
				? LobbyFailureDisposition.CANCELLED
				: LobbyFailureDisposition.RETRY, cause);
		}
		if (cause instanceof NavigationCapacityException capacity) {
			return new Decision(capacity.reason() == NavigationCapacityException.Reason.BUSY
				? LobbyFailureDisposition.RETRY
				: LobbyFailureDisposition.RECOVERY_REQUIRED, cause);
		}
		if (cause instanceof InvalidNavigationArtifactException
			|| cause instanceof InvalidAcousticArtifactException
			|| cause instanceof LobbyArtifactIntegrityException
			|| cause instanceof MapCompilationException
			|| cause instanceof NoSuchFileException
			|| cause instanceof AccessDeniedException) {
			return new Decision(LobbyFailureDisposition.RECOVERY_REQUIRED, cause);
		}
		if (cause instanceof IOException
			|| cause instanceof RejectedExecutionException
			|| cause instanceof LobbyPreparationTimeoutException) {
			return new Decision(LobbyFailureDisposition.RETRY, cause);
		}
		return new Decision(LobbyFailureDisposition.RECOVERY_REQUIRED, cause);
	}

	/**
	 * Strips nested CompletionException and ExecutionException layers. It stops at a wrapper that
	 * has no cause. A null failure throws.
	 */
	public static Throwable unwrapAsync(Throwable failure) {
		Throwable result = Objects.requireNonNull(failure);
		while ((result instanceof CompletionException || result instanceof ExecutionException)
			&& result.getCause() != null) result = result.getCause();
		return result;
	}
}
