package net.dornerex.veiled.telemetry;

import java.net.URI;
import java.util.Objects;

/// Runtime gates and metadata shared by every telemetry record.
public record TelemetryPolicy(
        String dsn,
        String release,
        String environment,
        boolean privatePlaytest,
        TelemetryLimits limits
) {
    /// Creates policy and validates the destination and metadata.
    public TelemetryPolicy {
        Objects.requireNonNull(dsn);
        Objects.requireNonNull(limits);
        if (release == null || !release.matches("[A-Za-z0-9@._+\\-]+")
                || environment == null || !environment.matches("[A-Za-z0-9._-]+")) {
            throw new IllegalArgumentException("Invalid telemetry metadata");
        }
        // A private playtest always needs a valid destination; otherwise an empty one is allowed.
        if (privatePlaytest || !dsn.isEmpty()) {
            var uri = URI.create(dsn);
            // The URI must use https, have a host and alphanumeric user info, and have a path that
            // ends in a numeric segment, such as "/team_a/42". getPort() returns -1 when no port
            // is given. The trailing ":" check rejects an authority like "host:" whose port is
            // empty.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() == null
                    || !uri.getRawUserInfo().matches("[A-Za-z0-9]+")
                    || uri.getRawPath() == null
                    || !uri.getRawPath().matches("/(?:[A-Za-z0-9_-]+/)*[0-9]+")
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getPort() == 0 || uri.getPort() > 65535
                    || uri.getRawAuthority().endsWith(":")) {
                throw new IllegalArgumentException("Invalid telemetry destination");
            }
        }
    }

    /// Indicates whether error uploads are enabled.
    public boolean errorsEnabled() {
        return true;
    }

    /// Indicates whether operation uploads are enabled.
    public boolean performanceEnabled() {
        return true;
    }
}
