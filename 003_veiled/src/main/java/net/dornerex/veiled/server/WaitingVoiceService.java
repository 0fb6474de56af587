/*
 * Keeps waiting players in a hidden, isolated Simple Voice Chat group and publishes who is waiting
 * and who is in the match. refresh sorts online players into those two sets and always publishes a
 * routing snapshot. Then, if an API is bound and the retry delay has passed, it creates or checks
 * the group and moves each connection into or out of it. bind supplies the API and reconciles at
 * once. close empties and removes the group, and throws if that does not finish.
 */
package net.dornerex.veiled.server;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.voice.RoomVoiceRoutingSnapshot;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Owner of waiting-room voice isolation.
 *
 * <p>The service publishes the room's voice routing snapshot and keeps one persistent Simple Voice
 * Chat group whose membership follows the safely waiting players. API exceptions are caught and
 * reconciliation is retried after a delay.
 */
final class WaitingVoiceService {
    private final MinecraftServer server;
    private final boolean hosted;
    private final WaitingRoomCoordinator room;
    private final Predicate<UUID> pendingParticipant;
    private final Predicate<UUID> pendingEvacuation;
    /**
     * Random for each service instance. The same ID names the voice group and appears in every
     * routing snapshot.
     */
    private final UUID groupId = UUID.randomUUID();
    private VoicechatServerApi api;
    private Group group;
    /**
     * Waiting set from the last fully verified pass. It is swept again so that players who left
     * the waiting set are taken out of the group even when they are no longer in the player list.
     */
    private Set<UUID> previousMembers = Set.of();
    private boolean closing;
    /**
     * Server tick before which refresh skips the API. Every attempt moves it 20 ticks ahead, and
     * bind and close reset it to zero to force an immediate attempt.
     */
    private long retryAfter;

    WaitingVoiceService(MinecraftServer server, boolean hosted, WaitingRoomCoordinator room, Predicate<UUID> pendingParticipant, Predicate<UUID> pendingEvacuation) {
        this.server = server;
        this.hosted = hosted;
        this.room = room;
        this.pendingParticipant = pendingParticipant;
        this.pendingEvacuation = pendingEvacuation;
    }

    /**
     * Ignored once closing or on a non-hosted server. Binding the same API instance again only
     * forces a reconciliation, while a different instance throws.
     */
    void bind(VoicechatServerApi incoming) {
        if (closing || !hosted) {
            return;
        }
        if (api != null && api != incoming) {
            throw new IllegalStateException("Waiting voice API changed within a room lifetime");
        }
        api = incoming;
        retryAfter = 0;
        refresh();
    }

    void refresh() {
        if (!hosted) {
            return;
        }
        var waiting = new HashSet<UUID>();
        var match = new HashSet<UUID>();
        for (var player : server.getPlayerList().getPlayers()) {
            var id = player.getUUID();
            // The match check comes first, so an active player is never placed in the waiting set.
            // While closing, nobody counts as waiting.
            if (room.active(id)) {
                match.add(id);
            } else if (!closing
                && room.safelyWaiting(id)
                && !pendingParticipant.test(id)
                && !pendingEvacuation.test(id)) {
                waiting.add(id);
            }
        }
        // Published on every call, before the API checks. Routing therefore follows the current
        // sets even with no API bound or during the retry delay.
        var snapshot = new RoomVoiceRoutingSnapshot(room.epoch(), groupId, closing ? Set.of() : waiting, closing ? Set.of() : match, closing, api);
        VoiceRoutingRegistry.forServer(server).room(snapshot);

        var tick = server.getTickCount();
        if (api == null || tick < retryAfter) {
            return;
        }
        var success = true;
        try {
            if (group != null && api.getGroup(groupId) == null) {
                group = null;
            }
            if (!closing && group == null) {
                var created = api.groupBuilder()
                    .setId(groupId).setName("Veiled waiting").setType(Group.Type.ISOLATED)
                    .setHidden(true).setPersistent(true).build();
                // Creation is confirmed by reading the group back. A rejected build throws and is
                // handled as a failed attempt.
                if (api.getGroup(groupId) == null) {
                    throw new IllegalStateException("Waiting voice group creation was rejected");
                }
                group = created;
            }
            var ids = new HashSet<>(previousMembers);
            for (var player : server.getPlayerList().getPlayers()) {
                ids.add(player.getUUID());
            }
            ids.addAll(waiting);
            for (var id : ids) {
                var connection = api.getConnectionOf(id);
                if (connection == null) {
                    continue;
                }
                var actual = connection.getGroup() == null ? null : connection.getGroup().getId();
                // Only waiting players belong in the group. Everyone else in the sweep, and
                // everyone while closing, should end up with no group.
                var desired = !closing && waiting.contains(id) ? group : null;
                var desiredId = desired == null ? null : desired.getId();
                if (!Objects.equals(actual, desiredId)) {
                    connection.setGroup(desired);
                    // The change is verified by reading the connection again, and a connection
                    // that has vanished counts as having no group.
                    var fresh = api.getConnectionOf(id);
                    var verified = fresh == null || fresh.getGroup() == null ? null : fresh.getGroup().getId();
                    if (!Objects.equals(verified, desiredId)) {
                        success = false;
                    }
                }
            }
            if (success) {
                // Membership is remembered only after every change has been verified, so after a
                // partial failure the old members are swept again on the next pass.
                previousMembers = Set.copyOf(waiting);
            }
            if (closing && group != null && api.removeGroup(groupId)) {
                group = null;
            }
            if (closing && group != null) {
                success = false;
            }
        } catch (RuntimeException failure) {
            success = false;
            Veiled.LOGGER.warn("Waiting voice reconciliation will retry for room {}", room.epoch(), failure);
        }
        retryAfter = tick + 20;
    }

    /** True when none of the given players is still connected while inside a voice group. */
    boolean handoffReady(Collection<UUID> players) {
        // Refreshes first so the check sees current memberships. With no API bound, the handoff is
        // ready. Any listed player who is connected and in any group, not only the waiting one,
        // blocks it.
        refresh();
        if (api == null) {
            return true;
        }
        for (var id : players) {
            var connection = api.getConnectionOf(id);
            if (connection != null && connection.isConnected() && connection.getGroup() != null) {
                return false;
            }
        }
        return true;
    }

    void close() {
        closing = true;
        retryAfter = 0;
        refresh();
        // refresh swallows API failures, so a group that is still set here is the only sign that
        // removal did not complete.
        if (group != null) {
            throw new IllegalStateException("Waiting voice group cleanup remains pending for room " + room.epoch());
        }
    }
}
