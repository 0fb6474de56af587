/*
 * Publishes waiting-room configuration to players as deltas: each projection is sent when its
 * value changes or when 100 ticks have passed since the last send. `publishPendingConfiguration`
 * runs the projections in a fixed order, only while waiting, and only when they are marked dirty
 * or a periodic refresh is due. Each projection's failure is isolated and marks the set dirty for
 * the next pass. The `Access` callbacks supply snapshots, players and sending, so this class keeps
 * only what was last delivered and when. Reference requests are rate-limited per player, and a
 * failed reference delivery holds off the next attempt for 20 ticks.
 */
package net.dornerex.veiled.server.setup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.match.LobbyPresencePayload;
import net.dornerex.veiled.network.payload.setup.roster.RosterSetupPayload;
import net.dornerex.veiled.network.payload.setup.settings.GameSettingsPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.MatchSetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Owns one correctly sequenced set of waiting-room configuration publications. */
public final class SetupPublicationScheduler {
    private final Access access;
    /**
     * Last reference-request tick per player; entries are removed on disconnect.
     */
    private final Map<UUID, Long> referenceRequests = new HashMap<>();
    private RosterSetupView publishedRoleSetup;
    private MatchSetupView publishedMatchSetup;
    private BookReferenceView publishedBookReference;
    /**
     * `Long.MIN_VALUE` in these tick fields means never published, which `refreshDue` treats as
     * due.
     */
    private long lastBookPublicationTick = Long.MIN_VALUE;
    private long referenceRetryAfter;
    private long lastRolePublicationTick = Long.MIN_VALUE;
    private long lastMatchPublicationTick = Long.MIN_VALUE;
    private long lastSettingsPublicationTick = Long.MIN_VALUE;
    /**
     * The -1 sentinels differ from any real revision or count, so the first pass always sends.
     */
    private long publishedSettingsRevision = -1L;
    private long lastSnapshotPublicationTick = Long.MIN_VALUE;
    private long lastPublishedSnapshotRevision = -1L;
    private int publishedLobbyPlayerCount = -1;
    private long lastLobbyPresenceTick = Long.MIN_VALUE;
    private boolean roleSetupDirty;
    private boolean waitingProjectionsDirty = true;
    private long lastWaitingProjectionTick = Long.MIN_VALUE;

    public SetupPublicationScheduler(Access access) { this.access = access; }
    public void requestReferences(ServerPlayer player) {
        long tick = access.tick();
        // The default is `Long.MIN_VALUE / 2` rather than `MIN_VALUE` so the subtraction cannot
        // overflow into a negative gap. A player gets at most one reference send per 20 ticks.
        if (tick - referenceRequests.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2) < 20) return;
        referenceRequests.put(player.getUUID(), tick);
        access.sendReferences(player);
    }

    public void disconnected(UUID player) { referenceRequests.remove(player); }
    public void markRoleSetupDirty() { roleSetupDirty = true; }
    /**
     * Read-and-clear, so each dirty mark is reported to exactly one caller.
     */
    public boolean takeRoleSetupDirty() {
        boolean dirty = roleSetupDirty;
        roleSetupDirty = false;
        return dirty;
    }

    public void invalidateSetup() {
        waitingProjectionsDirty = true;
    }

    /**
     * Nulling the published view makes `bookReferencePublicationDue` true once the retry delay has
     * passed.
     */
    public void markBookReferenceDirty() { publishedBookReference = null; }
    public boolean bookReferencePublicationDue(long tick) {
        return tick >= referenceRetryAfter
                && (publishedBookReference == null || refreshDue(tick, lastBookPublicationTick));
    }

    /** Sends references to every player; a failed delivery delays the next attempt. */
    public void publishBookReference() {
        long tick = access.tick();
        if (tick < referenceRetryAfter) {
            // Keeps the configuration dirty, so a pass after the delay tries again.
            waitingProjectionsDirty = true;
            return;
        }
        access.prepareReferences();
        boolean allSent = true;
        for (ServerPlayer player : access.players()) {
            try {
                access.sendReferences(player);
            } catch (RuntimeException failure) {
                allSent = false;
                Veiled.LOGGER.warn("Reference delivery failed for {}", player.getUUID(), failure);
            }
        }
        // Recorded as published only if every player received it; otherwise it stays null and is
        // due again 20 ticks later.
        publishedBookReference = allSent ? access.bookReference() : null;
        if (!allSent) {
            referenceRetryAfter = tick + 20L;
            waitingProjectionsDirty = true;
        }
        lastBookPublicationTick = tick;
    }

    /** Sends the waiting player count to every player when it changes or a refresh is due. */
    public void publishLobbyPresence() {
        int count = access.waitingPlayerCount();
        long tick = access.tick();
        // Resends an unchanged count only on the 100-tick refresh.
        if (count == publishedLobbyPlayerCount && !refreshDue(tick, lastLobbyPresenceTick)) return;
        LobbyPresencePayload payload = new LobbyPresencePayload(count);
        // The count goes to all players, not only administrators; a failed delivery leaves the old
        // count, so the next pass resends.
        if (broadcast(payload, false)) {
            publishedLobbyPlayerCount = count;
        }
        lastLobbyPresenceTick = tick;
    }

    private void publishRoleSetup() {
        var view = access.snapshot().rosterSetup();
        long tick = access.tick();
        // Views are compared by identity, so any newly built view instance triggers a send even if
        // its contents are equal.
        if (view == publishedRoleSetup && !refreshDue(tick, lastRolePublicationTick)) return;
        if (broadcast(new RosterSetupPayload(view, false), true)) {
            publishedRoleSetup = view;
        }
        lastRolePublicationTick = tick;
    }

    private void publishGameSettings(long tick) {
        if (!access.settingsAvailable()) return;
        var view = access.snapshot().gameSettings();
        // Settings are compared by revision number rather than by object identity.
        if (view.revision() == publishedSettingsRevision && !refreshDue(tick, lastSettingsPublicationTick)) return;
        if (broadcast(new GameSettingsPayload(view, false), true)) {
            publishedSettingsRevision = view.revision();
        }
        lastSettingsPublicationTick = tick;
    }

    private void publishMatchSetup() {
        // Match setup is not published while a match is active.
        if (access.activeMatch()) return;
        var view = access.snapshot().matchSetup();
        long tick = access.tick();
        if (view == publishedMatchSetup && !refreshDue(tick, lastMatchPublicationTick)) return;
        if (broadcast(new MatchSetupPayload(view, false), true)) {
            publishedMatchSetup = view;
        }
        lastMatchPublicationTick = tick;
    }

    /** Sends the complete snapshot to administrators when its revision changes or a refresh is due. */
    private void publishCompleteSetupSnapshot(long tick) {
        SetupSnapshotPayload snapshot = access.snapshot();
        if (snapshot.revision() == lastPublishedSnapshotRevision
                && !refreshDue(tick, lastSnapshotPublicationTick))
            return;
        if (broadcast(snapshot, true)) {
            lastPublishedSnapshotRevision = snapshot.revision();
        }
        lastSnapshotPublicationTick = tick;
    }

    public void publishSetupBaseline(ServerPlayer player) {
        // Gives a single administrator the current full snapshot directly, without touching delta
        // state.
        if (!access.administrator(player)) return;
        access.send(player, access.snapshot());
    }

    public void publishPendingConfiguration(long tick) {
        if (!access.waiting()) return;
        boolean periodicRefresh = refreshDue(tick, lastWaitingProjectionTick);
        if (!waitingProjectionsDirty && !periodicRefresh) return;
        // The dirty flag is cleared before publishing, so a projection that fails sets it again
        // for the next pass.
        waitingProjectionsDirty = false;
        lastWaitingProjectionTick = tick;
        publishProjection("lobby-presence", this::publishLobbyPresence);
        publishProjection("role-setup", this::publishRoleSetup);
        publishProjection("game-settings", () -> publishGameSettings(tick));
        publishProjection("match-setup", this::publishMatchSetup);
        publishProjection("complete-setup", () -> publishCompleteSetupSnapshot(tick));
        // Book references are attempted on every pass; `publishBookReference` itself enforces the
        // retry delay.
        publishProjection("book-reference", this::publishBookReference);
    }

    /** Failed projections remain retryable without suppressing independent projections. */
    private void publishProjection(String name, Runnable publish) {
        try {
            publish.run();
        } catch (RuntimeException failure) {
            waitingProjectionsDirty = true;
            Veiled.LOGGER.warn("Waiting configuration publication failed: {}", name, failure);
        }
    }

    /** Sends to every eligible player and returns whether all deliveries succeeded. */
    private boolean broadcast(CustomPacketPayload payload, boolean administratorsOnly) {
        boolean allSent = true;
        for (ServerPlayer player : access.players()) {
            // Non-administrators are skipped without counting as failures.
            if (administratorsOnly && !access.administrator(player)) continue;
            try {
                access.send(player, payload);
            } catch (RuntimeException failure) {
                allSent = false;
                Veiled.LOGGER.warn("Could not send {} to {}", payload.type().id(), player.getUUID(), failure);
            }
        }
        return allSent;
    }

    /**
     * Due when never published or when at least 100 ticks have elapsed, e.g. last 200, now 299 is
     * not due, 300 is.
     */
    private static boolean refreshDue(long tick, long previous) { return previous == Long.MIN_VALUE || tick - previous >= 100; }

    /** Domain owners expose snapshots while this scheduler owns only delivery deltas. */
    public interface Access {
        long tick();
        boolean waiting();
        boolean activeMatch();
        boolean settingsAvailable();
        int waitingPlayerCount();
        List<ServerPlayer> players();
        boolean administrator(ServerPlayer player);
        void send(ServerPlayer player, CustomPacketPayload payload);
        SetupSnapshotPayload snapshot();
        void prepareReferences();

        void sendReferences(ServerPlayer player);

        BookReferenceView bookReference();
    }
}
