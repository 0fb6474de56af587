/*
 * Manages at most one local JFR recording that uses the "profile" configuration, capped at 16 MiB
 * and two minutes. start refuses while a recording is held. stopAndSave detaches the recording,
 * stops it if it is still running, dumps it to a randomly named file and closes it. close discards
 * the recording without saving it.
 */
package net.dornerex.veiled.client.diagnostics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.util.UUID;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;

final class LocalDiagnosticProfile implements AutoCloseable {
	private static final Duration MAX_DURATION = Duration.ofMinutes(2L);
	private static final long MAX_BYTES = 16L * 1024L * 1024L;

	private Recording recording;

	void start() throws IOException, ParseException {
		if (recording != null) throw new IllegalStateException("Save or discard the current recording first");
		// Failures loading the configuration reach the caller before any recording is held.
		final var next = new Recording(Configuration.getConfiguration("profile"));
		try {
			next.setName("Veiled local client investigation");
			next.setMaxSize(MAX_BYTES);
			next.setMaxAge(MAX_DURATION);
			next.setDuration(MAX_DURATION);
			next.start();
			// Assigned only after start succeeds, so a failed start leaves the profile empty.
			recording = next;
		}
		catch (final RuntimeException failure) {
			// A recording that fails during setup is closed before the failure is rethrown.
			next.close();
			throw failure;
		}
	}

	Path stopAndSave(final Path directory) throws IOException {
		if (recording == null) throw new IllegalStateException("No local recording exists");
		final var completed = recording;
		// Cleared before stopping and dumping, so a failed save still frees the profile for a new
		// start, and try-with-resources closes the recording.
		recording = null;
		try (completed) {
			// The two-minute duration may already have stopped the recording, so stop is called
			// only while it is still running.
			if (completed.getState() == RecordingState.RUNNING) completed.stop();
			Files.createDirectories(directory);
			final var path = directory.resolve("profile-" + UUID.randomUUID() + ".jfr");
			completed.dump(path);
			return path;
		}
	}

	@Override
	public void close() {
		if (recording != null) recording.close();
		recording = null;
	}
}
