/*
 * Sends each authorized observer the meeting view, public match view and event log, and sends the
 * grimoire to those with an observer inventory menu open for their current frame. Per-player
 * records hold what each player last received, so a meeting payload goes out only when the
 * observer association or a revision changes, or while a voter's clock runs. Meeting and grimoire
 * revisions are counters bumped when snapshots change; publish is called repeatedly, and
 * resynchronize, refresh and forget clear records to force or drop deliveries.
 */
package net.dornerex.veiled.server.observer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.meeting.MeetingDisplaySnapshot;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.payload.observer.ObserverGrimoirePayload;
import net.dornerex.veiled.network.payload.observer.ObserverMeetingPayload;
import net.dornerex.veiled.network.payload.observer.RequestObserverResynchronizationPayload;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.server.item.inventory.ObserverInventoryMenu;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class ObserverViewPublisher {
    private final GameSession session;
    private final PublicSnapshotSource publicSnapshots;
    private final ObserverAccessSource access;
    /**
     * Last meeting payload sent to one player; any differing revision or observer session id means
     * that player's view is stale.
     */
    private record Delivery(
            UUID association,
            long meetingRevision,
            long publicRevision,
            long eventRevision,
            long sampledTick) {
    }

    private final Map<UUID, Delivery> delivered = new HashMap<>();
    /**
     * Nano time of each player's last accepted resynchronization request, kept until forget.
     */
    private final Map<UUID, Long> resynchronizedAt = new HashMap<>();
    /**
     * Last grimoire payload sent to one player, including the menu request it answered.
     */
    private record GrimoireDelivery(UUID requestId, long grimoireRevision, long publicRevision) {
    }

    private final Map<UUID, GrimoireDelivery> deliveredGrimoire = new HashMap<>();
    private InformationValue previousGrimoire;
    private long grimoireRevision;
    private MeetingDisplaySnapshot previousMeeting;
    private long meetingRevision;
    private final ObserverEventProjector events = new ObserverEventProjector();

    public ObserverViewPublisher(
            GameSession session,
            PublicSnapshotSource publicSnapshots,
            ObserverAccessSource access) {
        this.session = session;
        this.publicSnapshots = publicSnapshots;
        this.access = access;
    }

    public void publish(Collection<ServerPlayer> observers) {
        publish(observers, true);
    }

    private void publish(Collection<ServerPlayer> observers, boolean reconcileMembership) {
        // Events and the meeting revision advance even with no observers, so revisions stay in
        // step with the session whenever someone joins.
        events.advance(session.ledger());
        MeetingDisplaySnapshot meeting = session.meeting().displaySnapshot();
        if (meeting == null ? previousMeeting != null : !meeting.sameContent(previousMeeting)) {
            meetingRevision++;
        }
        previousMeeting = meeting;
        // With no observers a normal publish drops all delivery records, so the next observer
        // receives full payloads.
        if (observers.isEmpty()) {
            if (reconcileMembership) {
                delivered.clear();
                deliveredGrimoire.clear();
            }
            return;
        }
        PublicMatchView publicView = publicSnapshots.samplePublic();
        // The meeting is read again after the public sample; this snapshot is the one sent and
        // checked for a running clock, while the revision came from the first read.
        meeting = session.meeting().displaySnapshot();
        boolean grimoireSampled = false;
        for (ServerPlayer player : observers) {
            ObserverAccessFrame frame = access.capture(player);
            // Unauthorized players lose all records, including the resynchronize throttle, so they
            // start fresh if access returns.
            if (!authorized(frame)) {
                forget(player.getUUID());
                continue;
            }
            // The grimoire is sampled at most once per pass and only when some observer has a menu
            // whose opening data matches the current frame; otherwise the player's grimoire record
            // is dropped so reopening resends it.
            if (player.containerMenu instanceof ObserverInventoryMenu menu
                    && menu.openingData().matches(frame)) {
                if (!grimoireSampled) {
                    reconcileGrimoire();
                    grimoireSampled = true;
                }
                publishGrimoire(player, frame, publicView, menu.openingData().requestId());
            } else {
                deliveredGrimoire.remove(player.getUUID());
            }
            Delivery previous = delivered.get(player.getUUID());
            boolean changed = previous == null
                    || !previous.association().equals(frame.entry().observerSessionId())
                    || previous.meetingRevision() != meetingRevision
                    || previous.publicRevision() != publicView.revision()
                    || previous.eventRevision() != events.revision();
            // While a voter's clock runs, an unchanged view is resent at most every 20 ticks.
            boolean runningClock = meeting != null
                    && meeting.currentVoter() != null
                    && !meeting.settling()
                    && !publicView.paused();
            // Example: last send at sampled tick 100 with nothing changed; at tick 119 nothing is
            // sent, at tick 120 the view is resent. When changed is false a previous record
            // exists, so reading its tick is defined.
            if (changed
                    || runningClock
                            && publicView.sampledTick() - previous.sampledTick() >= 20) {
                ServerPlayNetworking.send(player, new ObserverMeetingPayload(
                        frame.roomEpoch(),
                        frame.entry().observerSessionId(),
                        meetingRevision,
                        publicView,
                        meeting,
                        events.revision(),
                        events.snapshot()));
                delivered.put(player.getUUID(), new Delivery(
                        frame.entry().observerSessionId(),
                        meetingRevision,
                        publicView.revision(),
                        events.revision(),
                        publicView.sampledTick()));
            }
        }
        // Records for players no longer in the observer list are pruned; skipped when
        // resynchronizing one player so other players' records survive.
        if (reconcileMembership) {
            Set<UUID> active = observers.stream()
                    .map(Entity::getUUID)
                    .collect(Collectors.toSet());
            delivered.keySet().retainAll(active);
            deliveredGrimoire.keySet().retainAll(active);
        }
    }

    public boolean allowsPublicHistory(ServerPlayer player) {
        return authorized(access.capture(player));
    }

    private boolean authorized(ObserverAccessFrame frame) {
        return frame.session() == session && frame.authorized();
    }

    public void resynchronize(
            ServerPlayer player,
            RequestObserverResynchronizationPayload request) {
        ObserverAccessFrame frame = access.capture(player);
        // Requests naming another room epoch, match or observer session are ignored, as are
        // players captured under another session.
        if (frame.session() != session
                || !frame.matches(
                        request.roomEpoch(),
                        request.matchId(),
                        request.observerSessionId())) {
            return;
        }
        Long previous = resynchronizedAt.get(player.getUUID());
        long now = System.nanoTime();
        if (previous != null
                && now - previous < TimeUnit.SECONDS.toNanos(1)) {
            // At most one resynchronization per player each second.
            return;
        }
        resynchronizedAt.put(player.getUUID(), now);
        // Dropping the meeting record forces a full meeting payload; the grimoire record is kept,
        // so the grimoire resends only if it changed.
        delivered.remove(player.getUUID());
        publish(List.of(player), false);
    }

    private void reconcileGrimoire() {
        InformationValue next = session.grimoire().snapshot();
        // The first snapshot never equals the initial null, so the first pass sets revision 1.
        if (!next.equals(previousGrimoire)) {
            previousGrimoire = next;
            grimoireRevision++;
        }
    }

    private void publishGrimoire(
            ServerPlayer player,
            ObserverAccessFrame frame,
            PublicMatchView publicView,
            UUID requestId) {
        GrimoireDelivery sample = new GrimoireDelivery(
                requestId,
                grimoireRevision,
                publicView.revision());
        // A reopened menu, a changed grimoire or a newer public view each make the sample differ
        // and trigger a send.
        if (sample.equals(deliveredGrimoire.get(player.getUUID()))) {
            return;
        }
        ServerPlayNetworking.send(player, new ObserverGrimoirePayload(
                frame.roomEpoch(),
                frame.entry().observerSessionId(),
                requestId,
                grimoireRevision,
                publicView,
                previousGrimoire));
        deliveredGrimoire.put(player.getUUID(), sample);
    }

    /**
     * Forces full resends on the next publish without resetting the resynchronize throttle.
     */
    public void refresh(UUID playerId) {
        delivered.remove(playerId);
        deliveredGrimoire.remove(playerId);
    }

    /**
     * Also drops the throttle timestamp, so the player's next resynchronization is accepted at
     * once.
     */
    public void forget(UUID playerId) {
        refresh(playerId);
        resynchronizedAt.remove(playerId);
    }
}
