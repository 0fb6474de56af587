/*
 * Gates external connections to a hosted server through a configuration-phase challenge and
 * optional approval by the host. beginLogin opens a per-connection entry, verified or
 * identifyOffline records the authenticated profile, a configuration task sends a challenge with
 * the entry's session key, id and version compatibility, and acknowledge checks the client's echo.
 * A connection leaves configuration only when its entry is acknowledged and approved and the
 * server is unlocked; approval comes from the policy, the remembered list, an earlier admission
 * this run, or the owner's decide call. Per-server state is kept in identity maps and used under
 * the class lock, and stop and release tear it down.
 */
package net.dornerex.veiled.server.hosting;

import com.mojang.authlib.GameProfile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.AdmissionPolicy;
import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;
import net.dornerex.veiled.hosting.protocol.admission.PeerStage;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;
import net.dornerex.veiled.hosting.protocol.session.SharingMode;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.mixin.hosting.HostingCommonConnectionAccess;
import net.dornerex.veiled.network.payload.hosting.HostingChallengePayload;
import net.dornerex.veiled.network.payload.hosting.HostingResponsePayload;
import net.minecraft.SharedConstants;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class HostedAdmissions {
    /**
     * beginLogin refuses new external connections once a server has this many entries; lanLoad
     * reports it alongside the current count.
     */
    private static final int EXTERNAL_ENTRY_LIMIT = 32;
    /**
     * Task type that holds a connection in configuration until complete() calls completeTask with
     * it.
     */
    private static final ConfigurationTask.Type TASK = new ConfigurationTask.Type("veiled:private_admission");
    /**
     * Per server, one Entry per external connection, from beginLogin until disconnect, relay
     * revocation, timeout or stop removes it.
     */
    private static final Map<MinecraftServer, IdentityHashMap<Connection, Entry>> ENTRIES = new IdentityHashMap<>();
    /**
     * Working copy of the remembered list, seeded lazily from context.approvedPlayers(); it gains
     * accounts as soon as they are remembered, before their save finishes.
     */
    private static final Map<MinecraftServer, Set<UUID>> APPROVED = new IdentityHashMap<>();
    /**
     * Accounts approved during this run, in either approval mode; configure treats them as
     * approved on later joins until stop clears the set.
     */
    private static final Map<MinecraftServer, Set<UUID>> ADMITTED = new IdentityHashMap<>();
    /**
     * Gives each entry its arrival order for pending(); it is only advanced by Entry construction
     * inside the synchronized beginLogin.
     */
    private static long arrivalSequence;
    /**
     * Locked servers refuse new logins, and approved, acknowledged entries wait in configuration
     * until unlocking.
     */
    private static final Set<MinecraftServer> LOCKED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Executor for remembered-list saves, created on the first save and drained and removed by
     * release.
     */
    private static final Map<MinecraftServer, WorldIoExecutor> SAVES = new IdentityHashMap<>();
    private static final Map<MinecraftServer, TrustSaveState> TRUST_SAVES = new IdentityHashMap<>();

    /**
     * An absent table counts as zero occupied entries.
     */
    public synchronized static LanAdmissionLoad lanLoad(MinecraftServer server) {
        var entries = ENTRIES.get(server);
        return new LanAdmissionLoad(entries == null ? 0 : entries.size(), EXTERNAL_ENTRY_LIMIT, LOCKED.contains(server));
    }

    private HostedAdmissions() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundConfiguration().register(HostingChallengePayload.TYPE, HostingChallengePayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(HostingResponsePayload.TYPE, HostingResponsePayload.CODEC);
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register((listener, server) -> {
            HostedServerContext context = HostedServerContexts.get(server);
            Connection connection = ((HostingCommonConnectionAccess) listener).veiled$connection();
            // Servers without a hosting context and memory connections skip the admission task, so
            // they configure normally.
            if (context == null || connection.isMemoryConnection()) return;
            listener.addTask(new ConfigurationTask() {
                public Type type() {
                    return TASK;
                }

                // The packet consumer goes unused; the challenge is sent through
                // ServerConfigurationNetworking from configure, which runs on the server thread
                // via execute.
                public void start(Consumer<Packet<?>> ignored) {
                    server.execute(() -> configure(server, connection, listener));
                }
            });
        });
        ServerConfigurationNetworking.registerGlobalReceiver(HostingResponsePayload.TYPE, (payload, context) -> {
            byte[] response = payload.data();
            context.server().execute(() -> acknowledge(context.server(), context.packetListener(), response));
        });
        // Disconnects in configuration and in play both go to disconnected, so an entry is dropped
        // whichever phase the client leaves in.
        ServerConfigurationConnectionEvents.DISCONNECT.register((listener, server) -> disconnected(server, ((HostingCommonConnectionAccess) listener).veiled$connection()));
        ServerPlayConnectionEvents.JOIN.register((listener, ignored, server) -> playing(server, ((HostingCommonConnectionAccess) listener).veiled$connection()));
        ServerPlayConnectionEvents.DISCONNECT.register((listener, server) -> disconnected(server, ((HostingCommonConnectionAccess) listener).veiled$connection()));
    }

    /**
     * Returns false to refuse the login. A connection already in the table, a full table or a
     * locked server is refused. The peer binding for the remote address is consumed here, so it
     * serves one login; INTERNET_ONLY needs one, and a revoked binding or one from a stale relay
     * epoch refuses. A relayed entry is challenged with its binding's session, a direct one with
     * the context's session.
     */
    public static synchronized boolean beginLogin(MinecraftServer server, Connection connection) {
        HostedServerContext context = HostedServerContexts.get(server);
        if (context == null || connection.isMemoryConnection()) return true;
        IdentityHashMap<Connection, Entry> entries = ENTRIES.computeIfAbsent(server, ignored -> new IdentityHashMap<>());
        if (entries.containsKey(connection) || entries.size() >= EXTERNAL_ENTRY_LIMIT || LOCKED.contains(server)) return false;
        PeerBindingRegistry.Binding binding = PeerBindingRegistry.consume(server, connection.getRemoteAddress());
        if (context.sharingMode() == SharingMode.INTERNET_ONLY && binding == null) return false;
        if (binding != null && (binding.revoked().get() || !RelayBindings.current(server, context, binding.epoch())))
            return false;
        entries.put(connection, new Entry(binding, binding == null ? context.session() : binding.session()));
        return true;
    }

    public static synchronized void verified(MinecraftServer server, Connection connection, GameProfile profile) {
        HostedServerContext context = HostedServerContexts.get(server);
        Entry entry = entry(server, connection);
        // The owner's own account and a connection that has already dropped are never recorded, so
        // isVerified stays false for them.
        if (context != null && entry != null && !context.owner().equals(profile.id()) && connection.isConnected())
            entry.verified = profile;
    }

    public static synchronized boolean isVerified(MinecraftServer server, Connection connection, GameProfile profile) {
        var entry = entry(server, connection);
        // A null verified profile or a different profile on the same connection both give false.
        return entry != null && profile.equals(entry.verified);
    }

    /**
     * Records an offline profile only when offline accounts are allowed and its UUID is the
     * offline UUID derived from its name. A name equal, ignoring case, to the host's singleplayer
     * name is left unverified.
     */
    public static synchronized void identifyOffline(MinecraftServer server, Connection connection, GameProfile profile) {
        HostedServerContext context = HostedServerContexts.get(server);
        if (context == null || !context.launch().allowOfflineAccounts() || !profile.equals(UUIDUtil.createOfflineProfile(profile.name())))
            return;
        var owner = server.getSingleplayerProfile();
        if (owner == null || !owner.name().equalsIgnoreCase(profile.name())) verified(server, connection, profile);
    }

    private static synchronized void configure(MinecraftServer server, Connection connection, ServerConfigurationPacketListenerImpl listener) {
        Entry entry = entry(server, connection);
        HostedServerContext context = HostedServerContexts.get(server);
        // Any missing step disconnects: no entry, a stale session or relay binding, no verified
        // profile, a closed connection, or a client that cannot receive the challenge payload.
        if (context == null || entry == null || !current(server, entry) || entry.verified == null || !connection.isConnected() || !ServerConfigurationNetworking.canSend(listener, HostingChallengePayload.TYPE)) {
            listener.disconnect(Component.translatable("hosting.veiled.admission_failed"));
            return;
        }
        // Storing the listener marks the entry as challenged; acknowledge only accepts responses
        // from this listener, and pending only lists entries that have one.
        entry.listener = listener;
        var approved = APPROVED.computeIfAbsent(server, ignored -> new HashSet<>(context.approvedPlayers()));
        // CODE_ONLY approves everyone who got this far. Otherwise an account is pre-approved when
        // remembered or already admitted this run; under APPROVED_PLAYERS anyone else is turned
        // away, and under any other policy they stay unapproved and wait in pending for the owner.
        entry.approved = context.admissionPolicy() == AdmissionPolicy.CODE_ONLY || approved.contains(entry.verified.id()) || ADMITTED.getOrDefault(server, Set.of()).contains(entry.verified.id());
        if (context.admissionPolicy() == AdmissionPolicy.APPROVED_PLAYERS && !entry.approved) {
            listener.disconnect(Component.translatable("hosting.veiled.not_approved"));
            return;
        }
        try {
            // Field order is session key, entry id, compatibility; acknowledge reads the same
            // three fields in this order and then requires the stream to end.
            byte[] challenge = HostingProtocol.encode(out -> {
                HostingProtocol.session(out, entry.challengeKey);
                HostingProtocol.uuid(out, entry.id);
                HostingProtocol.compatibility(out, HostingProtocol.compatibility(SharedConstants.getCurrentVersion().name()));
            });
            ServerConfigurationNetworking.send(listener, new HostingChallengePayload(challenge));
        } catch (IOException failure) {
            listener.disconnect(Component.translatable("hosting.veiled.admission_failed"));
        }
    }

    private static synchronized void acknowledge(MinecraftServer server, ServerConfigurationPacketListenerImpl listener, byte[] response) {
        Connection connection = ((HostingCommonConnectionAccess) listener).veiled$connection();
        Entry entry = entry(server, connection);
        HostedServerContext context = HostedServerContexts.get(server);
        // Responses for unknown entries, from a listener other than the one challenged, or after
        // completion are ignored without disconnecting.
        if (entry == null || context == null || entry.listener != listener || entry.completed) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(response))) {
            // The route depends on the binding: DIRECT_LAN without one, RELAY with one. Any
            // mismatch or parse failure, including a malformed UUID raising
            // IllegalArgumentException, disconnects as incompatible.
            if (!current(server, entry) || !HostingProtocol.session(in).equals(entry.challengeKey) || !HostingProtocol.uuid(in).equals(entry.id) || !HostingProtocol.compatibility(SharedConstants.getCurrentVersion().name()).accepts(HostingProtocol.compatibility(in), entry.binding == null ? JoinRoute.DIRECT_LAN : JoinRoute.RELAY))
                throw new IOException("Incompatible session");
            HostingProtocol.end(in);
            entry.acknowledged = true;
            // While locked, the acknowledged entry waits; unlocking through locked(server, false)
            // completes it later.
            if (!LOCKED.contains(server)) complete(server, entry, connection);
        } catch (IOException | IllegalArgumentException invalid) {
            listener.disconnect(Component.translatable("hosting.veiled.incompatible"));
        }
    }

    public synchronized static List<Pending> pending(MinecraftServer server) {
        var entries = ENTRIES.get(server);
        // Lists challenged, acknowledged, verified entries still unapproved, oldest arrival first:
        // entries with sequences 4 and 2 come out as 2, then 4.
        return entries == null ? List.of() : entries.values().stream().filter(entry -> entry.listener != null && entry.acknowledged && !entry.approved && entry.verified != null).sorted(Comparator.comparingLong(entry -> entry.sequence)).map(entry -> new Pending(entry.id, entry.verified.id(), entry.verified.name())).toList();
    }

    /**
     * Runs on the server thread under the class lock. Only an owner connected over a memory
     * connection may decide, otherwise the result is FORBIDDEN. The admission id must match a
     * live, acknowledged, verified entry that is neither approved nor completed; with no match the
     * result is EXPIRED.
     */
    public static CompletableFuture<DecisionResult> decide(MinecraftServer server, UUID admission, Decision decision) {
        CompletableFuture<DecisionResult> result = new CompletableFuture<>();
        server.execute(() -> {
            synchronized (HostedAdmissions.class) {
                HostedServerContext context = HostedServerContexts.get(server);
                if (context == null) {
                    result.complete(DecisionResult.EXPIRED);
                    return;
                }
                ServerPlayer singleplayer = server.getPlayerList().getPlayer(context.owner());
                if (singleplayer == null || !((HostingCommonConnectionAccess) singleplayer.connection).veiled$connection().isMemoryConnection()) {
                    result.complete(DecisionResult.FORBIDDEN);
                    return;
                }
                IdentityHashMap<Connection, Entry> entries = ENTRIES.get(server);
                if (entries == null) {
                    result.complete(DecisionResult.EXPIRED);
                    return;
                }
                for (var item : entries.entrySet()) {
                    Entry entry = item.getValue();
                    if (!entry.id.equals(admission) || entry.listener == null || entry.verified == null || !entry.acknowledged || entry.approved || entry.completed || !item.getKey().isConnected())
                        continue;
                    // The same 90-second window tick enforces: an entry started at t and decided
                    // at t + 91 s reports EXPIRED.
                    if (System.nanoTime() - entry.started >= Duration.ofSeconds(90).toNanos()) {
                        result.complete(DecisionResult.EXPIRED);
                    } else if (decision == Decision.REJECT) {
                        entry.listener.disconnect(Component.translatable("hosting.veiled.rejected"));
                        // The later disconnect event removes the entry: reporting CLOSED here would
                        // close a relay pipe before it passed the message on.
                        result.complete(DecisionResult.REJECTED);
                    } else if (LOCKED.contains(server)) {
                        // While locked, nothing changes and the entry stays pending for a later
                        // decision.
                        result.complete(DecisionResult.LOCKED);
                    } else {
                        Set<UUID> approved = APPROVED.computeIfAbsent(server, ignored -> new HashSet<>(context.approvedPlayers()));
                        // The 1024 cap only blocks adding a new account; remembering one already
                        // listed still succeeds at the cap.
                        if (decision == Decision.APPROVE_AND_REMEMBER && !approved.contains(entry.verified.id()) && approved.size() >= 1024) {
                            result.complete(DecisionResult.TRUST_LIMIT);
                        } else {
                            entry.approved = true;
                            // Both approval modes record the account for this run, so it is not
                            // asked about again if it rejoins.
                            ADMITTED.computeIfAbsent(server, ignored -> new HashSet<>()).add(entry.verified.id());
                            complete(server, entry, item.getKey());
                            if (decision == Decision.APPROVE_FOR_ROOM) result.complete(DecisionResult.APPROVED_FOR_ROOM);
                            else {
                                approved.add(entry.verified.id());
                                // Saves a snapshot so later changes to APPROVED do not alter what
                                // this save writes; the result completes only when the save
                                // finishes.
                                persistRemembered(server, context, Set.copyOf(approved), result);
                            }
                        }
                    }
                    return;
                }
                result.complete(DecisionResult.EXPIRED);
            }
        });
        return result;
    }

    /**
     * Saves the current list again, the working copy or, if none exists yet, the context's list,
     * under the same owner check as decide. A null context leaves owner null, so it returns
     * FORBIDDEN before the context is read.
     */
    public static CompletableFuture<DecisionResult> retryRemembering(MinecraftServer server) {
        CompletableFuture<DecisionResult> result = new CompletableFuture<>();
        server.execute(() -> {
            synchronized (HostedAdmissions.class) {
                HostedServerContext context = HostedServerContexts.get(server);
                var owner = context == null ? null : server.getPlayerList().getPlayer(context.owner());
                if (owner == null || !((HostingCommonConnectionAccess) owner.connection).veiled$connection().isMemoryConnection()) {
                    result.complete(DecisionResult.FORBIDDEN);
                    return;
                }
                persistRemembered(server, context, Set.copyOf(APPROVED.getOrDefault(server, context.approvedPlayers())), result);
            }
        });
        return result;
    }

    /**
     * Called with the class lock held. Each call queues a save, becomes the latest, and clears the
     * failure flag until that save reports.
     */
    private static void persistRemembered(MinecraftServer server, HostedServerContext context, Set<UUID> approved, CompletableFuture<DecisionResult> result) {
        var state = TRUST_SAVES.computeIfAbsent(server, ignored -> new TrustSaveState());
        CompletableFuture<Void> save = SAVES.computeIfAbsent(server, ignored -> new WorldIoExecutor("Veiled-Approved-Players", 32)).run(() -> ApprovedPlayersStore.save(context.storage().profileRoot(), approved));
        state.latest = save;
        state.failed = false;
        // The callback runs on whichever thread finishes the save, so it takes the class lock
        // again before touching state. If save A fails after save B was queued, latest is B and
        // the flag stays as B leaves it.
        save.whenComplete((ignored, failure) -> {
            if (failure != null) Veiled.LOGGER.error("Could not persist approved private-session accounts", failure);
            synchronized (HostedAdmissions.class) {
                // Only the most recent save decides the failure flag.
                if (state.latest == save) state.failed = failure != null;
            }
            result.complete(failure == null ? DecisionResult.REMEMBERED : DecisionResult.REMEMBER_FAILED);
        });
    }

    /**
     * True only while the most recent save has failed; the next queued save clears it.
     */
    public synchronized static boolean rememberingFailed(MinecraftServer server) {
        var state = TRUST_SAVES.get(server);
        return state != null && state.failed;
    }

    /**
     * Called with the class lock held. All of current, approved, acknowledged and connected must
     * hold, and the completed flag keeps completeTask from running twice for one entry.
     */
    private static void complete(MinecraftServer server, Entry entry, Connection connection) {
        if (!current(server, entry) || entry.completed || !entry.approved || !entry.acknowledged || !connection.isConnected())
            return;
        entry.completed = true;
        entry.listener.completeTask(TASK);
    }

    /**
     * Only relayed, completed, still-current entries report PLAYING to their binding.
     */
    private static synchronized void playing(MinecraftServer server, Connection connection) {
        Entry entry = entry(server, connection);
        if (entry != null && current(server, entry) && entry.completed && entry.binding != null)
            entry.binding.changed().accept(PeerStage.PLAYING);
    }

    /**
     * A direct entry stays current while its challenge key equals the context's present session,
     * so a new session invalidates it; a relayed entry stays current while its binding is
     * unrevoked and its epoch is still current.
     */
    private static boolean current(MinecraftServer server, Entry entry) {
        HostedServerContext context = HostedServerContexts.get(server);
        return context != null && (entry.binding == null ? entry.challengeKey.equals(context.session()) : !entry.binding.revoked().get() && RelayBindings.current(server, context, entry.binding.epoch()));
    }

    /**
     * Entries are removed under the lock, and the connections are disconnected and their bindings
     * told CLOSED after the lock is released. Since the entries are gone, the later disconnect
     * events find nothing and do not report CLOSED again.
     */
    public static void revokeRelay(MinecraftServer server, RelayEpoch epoch) {
        List<Map.Entry<Connection, Entry>> revoked = new ArrayList<>();
        synchronized (HostedAdmissions.class) {
            var entries = ENTRIES.get(server);
            if (entries == null) return;
            entries.entrySet().removeIf(candidate -> {
                if (candidate.getValue().binding == null || !candidate.getValue().binding.epoch().equals(epoch))
                    return false;
                revoked.add(Map.entry(candidate.getKey(), candidate.getValue()));
                return true;
            });
        }
        for (var entry : revoked) {
            entry.getKey().disconnect(Component.translatable("hosting.veiled.admission_failed"));
            entry.getValue().binding.changed().accept(PeerStage.CLOSED);
        }
    }

    /**
     * Repeat calls for the same connection do nothing, because the entry is already removed.
     */
    public synchronized static void disconnected(MinecraftServer server, Connection connection) {
        var entries = ENTRIES.get(server);
        Entry removed = entries == null ? null : entries.remove(connection);
        if (removed != null && removed.binding != null) removed.binding.changed().accept(PeerStage.CLOSED);
    }

    public synchronized static void tick(MinecraftServer server) {
        var entries = ENTRIES.get(server);
        if (entries == null) return;
        // Iterates a copy because disconnected removes from the map. Closed connections are
        // dropped, and unfinished entries older than 90 seconds are timed out; completed entries
        // stay until their connection disconnects.
        for (var item : List.copyOf(entries.entrySet()))
            if (!item.getKey().isConnected() || !item.getValue().completed && System.nanoTime() - item.getValue().started >= Duration.ofSeconds(90).toNanos()) {
                item.getKey().disconnect(Component.translatable("hosting.veiled.admission_timeout"));
                disconnected(server, item.getKey());
            }
    }

    /**
     * Unlocking queues completion of every waiting entry on the server thread; the recheck skips
     * it if the server was locked again before it ran.
     */
    public static synchronized void locked(MinecraftServer server, boolean locked) {
        if (locked) LOCKED.add(server);
        else {
            LOCKED.remove(server);
            server.execute(() -> {
                synchronized (HostedAdmissions.class) {
                    if (LOCKED.contains(server)) return;
                    var entries = ENTRIES.get(server);
                    if (entries != null)
                        entries.forEach((connection, entry) -> complete(server, entry, connection));
                }
            });
        }
    }

    public synchronized static boolean locked(MinecraftServer server) {
        return LOCKED.contains(server);
    }

    /**
     * Leaves the server locked so later logins are refused, drops all entries and approval state,
     * and closes the save executor, which stays in SAVES until release drains it.
     */
    public synchronized static void stop(MinecraftServer server) {
        LOCKED.add(server);
        IdentityHashMap<Connection, Entry> entries = ENTRIES.remove(server);
        if (entries != null) for (var item : entries.entrySet()) {
            item.getKey().disconnect(Component.translatable("hosting.veiled.stopped"));
            if (item.getValue().binding != null) item.getValue().binding.changed().accept(PeerStage.CLOSED);
        }
        APPROVED.remove(server);
        ADMITTED.remove(server);
        TRUST_SAVES.remove(server);
        var saves = SAVES.get(server);
        if (saves != null) saves.close();
        PeerBindingRegistry.clear(server);
    }

    /**
     * Clears the lock stop left behind and waits for queued saves outside the lock, since their
     * callbacks take the class lock; save failures are ignored here.
     */
    public static void release(MinecraftServer server) {
        WorldIoExecutor saves;
        synchronized (HostedAdmissions.class) {
            stop(server);
            LOCKED.remove(server);
            saves = SAVES.remove(server);
        }
        RelayBindings.release(server);
        if (saves != null) saves.drain().handle((ignored, failure) -> null).join();
    }

    private static Entry entry(MinecraftServer server, Connection connection) {
        var entries = ENTRIES.get(server);
        return entries == null ? null : entries.get(connection);
    }

    public enum Decision {REJECT, APPROVE_FOR_ROOM, APPROVE_AND_REMEMBER}

    public enum DecisionResult {
        REJECTED, APPROVED_FOR_ROOM, REMEMBERED, REMEMBER_FAILED, LOCKED, EXPIRED, FORBIDDEN, TRUST_LIMIT
    }

    /**
     * id is the admission id that decide takes; accountId is the verified profile's id.
     */
    public record Pending(UUID id, UUID accountId, String name) {
    }

    public record LanAdmissionLoad(int occupiedExternalEntries, int externalEntryLimit, boolean locked) {
    }

    /**
     * Save state per server: the most recently queued save and whether it failed.
     */
    private static final class TrustSaveState {
        CompletableFuture<Void> latest;
        boolean failed;
    }

    /**
     * Admission state for one external connection, created in beginLogin and changed only under
     * the class lock.
     */
    private static final class Entry {
        /**
         * Random admission id, sent in the challenge and used by decide to pick the entry.
         */
        final UUID id = UUID.randomUUID();
        /**
         * nanoTime is only meaningful as a difference, used here for the 90-second limits.
         */
        final long started = System.nanoTime();
        final long sequence = arrivalSequence++;
        final PeerBindingRegistry.Binding binding;
        final SessionKey challengeKey;
        GameProfile verified;
        ServerConfigurationPacketListenerImpl listener;
        boolean acknowledged;
        boolean approved;
        boolean completed;

        Entry(PeerBindingRegistry.Binding binding, SessionKey challengeKey) {
            this.binding = binding;
            this.challengeKey = challengeKey;
        }
    }
}
