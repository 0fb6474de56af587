/*
 * Says whether a room can start, lists the setup issues, and counts unavailable roster entries,
 * with consistency checked at construction.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.List;

public record RoomStartStatus(boolean ready, List<MatchSetupIssueView> issues,
                              int unavailableRosterSize) {
    public RoomStartStatus {
        issues = List.copyOf(issues);
        // The count may never be negative, and a ready status must report zero; for example,
        // ready=true with 2 is rejected.
        if (unavailableRosterSize < 0 || ready && unavailableRosterSize != 0) {
            throw new IllegalArgumentException("Invalid room roster status");
        }
    }

    public RoomStartStatus(boolean ready, List<MatchSetupIssueView> issues) {
        this(ready, issues, 0);
    }
}
