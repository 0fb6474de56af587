/*
 * Holds the latest accepted setup snapshot and hands out its parts only while it belongs to the
 * current room epoch and the player may edit setup. accept filters incoming snapshots by room,
 * internal consistency and ordering. available gates every read, and revisionsCurrent compares the
 * held revisions against the room's live ones; ClientSetupRecovery uses that comparison to decide
 * whether to re-request. Each read rechecks the room, so losing the edit right hides the snapshot
 * without clearing it.
 */
package net.dornerex.veiled.client.setup;

import java.util.Objects;
import java.util.Optional;

import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.view.setup.room.MatchSetupView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupEntryView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;

/**
 * Holds one compositional setup read that is valid for the current immutable room.
 * Mutable room capabilities and revisions are evaluated at read time so a demotion
 * or config/settings/roster revision cannot keep setup state visible.
 */
public final class ClientSetupSnapshotState {
    private static SetupSnapshotPayload current;

    public enum Acceptance { REJECTED, UNCHANGED, INSTALLED }

    private ClientSetupSnapshotState() {}

    /** Raw latest transport payload; use {@link #available()} for renderable display state. */
    public static SetupSnapshotPayload current() { return current; }

    /** Visible only for the current room epoch while the local player may edit setup. */
    public static SetupSnapshotPayload available() {
        RoomView room = ClientRoomState.view();
        return room != null && room.capabilities().editSetup() && current != null
            && room.roomEpoch().equals(current.roomEpoch()) ? current : null;
    }

    /**
     * True only when the config, editor context and roster revisions all equal the room's; any
     * lag, or no snapshot, gives false. room is non-null here because available returned non-null.
     */
    public static boolean revisionsCurrent() {
        SetupSnapshotPayload snapshot = available();
        RoomView room = ClientRoomState.view();
        return snapshot != null && snapshot.configRevision() == room.configRevision()
            && snapshot.editorContextRevision() == room.editorContextRevision()
            && snapshot.rosterRevision() == room.rosterRevision();
    }

    /** Installs a consistent snapshot for the current room unless it is older than the held one. */
    public static Acceptance accept(SetupSnapshotPayload incoming) {
        RoomView room = ClientRoomState.view();
        if (room == null || !room.roomEpoch().equals(incoming.roomEpoch())
                || !room.capabilities().editSetup()) {
            return Acceptance.REJECTED;
        }
        // A snapshot is refused unless its match and roster parts both exist and agree on player
        // count. When settings are present, their map id must also equal the selected map.
        if (incoming.matchSetup() == null || incoming.rosterSetup() == null
                || incoming.rosterSetup().playerCount() != incoming.matchSetup().roster().playerCount()
                || incoming.gameSettings() != null
                    && (incoming.gameSettings().mapId() == null
                    || !incoming.gameSettings().mapId().equals(incoming.matchSetup().selectedMapId()))) {
            return Acceptance.REJECTED;
        }
        // Within one epoch, the payload revision orders snapshots: lower is REJECTED, equal is
        // UNCHANGED only with identical content and REJECTED otherwise, and higher installs. For a
        // held revision 5, an incoming 4 is REJECTED and a 6 is INSTALLED. A new epoch or an empty
        // slot installs without comparing.
        if (current != null && incoming.roomEpoch().equals(current.roomEpoch())) {
            if (incoming.revision() < current.revision()) return Acceptance.REJECTED;
            if (incoming.revision() == current.revision()) {
                return sameContent(current, incoming) ? Acceptance.UNCHANGED : Acceptance.REJECTED;
            }
        }
        current = incoming;
        return Acceptance.INSTALLED;
    }

    /**
     * Compares every displayed part and revision counter but skips the payload revision and epoch,
     * which the caller has already matched.
     */
    private static boolean sameContent(SetupSnapshotPayload left, SetupSnapshotPayload right) {
        return left.configRevision() == right.configRevision()
            && left.editorContextRevision() == right.editorContextRevision()
            && left.rosterRevision() == right.rosterRevision()
            && left.matchSetup().equals(right.matchSetup())
            && left.rosterSetup().equals(right.rosterSetup())
            && Objects.equals(left.gameSettings(), right.gameSettings())
            && left.matchPresets().equals(right.matchPresets())
            && left.matchPresetLoadFailed() == right.matchPresetLoadFailed();
    }

    public static MatchSetupView match() {
        SetupSnapshotPayload snapshot = available();
        return snapshot == null ? null : snapshot.matchSetup();
    }

    public static RosterSetupView roster() {
        SetupSnapshotPayload snapshot = available();
        return snapshot == null ? null : snapshot.rosterSetup();
    }

    public static GameSettingsView settings() {
        SetupSnapshotPayload snapshot = available();
        return snapshot == null ? null : snapshot.gameSettings();
    }

    /**
     * Returns the first roster entry whose role id matches; empty when no snapshot is available or
     * no role matches.
     */
    public static Optional<RoleSetupEntryView> entry(String roleId) {
        RosterSetupView roster = roster();
        return roster == null ? Optional.empty()
            : roster.roles().stream().filter(entry -> entry.role().id().equals(roleId)).findFirst();
    }

    /**
     * Forgets the snapshot regardless of room or capability.
     */
    public static void clear() { current = null; }
}
