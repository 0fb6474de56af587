/*
 * Holds everything one launched server needs to host: session, owner, storage paths, sharing and
 * admission settings, the package source lease, approved players, the launch request, the expected
 * room commit, the profile lease, and a shared, mutable advertisement reference. Every component
 * except expectedCommit must be non-null. A null expectedCommit tells the bootstrap resolver that
 * no room snapshot should exist yet.
 */
package net.dornerex.veiled.server.hosting;

import java.io.Closeable;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.hosting.HostLaunchRequest;
import net.dornerex.veiled.hosting.VeiledStoragePaths;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.protocol.admission.AdmissionPolicy;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;
import net.dornerex.veiled.hosting.protocol.session.SharingMode;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;

/** Process-local authority for the server instance launched by this process. */
public record HostedServerContext(
        SessionKey session, UUID owner, VeiledStoragePaths storage,
        SharingMode sharingMode, AdmissionPolicy admissionPolicy,
        InstalledPackageRegistry.Lease source, Set<UUID> approvedPlayers,
        HostLaunchRequest launch, UUID expectedCommit, Closeable profileLease,
        AtomicReference<HostedMapAdvertisement> advertisement) {
    public HostedServerContext {
        Objects.requireNonNull(session);
        Objects.requireNonNull(owner);
        Objects.requireNonNull(storage);
        Objects.requireNonNull(sharingMode);
        Objects.requireNonNull(admissionPolicy);
        Objects.requireNonNull(source);
        Objects.requireNonNull(launch);
        Objects.requireNonNull(profileLease);
        Objects.requireNonNull(advertisement);
        // Set.copyOf stores an unmodifiable copy and throws on a null set or a null member, so
        // this also rejects null players.
        approvedPlayers = Set.copyOf(approvedPlayers);
        // The lease's root must be the installed-packages directory resolved by its selection's
        // archive SHA-256; any other location is rejected.
        if (!source.root().equals(
                storage.installedPackages().resolve(source.selection().archiveSha256()))) {
            throw new IllegalArgumentException("Source lease does not match package storage");
        }
    }

    public InstalledMapSelection selectedMap() {
        return source.selection();
    }
}
