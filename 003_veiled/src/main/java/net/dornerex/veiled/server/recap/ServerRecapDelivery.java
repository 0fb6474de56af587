/*
 * Carries the end of a match to clients. During GAME_END it streams the live match-end
 * presentation to players and observers. Once the session's history is sealed, it captures a recap
 * into a MatchRecapArchive. tick drives both steps every server tick, then sends an availability
 * header to each online audience member whenever an archived entry's state changes. Clients then
 * request the recap, which arrives as a manifest plus hash-tagged fragments through the asset
 * scheduler. Recap and live-content requests are each throttled to one per 20 ticks per player,
 * and per-player maps are pruned on disconnect, phase change and archive eviction.
 */
package net.dornerex.veiled.server.recap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.meeting.BallotCheckpointRecord;
import net.dornerex.veiled.game.history.meeting.BallotCloseRecord;
import net.dornerex.veiled.game.history.meeting.VoteLockedRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.projection.gameplay.PlayerViewService;
import net.dornerex.veiled.network.recap.MatchEndContentPayload;
import net.dornerex.veiled.network.recap.MatchEndPayload;
import net.dornerex.veiled.network.recap.RecapAvailablePayload;
import net.dornerex.veiled.network.recap.RecapDeliveryPurpose;
import net.dornerex.veiled.network.recap.RecapFragmentPayload;
import net.dornerex.veiled.network.recap.RecapManifestPayload;
import net.dornerex.veiled.network.recap.RecapProtocol;
import net.dornerex.veiled.network.recap.RecapUnavailablePayload;
import net.dornerex.veiled.network.recap.RecapUnavailableReason;
import net.dornerex.veiled.network.recap.RequestMatchEndContentPayload;
import net.dornerex.veiled.network.recap.RequestRecapPayload;
import net.dornerex.veiled.presentation.recap.model.PersonalResult;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.dornerex.veiled.presentation.recap.model.RecapPlayer;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.match.MinecraftPresentation;
import net.dornerex.veiled.server.presentation.MatchPacketSender;
import net.dornerex.veiled.server.runtime.AssetSendScheduler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerRecapDelivery implements AutoCloseable {
    private final MinecraftServer server;
    private final Supplier<UUID> roomEpoch;
    private final Supplier<GameSession> currentSession;
    private final BooleanSupplier terminating;
    private final MatchAudienceService observers;
    private final AssetSendScheduler assets;
    private final MatchPacketSender packets;
    private final MatchRecapArchive archive = new MatchRecapArchive();
    /**
     * Last state announced per recap; tick sends headers only when this differs from the current
     * state.
     */
    private final Map<RecapKey, MatchRecapArchive.State> published = new HashMap<>();
    /**
     * Purpose of the last header sent to a player for a recap, reused when tick re-announces after
     * a state change.
     */
    private final Map<TransferKey, RecapDeliveryPurpose> purposes = new HashMap<>();
    private final Map<UUID, Long> requestedAt = new HashMap<>();
    /**
     * Keyed by connection identity, so a different ServerPlayer object for the same player is
     * treated as a first delivery.
     */
    private final Map<ServerPlayer, LiveDelivery> liveDeliveries = new IdentityHashMap<>();
    private final Map<ServerPlayer, Long> liveRequestedAt = new IdentityHashMap<>();

    public ServerRecapDelivery(MinecraftServer server, Supplier<UUID> roomEpoch, Supplier<GameSession> session,
                               BooleanSupplier terminating, MatchAudienceService observers,
                               AssetSendScheduler assets, MatchPacketSender packets) {
        this.server = server; this.roomEpoch = roomEpoch; this.currentSession = session;
        this.terminating = terminating; this.observers = observers;
        this.assets = assets; this.packets = packets;
    }

    /**
     * Outside shutdown, only a session already in GAME_END is captured; on shutdown the session is
     * forced into game end first so a recap can still be archived.
     */
    public void capture(GameSession session, boolean shuttingDown) {
        if (!shuttingDown && session.phase() != MatchPhase.GAME_END) {
            return;
        }
        if (shuttingDown && session.phase() != MatchPhase.GAME_END) {
            session.beginGameEnd();
        }
        RecapKey key = new RecapKey(roomEpoch.get(), session.matchId().value());
        // Each room-epoch and match pair is archived once; repeated calls from tick stop here.
        if (this.archive.entries().stream().anyMatch(entry -> entry.key().equals(key))) {
            return;
        }
        if (!session.historySealed()) {
            session.sealRecapHistory();
        }
        // If sealing did not succeed, nothing is archived on this call.
        if (!session.historySealed()) {
            return;
        }
        Set<UUID> audience = new HashSet<>();
        session.players().forEach(player -> audience.add(player.id()));
        // Players and observers registered for the recap together form the fixed set of readers.
        audience.addAll(this.observers.recapAudience(session.matchId()));
        // Keyed by nomination id, so a later checkpoint for a nomination replaces the earlier one
        // but keeps its first position; checkpoints for nominations 5, 7, 5 yield the second 5
        // followed by 7.
        var checkpoints = new LinkedHashMap<Long, RecordedFact<BallotCheckpointRecord>>();
        var locks = new ArrayList<RecordedFact<VoteLockedRecord>>();
        var closes = new ArrayList<RecordedFact<BallotCloseRecord>>();
        var outcomes = new ArrayList<RecordedFact<VoteOutcomeRecord>>();
        // Each matching fact is rewrapped with its narrowed type while keeping its id and context;
        // other fact types are skipped, and timeline order is kept.
        for (var fact : session.ledger().timeline()) {
            if (fact.value() instanceof BallotCheckpointRecord checkpoint) {
                checkpoints.put(checkpoint.nominationId(), new RecordedFact<>(fact.id(), fact.context(), checkpoint));
            } else if (fact.value() instanceof VoteLockedRecord lock) {
                locks.add(new RecordedFact<>(fact.id(), fact.context(), lock));
            } else if (fact.value() instanceof BallotCloseRecord close) {
                closes.add(new RecordedFact<>(fact.id(), fact.context(), close));
            } else if (fact.value() instanceof VoteOutcomeRecord outcome) {
                outcomes.add(new RecordedFact<>(fact.id(), fact.context(), outcome));
            }
        }
        var presentation = (MinecraftPresentation) session.presentation();
        var recap = presentation.sealedRecap();
        if (recap != null) recap = recap.withPublicHistory(PlayerViewService.finalPublicHistory(session));
        // A failed recap projection is archived as permanently unretryable.
        this.archive.capture(key, recap, audience, presentation.recapHistoryFailed(),
                new MatchRecapArchive.BallotHistory(List.copyOf(checkpoints.values()), locks, closes, outcomes));
        // Recipients are a permanent snapshot; later joins cannot read a completed match.
        this.observers.forgetRecapAudience(session.matchId());
    }

    /**
     * Leaving GAME_END clears live delivery and throttle state, so the next match end starts fresh
     * LIVE or RESUME decisions.
     */
    public void tick() {
        var active = this.currentSession.get();
        if (active == null || active.phase() != MatchPhase.GAME_END) {
            this.liveDeliveries.clear(); this.liveRequestedAt.clear();
        }
        if (active != null && active.phase() == MatchPhase.GAME_END
                && active.matchEnd().plan() != null && !this.terminating.getAsBoolean()) {
            this.publishLiveResult(active);
        }
        if (active != null && active.historySealed()) {
            this.capture(active, false);
        }
        // put returns the previous state, which is null on first sight, so every new entry is
        // announced once. Only viewers online at that moment get it, and others rely on connected.
        for (var entry : this.archive.entries()) {
            var state = entry.state();
            var previous = this.published.put(entry.key(), state);
            if (previous == state) {
                continue;
            }
            for (var viewer : entry.audience()) {
                var player = this.server.getPlayerList().getPlayer(viewer);
                if (player != null) {
                    this.header(player, entry, this.purposes.getOrDefault(
                            new TransferKey(viewer, entry.key()), RecapDeliveryPurpose.LIVE_MATCH_END));
                }
            }
        }
        // published is pruned first, because the purposes cleanup that follows depends on it.
        this.published.keySet().removeIf(key -> this.archive.entries().stream()
                .noneMatch(entry -> entry.key().equals(key)));
        this.purposes.keySet().removeIf(key -> !this.published.containsKey(key.recap()));
    }

    /**
     * Runs every GAME_END tick and sends a MatchEndPayload to each online recipient each time; the
     * bulky content goes only on a first delivery.
     */
    private void publishLiveResult(GameSession session) {
        long elapsed = Math.max(0L, session.currentTick() - session.matchEnd().startedTick());
        var plan = ((MinecraftPresentation) session.presentation()).matchEndPlan();
        var schedule = session.matchEnd().schedule();
        String hash = plan.contentHash();
        var recap = ((MinecraftPresentation) session.presentation()).sealedRecap();
        if (recap == null) {
            return;
        }
        // Players go in with a null admission and observers with their observer session id; a
        // player also listed as an observer ends up with the observer admission, because put
        // overwrites.
        var recipients = new LinkedHashMap<UUID, UUID>();
        session.players().forEach(player -> recipients.put(player.id(), null));
        this.observers.entries().stream()
                .filter(entry -> entry.matchId().equals(session.matchId()))
                .forEach(entry -> recipients.put(entry.playerId(), entry.observerSessionId()));
        recipients.forEach((id, admission) -> {
            var player = this.server.getPlayerList().getPlayer(id);
            if (player == null || !ServerPlayNetworking.canSend(player, MatchEndPayload.TYPE)) {
                return;
            }
            var previous = this.liveDeliveries.get(player);
            // A delivery is first when this connection has none yet, or when the match, admission
            // or content hash has changed.
            boolean first = previous == null || !previous.match().equals(session.matchId().value())
                    || !Objects.equals(previous.admission(), admission)
                    || !previous.hash().equals(hash);
            // Only players reached within the first tick of match end get LIVE: elapsed 0 or 1
            // gives LIVE and 2 gives RESUME. Observers always get RESUME, and later sends keep the
            // earlier purpose.
            var purpose = first
                    ? admission == null && elapsed <= 1L
                        ? MatchEndPayload.Purpose.LIVE
                        : MatchEndPayload.Purpose.RESUME
                    : previous.purpose();
            this.liveDeliveries.put(player,
                    new LiveDelivery(session.matchId().value(), admission, hash, purpose));
            // Observers see OBSERVER, and a session player missing from the recap sees NO_CONTEST.
            var personal = admission != null ? PersonalResult.OBSERVER : recap.players().stream()
                    .filter(entry -> entry.id().equals(id))
                    .map(RecapPlayer::result)
                    .findFirst()
                    .orElse(PersonalResult.NO_CONTEST);
            this.packets.send(player, new MatchEndPayload(this.roomEpoch.get(), session.matchId().value(),
                    admission, elapsed,
                    schedule.titleOffset(), schedule.firstEntryOffset(), schedule.entryGapTicks(),
                    schedule.durationTicks(), plan.recap().story().subtitles().size(),
                    plan.complete(), hash, personal, recap.winningTeam(), purpose));
            if (first) {
                this.sendLiveContent(player, session, admission);
            }
        });
    }

    /**
     * Pushes one more live update once the session has finished and termination is not yet
     * admitted.
     */
    public void completeLivePresentation(GameSession session) {
        if (session.finished() && !session.matchEnd().terminationAdmitted()
                && session.matchEnd().plan() != null
                && session.phase() == MatchPhase.GAME_END) {
            this.publishLiveResult(session);
        }
    }

    public void requestLiveContent(ServerPlayer player, RequestMatchEndContentPayload request) {
        var session = this.currentSession.get();
        var delivery = this.liveDeliveries.get(player);
        // Requests are dropped silently unless they match the current room, match, and the
        // admission and hash this connection was last sent, so a client can only re-fetch content
        // it was offered.
        if (session == null || this.terminating.getAsBoolean()
                || session.phase() != MatchPhase.GAME_END
                || session.matchEnd().plan() == null
                || !this.roomEpoch.get().equals(request.room())
                || !session.matchId().value().equals(request.match())
                || delivery == null || !Objects.equals(delivery.admission(), request.admission())
                || !delivery.hash().equals(request.contentHash())) {
            return;
        }
        // Players must still be in the session; observers must hold an observer entry for this
        // match with the same admission id.
        boolean authorized = request.admission() == null
                ? session.findPlayer(player.getUUID()) != null
                : this.observers.entries().stream().anyMatch(entry ->
                        entry.playerId().equals(player.getUUID())
                                && entry.matchId().equals(session.matchId())
                                && entry.observerSessionId().equals(request.admission()));
        if (!authorized) {
            return;
        }
        long tick = this.server.getTickCount();
        var previous = this.liveRequestedAt.get(player);
        // Per-connection throttle: a request at tick 115 after one at 100 is dropped, and one at
        // 120 is served.
        if (previous != null && tick - previous < 20L) {
            return;
        }
        this.liveRequestedAt.put(player, tick);
        this.sendLiveContent(player, session, request.admission());
    }

    private void sendLiveContent(ServerPlayer player, GameSession session, UUID admission) {
        var plan = ((MinecraftPresentation) session.presentation()).matchEndPlan();
        this.packets.send(player, new MatchEndContentPayload(this.roomEpoch.get(),
                session.matchId().value(), admission, plan.contentHash(), plan.content()));
    }

    public void connected(ServerPlayer player) {
        // Only the newest archived recap this player may read is announced on join.
        var entry = this.archive.latest(player.getUUID());
        if (entry != null) {
            this.header(player, entry, RecapDeliveryPurpose.ARCHIVE_RESPONSE);
        }
    }

    public void disconnected(UUID player) {
        // The identity-keyed maps hold ServerPlayer objects, so they are searched by UUID.
        this.liveDeliveries.keySet().removeIf(connection -> connection.getUUID().equals(player));
        this.liveRequestedAt.keySet().removeIf(connection -> connection.getUUID().equals(player));
        this.requestedAt.remove(player);
        this.purposes.keySet().removeIf(key -> key.player().equals(player));
    }

    public void request(ServerPlayer player, RequestRecapPayload request) {
        var entry = this.archive.find(request.key(), player.getUUID());
        // An unknown key, a viewer outside the audience and a stale revision all get the same
        // EXPIRED reply.
        if (entry == null || entry.recap().revision() != request.revision()) {
            this.unavailable(player, request, RecapUnavailableReason.EXPIRED); return;
        }
        long now = this.server.getTickCount();
        Long previous = this.requestedAt.get(player.getUUID());
        // The throttle is checked after the expiry test, so EXPIRED replies do not use it up; the
        // timestamp is recorded even when the reply is NOT_READY.
        if (previous != null && now - previous < 20L) {
            this.unavailable(player, request, RecapUnavailableReason.BUSY); return;
        }
        this.requestedAt.put(player.getUUID(), now);
        // A FAILED entry is re-encoded and answered NOT_READY, as is one still PREPARING;
        // ALREADY_READY covers an entry that finished between the two checks.
        if (entry.state() != MatchRecapArchive.State.READY) {
            var retry = this.archive.retry(entry);
            if (retry != MatchRecapArchive.RetryResult.ALREADY_READY) {
                this.unavailable(player, request, retry == MatchRecapArchive.RetryResult.NOT_RETRYABLE
                        ? RecapUnavailableReason.FAILED : RecapUnavailableReason.NOT_READY); return;
            }
        }
        var data = entry.encoded();
        int size = RecapProtocol.LIMITS.maxFragmentBytes();
        // Ceiling division: 2500 bytes in 1000-byte fragments gives 3.
        int count = (data.size() + size - 1) / size;
        // Single-element array so the lambdas can advance the shared fragment counter.
        int[] next = {0};
        TransferKey transferKey = new TransferKey(player.getUUID(), request.key());
        // Cancels any earlier transfer of this recap to this player, so a repeat request restarts
        // at fragment 0.
        this.assets.cancel(transferKey);
        boolean scheduled = this.assets.offer(transferKey, player,
                () -> Math.min(size, data.size() - next[0] * size) + 256, () -> {
                    // Stops the transfer if the entry was evicted or the player lost access;
                    // otherwise it reports true while fragments remain.
                    if (this.archive.find(request.key(), player.getUUID()) != entry) {
                        return false;
                    }
                    int index = next[0]++;
                    this.packets.send(player, new RecapFragmentPayload(request.key(), request.revision(),
                            request.requestId(), data.hash(), index, data.fragment(index, size)));
                    return next[0] < count;
                });
        // The manifest is sent only once the scheduler has accepted the transfer.
        if (!scheduled) {
            this.unavailable(player, request, RecapUnavailableReason.BUSY); return;
        }
        this.packets.send(player, new RecapManifestPayload(request.key(), request.revision(), request.requestId(),
                data.hash(), count, data.size()));
    }

    private void header(ServerPlayer player, MatchRecapArchive.Entry entry, RecapDeliveryPurpose purpose) {
        if (!ServerPlayNetworking.canSend(player, RecapAvailablePayload.TYPE)) {
            return;
        }
        // Recorded so a later state change re-announces with the same purpose.
        this.purposes.put(new TransferKey(player.getUUID(), entry.key()), purpose);
        var recap = entry.recap();
        this.packets.send(player, new RecapAvailablePayload(entry.key(),
                4, recap.revision(), entry.sequence(), purpose,
                entry.result(player.getUUID()), recap.winningTeam(), recap.aborted(),
                entry.state() == MatchRecapArchive.State.READY));
    }

    private void unavailable(ServerPlayer player, RequestRecapPayload request, RecapUnavailableReason reason) {
        this.packets.send(player, new RecapUnavailablePayload(request.key(), request.revision(),
                request.requestId(), reason));
    }

    @Override
    public void close() { this.archive.close(); this.published.clear();
        this.purposes.clear(); this.requestedAt.clear(); }

    /**
     * Identifies one player's transfer of one recap, both in the asset scheduler and in purposes.
     */
    private record TransferKey(UUID player, RecapKey recap) {}
    /**
     * What was last sent to a connection; a change in match, admission or hash makes the next send
     * a first delivery.
     */
    private record LiveDelivery(UUID match, UUID admission, String hash,
                                MatchEndPayload.Purpose purpose) {}
}
