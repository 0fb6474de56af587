/*
 * Copies a sanitized exception chain from the telemetry package into this package's own Cause and
 * Frame records and derives a SHA-256 fingerprint from it. capture hands the sanitizing to the
 * telemetry type, then rebuilds each cause and frame field by field. fingerprint combines a
 * failure point's name with the copied chain.
 */
package net.dornerex.veiled.debug.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/** A sanitized exception chain retained as cause types and stack frames only. */
public record SanitizedFailure(List<Cause> causes, boolean truncated) {
	public static final int MAX_CAUSES = 6;
	public static final int MAX_FRAMES_PER_CAUSE = 48;

	public SanitizedFailure {
		// List.copyOf makes the cause list unmodifiable and throws NullPointerException on a null
		// list or a null element.
		causes = List.copyOf(causes);
	}

	public static boolean expected(Throwable failure) {
		return net.dornerex.veiled.telemetry.SanitizedFailure.expected(failure);
	}

	public static SanitizedFailure capture(Throwable failure) {
		var snapshot = net.dornerex.veiled.telemetry.SanitizedFailure.capture(failure);
		return new SanitizedFailure(snapshot.causes().stream().map(cause -> new Cause(cause.type(),
		                cause.frames().stream().map(frame -> new Frame(frame.declaringClass(), frame.method(),
		                                frame.sourceFile(), frame.line())).toList())).toList(),
		                snapshot.truncated());
	}

	/**
	 * The hashed text is the point name followed, for each cause in order, by '|type' and at most
	 * the first eight frames as '|class#method'. Source file and line are left out, so they never
	 * change the result. For example, point name X with one cause a.E and one frame b.C.run hashes
	 * "X|a.E|b.C#run" into 64 hex characters.
	 */
	public String fingerprint(DiagnosticFailurePoint point) {
		var value = new StringBuilder(point.name());
		for (var cause : causes) {
			value.append('|').append(cause.type());
			cause.frames().stream().limit(8).forEach(frame -> value.append('|')
			                .append(frame.declaringClass()).append('#').append(frame.method()));
		}
		try {
			var hash = MessageDigest.getInstance("SHA-256")
			                .digest(value.toString().getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(hash);
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform must provide SHA-256, so this branch only turns the checked
			// exception into an unchecked one.
			throw new IllegalStateException("SHA-256 unavailable", impossible);
		}
	}

	public record Cause(String type, List<Frame> frames) {
		public Cause {
			// Frames are copied the same way as causes, so a Cause cannot change after it is
			// built.
			frames = List.copyOf(frames);
		}
	}

	public record Frame(String declaringClass, String method, String sourceFile, int line) {
	}
}
