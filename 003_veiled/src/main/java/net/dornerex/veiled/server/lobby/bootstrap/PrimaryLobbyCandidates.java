/*
 * Chooses which lobby release to prepare for installation. The selected release's manifest is read
 * and checked against an optional pinned identity, then its content is verified and checked for
 * host compatibility before it is acquired as a retained bundle. If any of these steps throws
 * CandidateContentRejected, the retained receipts are tried in list order. The first receipt that
 * verifies and fits the host is used and marked as a fallback. Each failure is mapped to a
 * rejection reason, and if every candidate is rejected, one IOException carries all rejections as
 * suppressed exceptions.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.geometry.InvalidAcousticArtifactException;
import net.dornerex.veiled.infrastructure.navigation.storage.InvalidNavigationArtifactException;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.infrastructure.world.template.TemplateManifest;
import net.dornerex.veiled.server.lobby.LobbyArtifactIntegrityException;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.lobby.LobbyReleaseCodec;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;
import net.dornerex.veiled.server.lobby.PrimaryLobbyCompatibility;
import net.dornerex.veiled.server.lobby.PrimaryLobbyHostContract;
import net.dornerex.veiled.server.lobby.content.HostContentSnapshot;

/** Resolves the selected lobby release, falling back to retained releases when it is rejected. */
final class PrimaryLobbyCandidates {
    /**
     * selection is the configured release name and is kept even when a retained release replaces
     * it. stem is the value derived during verification.
     */
    record Resolved(String selection, LobbyReleaseIdentity identity, LobbyRelease release, String stem,
            VerifiedLobbyBundle bundle) {}
    /**
     * claim is an open bundle handed to the caller together with the preparation. fallback tells
     * whether a retained release was used.
     */
    record Preparation(Resolved resolved, RetainedLobbyBundleStore.Acquired claim,
            PrimaryLobbyHostContract host,
            HostContentSnapshot content, boolean fallback) {}

    private final RetainedLobbyBundleStore bundles; private final LobbyReleaseStore releases;
    private final SpatialArtifactPins pins;

    PrimaryLobbyCandidates(RetainedLobbyBundleStore bundles, LobbyReleaseStore releases,
            SpatialArtifactPins pins) { this.bundles = bundles; this.releases = releases;
        this.pins = pins; }

    /**
     * Only CandidateContentRejected leads to fallback; any other exception propagates unchanged.
     */
    Preparation resolve(UUID owner, String selected, Optional<LobbyReleaseIdentity> pinned,
            PrimaryLobbyHostContract host, HostContentSnapshot content,
            List<PrimaryLobbyReceipt> fallback, IoCancellation cancellation) throws IOException {
        try {
            return prepareSelected(owner, selected, pinned, host, content, cancellation);
        } catch (CandidateContentRejected failure) {
            return fallback(owner, selected, host, content, fallback, failure, cancellation);
        }
    }

    Preparation fallback(UUID owner, String selected, PrimaryLobbyHostContract host,
            HostContentSnapshot content, List<PrimaryLobbyReceipt> fallback,
            CandidateContentRejected failure, IoCancellation cancellation) throws IOException {
        // The selected release's rejection comes first in the list.
        ArrayList<CandidateContentRejected> rejected = new ArrayList<>(); rejected.add(failure);
        for (PrimaryLobbyReceipt receipt : fallback) {
            // Checked before each receipt, so a cancelled resolve stops between candidates.
            cancellation.check();
            try {
                Preparation preparation = prepareFallback(owner, selected, receipt, host, content, cancellation);
                Veiled.LOGGER.warn("Selected lobby release {} was rejected. Using retained release {}. Rejections: {}",
                        selected, receipt.identity().releaseId(), rejected);
                return preparation;
            } catch (CandidateContentRejected unusable) { rejected.add(unusable); }
        }
        // Also reached with an empty fallback list, in which case only the selected rejection is
        // attached.
        IOException unavailable = new IOException("No compatible primary lobby candidate for " + selected);
        rejected.forEach(unavailable::addSuppressed); throw unavailable;
    }

    private Preparation prepareSelected(UUID owner, String selected,
            Optional<LobbyReleaseIdentity> pinned, PrimaryLobbyHostContract host,
            HostContentSnapshot content, IoCancellation cancellation) throws IOException {
        LobbyReleaseCodec.Document document;
        try { document = releases.readDocument(selected, cancellation); }
        catch (LobbyReleaseCodec.InvalidManifest | NoSuchFileException invalid) {
            throw reject(CandidateContentRejected.Reason.MANIFEST_INVALID, invalid);
        }
        LobbyReleaseIdentity identity = document.identity();
        if (pinned.isPresent() && !pinned.get().equals(identity)) {
            throw new CandidateContentRejected(CandidateContentRejected.Reason.IDENTITY_CHANGED,
                    "Selected lobby manifest does not match the pinned identity: " + selected, null);
        }
        // Pins the template revision named by the manifest for verification and bundle
        // acquisition; the pin is released when the block exits.
        try (SpatialArtifactPins.Pin sourcePin =
                     pins.pin(identity.templateId(), identity.artifactRevision())) {
            return releases.withCurrentDocument(document, () -> {
                // verify runs before runtimeStem, so the stem is derived only after the content
                // has verified.
                String stem = verifyContent(() -> {
                    releases.verify(document.release(), cancellation);
                    return releases.runtimeStem(document.release());
                });
                requireHost(host, content, document.release(), stem);
                RetainedLobbyBundleStore.Acquired acquired =
                        bundles.obtain(owner, document, cancellation);
                return new Preparation(new Resolved(selected, identity, document.release(), stem,
                        acquired.bundle()), acquired, host, content, false);
            });
        } catch (LobbyReleaseCodec.InvalidManifest invalid) {
            throw reject(CandidateContentRejected.Reason.MANIFEST_INVALID, invalid);
        } catch (LobbyArtifactIntegrityException invalid) {
            throw reject(CandidateContentRejected.Reason.IDENTITY_CHANGED, invalid);
        }
    }

    private Preparation prepareFallback(UUID owner, String selected, PrimaryLobbyReceipt receipt,
            PrimaryLobbyHostContract host, HostContentSnapshot content,
            IoCancellation cancellation) throws IOException {
        // Opening the bundle happens outside verifyContent, so failures here are not mapped to
        // rejection reasons.
        RetainedLobbyBundleStore.Acquired acquired = bundles.open(owner, receipt.identity(), cancellation);
        // On success, the open bundle goes to the caller inside the Preparation. On any failure,
        // the finally block closes it here.
        boolean prepared = false;
        try {
            VerifiedLobbyBundle bundle = acquired.bundle();
            String stem = verifyContent(() -> bundle.verifyForInstallation(cancellation));
            requireHost(host, content, bundle.release(), stem); prepared = true;
            return new Preparation(new Resolved(selected, receipt.identity(), bundle.release(),
                    stem, bundle), acquired, host, content, true);
        } finally { if (!prepared) acquired.close(); }
    }

    private static String verifyContent(LobbyReleaseStore.IoOperation<String> verify)
            throws IOException {
        // NoSuchFileException is caught first and becomes ARTIFACT_MISSING. The listed
        // invalid-content exceptions become ARTIFACT_INVALID, and other IOExceptions pass through
        // unchanged.
        try { return verify.run(); }
        catch (NoSuchFileException missing) {
            throw reject(CandidateContentRejected.Reason.ARTIFACT_MISSING, missing);
        } catch (LobbyArtifactIntegrityException | TemplateManifest.InvalidManifest
                 | InvalidAcousticArtifactException | InvalidNavigationArtifactException invalid) {
            throw reject(CandidateContentRejected.Reason.ARTIFACT_INVALID, invalid);
        }
    }

    private static void requireHost(PrimaryLobbyHostContract host, HostContentSnapshot content,
            LobbyRelease release, String stem)
            throws CandidateContentRejected {
        // Without a host contract, no compatibility check is made. Without a content snapshot, the
        // check uses the host contract alone.
        if (host == null) return;
        try {
            if (content == null) PrimaryLobbyCompatibility.require(host, release, stem);
            else PrimaryLobbyCompatibility.require(host, content, release, stem);
        }
        catch (PrimaryLobbyCompatibility.Rejected invalid) {
            throw reject(CandidateContentRejected.Reason.HOST_INCOMPATIBLE, invalid);
        }
    }

    private static CandidateContentRejected reject(CandidateContentRejected.Reason reason,
            IOException invalid) {
        // The rejection takes the cause's message and keeps the cause itself.
        return new CandidateContentRejected(reason, invalid.getMessage(), invalid);
    }
}
