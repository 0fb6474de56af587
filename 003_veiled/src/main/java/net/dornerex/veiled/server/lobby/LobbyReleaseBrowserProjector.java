/*
 * Builds one 25-row page of the lobby release browser from the administration's inventory
 * snapshot, selection status, retained deployments and the given lobby status. Each readable entry
 * becomes a row flagged as desired, installed, ready or stable, together with whether it may be
 * changed or retired. Unreadable entries become rows that carry only their incident id.
 */
package net.dornerex.veiled.server.lobby;

import java.util.ArrayList;
import java.util.Optional;

import net.dornerex.veiled.network.view.setup.room.LobbyReleasePage;

public final class LobbyReleaseBrowserProjector {
    private LobbyReleaseBrowserProjector() {}

    public static LobbyReleasePage view(
        LobbyReleaseAdministration administration,
        LobbyStatus status,
        int requestedPage,
        boolean waiting
    ) {
        var snapshot = administration.inventory();
        // There is always at least one page, even for an empty inventory. For example, 51 entries
        // give ceilDiv(51, 25) = 3 pages.
        var pages = Math.max(
            1,
            Math.ceilDiv(
                snapshot.entries().size(),
                25
            )
        );
        // A request past the end shows the last page. For example, asking for page 9 of 51 entries
        // gives page 3, start 50 and end 51, so one row.
        var page = Math.min(requestedPage, pages);
        var start =
            (page - 1) * 25;
        var end = Math.min(
            start + 25,
            snapshot.entries().size()
        );
        var rows =
            new ArrayList<LobbyReleasePage.Row>(
                end - start
            );
        var selection = administration.selectionStatus();
        var target = selection.confirmed().release();
        var retained =
            administration.retainedDeployments();
        // Changes need the waiting state and a settled selection. Retirement additionally needs a
        // complete snapshot, complete pin retention and no pending retirement.
        var mayChange = waiting &&
            !selection.busy() &&
            selection.unresolvedOperation().isEmpty();
        var mayRetire =
            mayChange &&
            snapshot.complete() &&
            administration.retentionComplete() &&
            administration.unresolvedRetirement().isEmpty();
        for (var entry : snapshot.entries().subList(start, end)) {
            var identity = entry.identity();
            // Unreadable or oversized entries are shown only by their incident.
            if (
                identity == null ||
                identity.templateId().length() > 255
            ) {
                rows.add(
                    new LobbyReleasePage.Row(
                        Optional.empty(),
                        "",
                        0,
                        0,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        Optional.ofNullable(entry.incidentId())
                    )
                );
                continue;
            }
            var id = identity.releaseId();
            // An entry is desired when its id equals the confirmed release that the selection
            // targets for the next restart.
            var desired = target.filter(id::equals).isPresent();
            var active = id.equals(status.installedRelease());
            var ready = id.equals(status.readyRelease());
            var stable = id.equals(status.stableRelease());
            // Being only ready does not count as in use, so a release that is just ready can still
            // be offered for retirement.
            var inUse =
                desired ||
                active ||
                stable ||
                retained.stream()
                    .anyMatch(release -> id.equals(release.releaseId()));
            rows.add(
                new LobbyReleasePage.Row(
                    Optional.of(
                        new LobbyReleasePage.Identity(
                            id,
                            identity.releaseManifestSha256()
                        )
                    ),
                    identity.templateId(),
                    identity.metadataRevision(),
                    identity.artifactRevision(),
                    desired,
                    active,
                    ready,
                    stable,
                    mayChange,
                    mayRetire && !inUse &&
                        !administration.activelyPinned(identity),
                    Optional.empty()
                )
            );
        }
        // The returned page number is the clamped one, not the requested one.
        return new LobbyReleasePage(
            snapshot.generation(),
            page,
            pages,
            snapshot.complete(),
            rows,
            administration.unresolvedRetirement()
        );
    }
}
