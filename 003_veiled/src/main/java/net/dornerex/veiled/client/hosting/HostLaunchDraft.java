/*
 * Holds one immutable set of launch choices and turns it into a HostLaunchRequest; screens replace
 * the whole record to change any field.
 */
package net.dornerex.veiled.client.hosting;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.hosting.HostLaunchRequest;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.hosting.protocol.admission.AdmissionPolicy;
import net.dornerex.veiled.hosting.protocol.session.SharingMode;

/** Complete private-room launch choices before the host starts. */
record HostLaunchDraft(UUID profile, HostLaunchRequest.LaunchMode mode, MapRelease release,
        SharingMode sharing, AdmissionPolicy admission, boolean allowOfflineAccounts) {
    HostLaunchDraft {
        // A fresh launch may still lack a release here, which request rejects later; a resume must
        // carry none, since the saved release is used.
        Objects.requireNonNull(profile); Objects.requireNonNull(mode); Objects.requireNonNull(sharing);
        Objects.requireNonNull(admission); if (mode == HostLaunchRequest.LaunchMode.RESUME_PROFILE && release != null) {
            throw new IllegalArgumentException("Resume resolves the saved release");
        }
    }

    boolean resume() { return mode == HostLaunchRequest.LaunchMode.RESUME_PROFILE; }

    HostLaunchRequest request() {
        if (!resume() && release == null) throw new IllegalStateException("No map selected");
        // Sharing and admission are not part of the request; the review screen passes them to
        // startHost separately.
        return new HostLaunchRequest(profile, mode, release, HostLaunchRequest.OverridePolicy.PRESERVE, allowOfflineAccounts);
    }
}
