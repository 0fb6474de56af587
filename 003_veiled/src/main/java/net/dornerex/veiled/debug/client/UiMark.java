/*
 * One UI navigation step at a nanosecond time. Construction throws if reason, from or to is null.
 */
package net.dornerex.veiled.debug.client;

import java.util.Objects;

public record UiMark(long atNanos, NavigationReason reason, DiagnosticWorkload from,
                DiagnosticWorkload to, boolean required, boolean permittedChild, boolean editSetup) {
	public UiMark {
		Objects.requireNonNull(reason);
		Objects.requireNonNull(from);
		Objects.requireNonNull(to);
	}
}
