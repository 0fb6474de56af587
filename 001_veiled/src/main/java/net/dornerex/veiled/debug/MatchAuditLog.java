/*
 * Appends match events in arrival order, each stamped with tick, round and phase name, and hands
 * out read-only copies.
 */
package net.dornerex.veiled.debug;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.session.state.MatchPhase;

public final class MatchAuditLog {

    private final List<AuditEntry> entries = new ArrayList<>();

    public void record (long tick, int round, MatchPhase phase, String type, String data) {
        // A null phase is stored as the name NONE.
        entries.add (new AuditEntry (tick, round, phase == null ? "NONE" : phase.name (), type, data));
    }

    public List<AuditEntry> entries () {
        return List.copyOf (entries);
    }
}
