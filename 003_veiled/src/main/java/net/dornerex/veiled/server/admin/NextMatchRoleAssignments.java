/*
 * Holds role reservations keyed by player, together with a revision counter. Each successful set,
 * clear or consume raises the counter exactly once, with overflow checking. set stamps the new pin
 * with the new value, so two equal pins come from the same installation.
 */
package net.dornerex.veiled.server.admin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Reservations for the next match.
 *
 * <p>Every pin carries the revision at which it was installed. Consumption is conditional: only pins
 * still equal to those in the captured snapshot are removed, so a later change survives.
 */
public final class NextMatchRoleAssignments {
    public record Pin(String roleId, long revision) {
        public Pin {
            Objects.requireNonNull(roleId, "roleId");
            if (roleId.isBlank()) {
                throw new IllegalArgumentException("Empty role ID");
            }
        }
    }

    /** Immutable, revisioned copy of the reservation table. */
    public record Snapshot(long revision, Map<UUID, Pin> entries) {
        public Snapshot {
            entries = Map.copyOf(entries);
        }

        public Map<UUID, String> roleIds() {
            var result = new LinkedHashMap<UUID, String>();
            entries.forEach((player, pin) -> result.put(player, pin.roleId()));
            return Map.copyOf(result);
        }
    }

    private final Map<UUID, Pin> entries = new LinkedHashMap<>();
    private long revision;

    public long revision() {
        return revision;
    }

    public Snapshot snapshot() {
        return new Snapshot(revision, entries);
    }

    public boolean set(UUID player, String roleId) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(roleId, "roleId");
        if (roleId.isBlank()) {
            throw new IllegalArgumentException("Empty role ID");
        }
        var previous = entries.get(player);
        if (previous != null && previous.roleId().equals(roleId)) {
            return false;
        }
        // incrementExact throws on overflow before the map is touched, so a failed set leaves both
        // table and revision unchanged. Example: at revision 4, setting a new role stores a pin
        // with revision 5, and the table moves to revision 5.
        var next = Math.incrementExact(revision);
        entries.put(player, new Pin(roleId, next));
        revision = next;
        return true;
    }

    public boolean clear(UUID player) {
        if (!entries.containsKey(player)) {
            return false;
        }
        var next = Math.incrementExact(revision);
        entries.remove(player);
        revision = next;
        return true;
    }

    /**
     * Removes only those pins that are still equal to the captured ones. Example: a snapshot holds
     * A(x,3) and B(y,5). If B is then set to z at revision 6, consume removes only A, and the
     * table moves to revision 7. When nothing matches, it returns false and the revision stays.
     */
    public boolean consume(Snapshot captured) {
        var consumed = captured.entries().entrySet().stream()
            .filter(entry -> entry.getValue().equals(entries.get(entry.getKey())))
            .map(Map.Entry::getKey).toList();
        if (consumed.isEmpty()) {
            return false;
        }
        var next = Math.incrementExact(revision);
        consumed.forEach(entries::remove);
        revision = next;
        return true;
    }
}
