/*
 * Collects every compatibility problem between a lobby release and the host before failing, so one
 * rejection reports all of them at once. `require` checks the stem source ID, the map's vertical
 * bounds and day spawn, the release contract and the content requirements, each failure adding a
 * Problem with a message key and a subject. If any were added it throws Rejected carrying the
 * list. The three-argument overload passes a null content snapshot to the content comparison.
 */
package net.dornerex.veiled.server.lobby;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.server.lobby.content.HostContentSnapshot;
import net.dornerex.veiled.server.lobby.content.LobbyContentCompatibility;
import net.dornerex.veiled.server.lobby.content.LobbyContentIssue;

/** Checks whether a lobby release can run in the host's primary dimension. */
public final class PrimaryLobbyCompatibility {
    /**
     * `code` is a message key such as "lobby.compatibility.vertical_bounds"; `subject` is the stem
     * ID, map ID, release ID or content subject that failed.
     */
    public record Problem(String code, String subject) {}

    /**
     * Being an IOException, it travels through `require`'s throws clause and is caught by
     * IOException handlers.
     */
    public static final class Rejected extends IOException {
        private final List<Problem> problems;

        Rejected(List<Problem> problems) {
            super(problems.toString());
            // The stored list is an unmodifiable copy, so later changes to the caller's list do
            // not alter the exception.
            this.problems = List.copyOf(problems);
        }

        public List<Problem> problems() {
            return problems;
        }
    }

    private PrimaryLobbyCompatibility() {}

    public static void require(
            PrimaryLobbyHostContract host,
            LobbyRelease release,
            String stemSourceId
    ) throws Rejected {
        require(host, null, release, stemSourceId);
    }

    public static void require(
            PrimaryLobbyHostContract host,
            HostContentSnapshot content,
            LobbyRelease release,
            String stemSourceId
    ) throws Rejected {
        var problems = new ArrayList<Problem>();
        if (!host.primaryStem().equals(stemSourceId)) {
            problems.add(new Problem("lobby.compatibility.primary_stem", stemSourceId));
        }

        var map = release.definition();
        var bounds = map.verticalBounds();
        // The host spans minY inclusive to minY + height exclusive, and the sum is widened to long
        // so it cannot overflow int; with minY -64 and height 384, maxY 319 fits and maxY 320 is
        // rejected.
        if (bounds.minY() < host.minY()
                || bounds.maxY() >= (long) host.minY() + host.height()) {
            problems.add(new Problem("lobby.compatibility.vertical_bounds", map.id()));
        }
        // A missing day spawn and a spawn outside the map's own bounds give the same problem.
        if (map.daySpawn() == null || !bounds.contains(map.daySpawn())) {
            problems.add(new Problem("lobby.compatibility.spawn_bounds", map.id()));
        }
        // The release contract is checked only when the release declares compatibility; an adapter
        // policy mismatch or a failed `canLoadOn` each add this one problem.
        if (release.compatibility() != null
                && (!host.adapterContract().equals(release.primaryAdapterPolicy())
                || !release.compatibility().canLoadOn(host.mapCompatibility()))) {
            problems.add(new Problem(
                    "lobby.compatibility.release_contract",
                    release.releaseId()
            ));
        }
        for (var issue : LobbyContentCompatibility.compare(release.contentRequirements(), content)) {
            if (issue.kind() == LobbyContentIssue.Kind.LEGACY_CONTENT_UNVERIFIED) {
                // Unverified legacy content is only logged; it does not reject the release.
                Veiled.LOGGER.warn("{} for lobby release {}", issue.kind(), release.releaseId());
                continue;
            }
            // Other issue kinds become keys by lowercasing the enum name with Locale.ROOT, so the
            // key does not depend on the default locale.
            problems.add(new Problem(
                    "lobby.compatibility.content." + issue.kind().name().toLowerCase(Locale.ROOT),
                    issue.subject()
            ));
        }
        if (!problems.isEmpty()) {
            throw new Rejected(problems);
        }
    }
}
