/*
 * Runs lobby release administration on the server: creating and forking lobby editors, sealing a
 * committed lobby map into a release, choosing the release for the next restart, and inspecting,
 * retiring or quarantining inventory entries. Storage work goes through mapStorage reservations,
 * either directly when sealing or through submitInventory. Steps that continue on the server
 * executor check again that the server is still waiting and that the captured host snapshot is
 * still current. Selection state belongs to a LobbySelectionCoordinator built from the primary
 * lobby bootstrap startup result. Retirement, quarantine and rebuild work runs inside
 * releases.writeLocked, and retirement and quarantine first require a settled selection.
 */
package net.dornerex.veiled.server.lobby;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.lifecycle.ResourceCleanup;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.infrastructure.world.api.LobbyWorlds;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapSaveTransactionStore;
import net.dornerex.veiled.map.persistence.MapStorageCoordinator;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.mixin.persistence.MinecraftServerWorldAccess;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminView;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyBootstrap;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyOwnership;
import net.dornerex.veiled.server.lobby.content.LobbyHostSnapshot;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionChange;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionCoordinator;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionDocument;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionStore;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class LobbyReleaseAdministration {
    /**
     * Guard that the administrative methods call at their start, before they touch editors,
     * storage or selection.
     */
    private final Runnable requireWaiting;
    private final Consumer<ServerPlayer> requireNoMapPreview;
    private final Consumer<String> requireUnusedMapId;
    private final MapEditorWorldController editorWorlds;
    private final MapRepository maps;
    private final MapAdministrationService mapAdmin;
    private final MapStorageCoordinator mapStorage;
    private final MapSaveTransactionStore transactions;
    private final LobbyReleaseStore releases;
    private final LobbyWorlds worldHost;
    private final LobbySelectionStore selectionStore;
    private final LobbySelectionCoordinator selection;
    private final MinecraftServer server;
    /**
     * Captured once at construction from the bootstrap startup. It makes
     * requiresOfflineDecommission return true and turns the next-restart availability into
     * OFFLINE_DECOMMISSION_REQUIRED.
     */
    private final boolean enrolled;

    public LobbyReleaseAdministration(
        Runnable requireWaiting, Consumer<ServerPlayer> requireNoMapPreview,
        Consumer<String> requireUnusedMapId, MapEditorWorldController editorWorlds,
        MapRepository maps, MapAdministrationService mapAdmin, MapStorageCoordinator mapStorage,
        MapSaveTransactionStore transactions, LobbyReleaseStore releases, LobbyWorlds worldHost,
        Path worldConfigPath, MinecraftServer server, Runnable selectionChanged
    ) {
        this.requireWaiting = requireWaiting;
        this.requireNoMapPreview = requireNoMapPreview;
        this.requireUnusedMapId = requireUnusedMapId;
        this.editorWorlds = editorWorlds;
        this.maps = maps;
        this.mapAdmin = mapAdmin;
        this.mapStorage = mapStorage;
        this.transactions = transactions;
        this.releases = releases;
        this.worldHost = worldHost;
        this.server = server;
        // Shared with the coordinator. retire and quarantineManifest also read its config
        // directly, so they can refuse the release that is selected or pinned for restart.
        this.selectionStore = new LobbySelectionStore(worldConfigPath);
        // Startup runs before the coordinator is built because its config, applicability and
        // enrolled flag are constructor inputs. The server field is assigned above this point
        // because primary() reads it.
        var startup = PrimaryLobbyBootstrap.startup(server);
        this.enrolled = startup.enrolled();
        this.selection = new LobbySelectionCoordinator(
            server,
            selectionStore,
            releases,
            mapStorage,
            requireWaiting,
            startup.config(),
            startup.applicable(),
            primary(),
            enrolled,
            selectionChanged
        );
    }

    /**
     * The guards run in this order (waiting, no open map preview for this editor, unused map id),
     * and the editor world is created only if none of them throws.
     */
    public void createLobbyEditor(
        ServerPlayer editor,
        String mapId,
        double radius
    ) {
        requireWaiting.run();
        requireNoMapPreview.accept(editor);
        requireUnusedMapId.accept(mapId);
        editorWorlds.createLobby(editor, mapId, radius);
    }

    /**
     * Only the target id is checked for being unused. The source id goes to the editor controller
     * unchecked here.
     */
    public void forkLobbyEditor(
        ServerPlayer editor,
        String sourceId,
        String targetId
    ) {
        requireWaiting.run();
        requireNoMapPreview.accept(editor);
        requireUnusedMapId.accept(targetId);
        editorWorlds.forkLobby(editor, sourceId, targetId);
    }

    /**
     * Sealing requires the committed definition to match the caller's revision exactly, to be a
     * lobby map, and to have no open admin session or pending save transaction. The host snapshot
     * is captured on the calling thread. The map's storage reservation and the template's artifact
     * pin are then held across two storage steps, prepare and publish, and both are released when
     * the future completes in either way.
     */
    public CompletableFuture<DurableWriteResult<LobbyReleaseCodec.Document>> sealLobbyRelease(
        String mapId,
        long revision,
        String releaseId
    ) {
        requireWaiting.run();
        var definition = maps.require(mapId);
        if (
            definition.revision() != revision ||
            definition.kind() != MapKind.LOBBY ||
            mapAdmin.hasActiveSessionFor(mapId) ||
            transactions.hasTransactionForMap(mapId)
        ) {
            throw new IllegalStateException(
                "Seal requires the exact committed lobby publication and a closed workspace"
            );
        }
        var host = LobbyHostSnapshot.capture(server);
        // The random operation id is created before any storage work and is passed only to the
        // publish step.
        var operation = UUID.randomUUID();
        var reservation = mapStorage.reserve(mapId, definition.worldTemplateId());
        AutoCloseable pin;
        try {
            pin = worldHost.artifactPins()
                .pin(
                    definition.worldTemplateId(),
                    definition.artifactRevision()
                );
        } catch (RuntimeException | Error pinFailure) {
            ResourceCleanup.closeAfterFailure(reservation, pinFailure);
            throw pinFailure;
        }
        try {
            return mapStorage.submit(
                reservation,
                () -> releases.seals()
                    .prepare(
                        releaseId,
                        definition,
                        host.contract(),
                        host.content()
                    )
            ).thenComposeAsync(document -> {
                requireWaiting.run();
                host.requireCurrent(server);
                return mapStorage.submit(
                    reservation,
                    () -> releases.seals().publish(operation, document)
                );
            }, server).whenComplete((release, failure) -> {
                try {
                    pin.close();
                } catch (Exception warning) {
                    Veiled.LOGGER.warn(
                        "Could not release the lobby seal pin for {}",
                        releaseId,
                        warning
                    );
                } finally {
                    reservation.close();
                }
            }).copy();
        } catch (RuntimeException | Error failure) {
            ResourceCleanup.closeAfterFailure(pin, failure);
            ResourceCleanup.closeAfterFailure(reservation, failure);
            throw failure;
        }
    }

    /**
     * Unlike sealing, reconciliation does not check the waiting state. It runs under a storage
     * reservation that has no map id.
     */
    public CompletableFuture<DurableWriteResult<LobbyReleaseCodec.Document>> reconcileSeal(
        String releaseId,
        UUID operation
    ) {
        return submitInventory(() -> releases.seals()
            .reconcile(releaseId, operation));
    }

    public CompletableFuture<DurableWriteResult<AtomicDocumentStore.Snapshot<LobbySelectionDocument>>> selectLobbyRelease(
        String releaseId
    ) {
        return changeSelection(new LobbySelectionChange.Select(releaseId));
    }

    /**
     * Selection changes are refused on hosted servers. All other rules are left to the
     * coordinator.
     */
    public CompletableFuture<DurableWriteResult<AtomicDocumentStore.Snapshot<LobbySelectionDocument>>> changeSelection(
        LobbySelectionChange change
    ) {
        requireStandalone();
        return selection.change(change);
    }

    public CompletableFuture<Void> observeSelection() {
        return selection.observe();
    }

    public boolean hasObservedSelection() {
        return selection.observed();
    }

    public long selectionRevision() {
        return selection.revision();
    }

    public boolean requiresOfflineDecommission() {
        return enrolled;
    }

    /**
     * Having any hosted server context registered for this server counts as not standalone.
     */
    private void requireStandalone() {
        if (HostedServerContexts.get(server) != null) {
            throw new IllegalStateException(
                "Public lobby deployment selection requires a standalone server or world"
            );
        }
    }

    public CompletableFuture<DurableWriteResult<AtomicDocumentStore.Snapshot<LobbySelectionDocument>>> reconcileSelection(
        UUID operation
    ) {
        requireStandalone();
        return selection.reconcile(operation);
    }

    public LobbySelectionCoordinator.Status selectionStatus() {
        return selection.status();
    }

    /**
     * Availability follows a fixed priority where the first match wins: an unresolved operation,
     * then an unread selection, then busy, then enrolled. For example, a busy coordinator that
     * also has an unresolved operation reports RECONCILIATION_REQUIRED, not BUSY.
     */
    public LobbyAdminView.NextRestart nextRestart() {
        var status = selection.status();
        var confirmed = status.confirmed();
        var availability = LobbyAdminView.SelectionAvailability
            .AVAILABLE;
        if (status.unresolvedOperation().isPresent()) {
            availability = LobbyAdminView.SelectionAvailability
                .RECONCILIATION_REQUIRED;
        } else if (!selection.observed()) {
            availability = LobbyAdminView.SelectionAvailability.UNREAD;
        } else if (status.busy()) {
            availability = LobbyAdminView.SelectionAvailability.BUSY;
        } else if (enrolled) {
            availability = LobbyAdminView.SelectionAvailability
                .OFFLINE_DECOMMISSION_REQUIRED;
        }
        return new LobbyAdminView.NextRestart(
            confirmed.enabled(),
            confirmed.release(),
            confirmed.stabilityMillis(),
            availability,
            status.unresolvedOperation(),
            selection.revision()
        );
    }

    public LobbyReleaseInventory.Snapshot inventory() {
        return releases.inventory().snapshot();
    }

    public Optional<UUID> unresolvedRetirement() {
        return releases.inventory().unresolvedOperation();
    }

    /**
     * The rebuild holds the release write lock inside a storage reservation and uses a fresh
     * cancellation token.
     */
    public CompletableFuture<LobbyReleaseInventory.Snapshot> rebuildInventory() {
        return submitInventory(() -> releases.writeLocked(
            () -> releases.inventory()
                .rebuild(new IoCancellation())
        ));
    }

    public boolean storageBusy() {
        return mapStorage.busy();
    }

    /**
     * Returns an empty set when no bootstrap is registered for the server. This package-private
     * method serves the browser projector.
     */
    Set<LobbyReleaseIdentity> retainedDeployments() {
        var bootstrap = PrimaryLobbyBootstrap.find(server);
        return bootstrap == null
            ? Set.of()
            : bootstrap.retainedReleases();
    }

    boolean retentionComplete() {
        return worldHost.artifactPins().retentionComplete();
    }

    boolean activelyPinned(LobbyReleaseIdentity identity) {
        return worldHost.artifactPins()
            .activelyPinned(
                identity.templateId(),
                identity.artifactRevision()
            );
    }

    public record HostInspection(
        PrimaryLobbyHostContract host,
        boolean compatible
    ) {
    }

    /**
     * The host snapshot is captured before the storage task starts. The stored manifest hash must
     * equal the caller's digest, so the result describes the release that was reviewed.
     * Incompatibility is a normal result with compatible set to false. Read, digest or
     * verification failures fail the future instead. Back on the server thread, the host snapshot
     * must still be current.
     */
    public CompletableFuture<HostInspection> inspectRelease(
        String releaseId,
        String digest
    ) {
        var host = LobbyHostSnapshot.capture(server);
        return submitInventory(() -> {
            var document = releases.readDocument(releaseId);
            if (!document.identity()
                .releaseManifestSha256()
                .equals(digest)) {
                throw new IOException(
                    "Release changed before inspection: " + releaseId
                );
            }
            releases.verify(document.release());
            try {
                PrimaryLobbyCompatibility.require(
                    host.contract(),
                    host.content(),
                    document.release(),
                    releases.runtimeStem(document.release())
                );
                return new HostInspection(host.contract(), true);
            } catch (PrimaryLobbyCompatibility.Rejected rejected) {
                Veiled.LOGGER.info(
                    "Lobby release {} is incompatible with the current host: {}",
                    releaseId,
                    rejected.problems()
                );
                return new HostInspection(host.contract(), false);
            }
        }).thenApplyAsync(inspection -> {
            host.requireCurrent(server);
            return inspection;
        }, server);
    }

    /**
     * This overload only reads and verifies the document. It captures no host snapshot and
     * performs no compatibility check.
     */
    public CompletableFuture<LobbyReleaseCodec.Document> inspectRelease(
        String releaseId
    ) {
        return submitInventory(() -> {
            var document = releases.readDocument(releaseId);
            releases.verify(document.release());
            return document;
        });
    }

    /**
     * The selection must be settled on the calling thread, and the bootstrap and primary path are
     * also read there, before the task runs. Roots are the bootstrap's retained releases plus any
     * pinned restart identity, and a release selected for the next restart is refused. The final
     * argument comes from the bootstrap pins when a bootstrap exists, and otherwise is true only
     * when the primary world is not enrolled.
     */
    public CompletableFuture<DurableWriteResult<LobbyReleaseInventory.RetiredRelease>> retire(
        String releaseId,
        String digest,
        long generation
    ) {
        requireSettledSelection();
        var request = new LobbyReleaseInventory.RetireRequest(
            UUID.randomUUID(),
            releaseId,
            digest,
            generation
        );
        var bootstrap = PrimaryLobbyBootstrap.find(server);
        var primary = primary();
        return submitInventory(() -> {
            var roots = new HashSet<LobbyReleaseIdentity>();
            if (bootstrap != null) {
                roots.addAll(bootstrap.retainedReleases());
            }
            return releases.writeLocked(() -> {
                // The selection config is read while the write lock is held, just before the
                // retire call, rather than when the request is built.
                var config = selectionStore.readConfig();
                if (releaseId.equals(config.release())) {
                    throw new IOException(
                        "Release is selected for the next restart"
                    );
                }
                config.pinnedIdentity().ifPresent(roots::add);
                return releases.inventory()
                    .retire(
                        request,
                        roots,
                        bootstrap == null
                            ? !PrimaryLobbyOwnership.isEnrolled(
                                primary
                            )
                            : bootstrap.pins()
                                .retentionComplete()
                    );
            });
        });
    }

    /**
     * No waiting or selection guard applies here. The inventory reconcile receives null as its
     * second argument.
     */
    public CompletableFuture<DurableWriteResult<LobbyReleaseInventory.RetiredRelease>> reconcileRetirement(
        UUID operation
    ) {
        return submitInventory(() -> releases.writeLocked(() ->
            releases.inventory().reconcile(operation, null)
        ));
    }

    /**
     * Evidence is gathered under the write lock against the current snapshot, with a fresh
     * cancellation token.
     */
    public CompletableFuture<LobbyManifestRecovery.Evidence> inspectRawManifest(
        UUID incident
    ) {
        return submitInventory(() ->
            releases.writeLocked(() -> {
                var inventory = releases.inventory();
                return inventory.manifestRecovery()
                    .inspect(
                        inventory.snapshot(),
                        incident,
                        new IoCancellation()
                    );
            })
        );
    }

    /**
     * The quarantine is refused while a retirement is unresolved or deployment references are
     * unverified. It is also refused when the caller's digest and generation no longer match
     * freshly gathered evidence, or when the manifest belongs to a selected, pinned or retained
     * release. After a successful quarantine, the inventory is rebuilt with the same cancellation
     * token.
     */
    public CompletableFuture<DurableWriteResult<LobbyManifestRecovery.Quarantined>> quarantineManifest(
        UUID incident,
        String digest,
        long generation
    ) {
        requireSettledSelection();
        var bootstrap = PrimaryLobbyBootstrap.find(server);
        var primary = primary();
        return submitInventory(() -> releases.writeLocked(() -> {
            var inventory = releases.inventory();
            inventory.readPending();
            if (inventory.unresolvedOperation().isPresent()) {
                throw new IOException(
                    "Reconcile the pending release retirement first"
                );
            }
            // Without a bootstrap, an enrolled primary world blocks the quarantine. With a
            // bootstrap, incomplete deployment retention blocks it.
            if (
                bootstrap == null
                    ? PrimaryLobbyOwnership.isEnrolled(primary)
                    : !bootstrap.deploymentRetentionComplete()
            ) {
                throw new IOException(
                    "Deployment references must be verified before quarantining a manifest"
                );
            }
            var config = selectionStore.readConfig();
            var cancellation = new IoCancellation();
            var recovery = inventory.manifestRecovery();
            var evidence = recovery.inspect(
                inventory.snapshot(),
                incident,
                cancellation
            );
            if (
                !evidence.sha256().equals(digest) ||
                evidence.inventoryGeneration() != generation
            ) {
                throw new IOException(
                    "Manifest quarantine review is stale"
                );
            }
            var name = evidence.basename();
            // The release id is the basename minus its last five characters. For example,
            // "alpha.json" gives "alpha".
            var id = name.substring(
                0,
                name.length() - ".json".length()
            );
            if (
                id.equals(config.release()) ||
                config.pinnedIdentity()
                    .filter(identity -> id.equals(identity.releaseId()))
                    .isPresent() ||
                (bootstrap != null &&
                    bootstrap.retainedReleases()
                        .stream()
                        .anyMatch(held -> id.equals(held.releaseId())))
            ) {
                throw new IOException(
                    "Manifest is selected or retained by the primary lobby deployment"
                );
            }
            var result = recovery.quarantine(
                new LobbyManifestRecovery.QuarantineRequest(
                    UUID.randomUUID(),
                    evidence
                ),
                cancellation
            );
            inventory.rebuild(cancellation);
            return result;
        }));
    }

    /**
     * Unlike reconcileRetirement, this requires the waiting state. It also rebuilds the inventory
     * after reconciling.
     */
    public CompletableFuture<DurableWriteResult<LobbyManifestRecovery.Quarantined>> reconcileManifestQuarantine(
        UUID operation
    ) {
        requireWaiting.run();
        return submitInventory(() -> releases.writeLocked(() -> {
            var inventory = releases.inventory();
            var cancellation = new IoCancellation();
            var result = inventory.manifestRecovery()
                .reconcile(operation, null, cancellation);
            inventory.rebuild(cancellation);
            return result;
        }));
    }

    /**
     * A settled selection means the server is waiting, the coordinator is not busy, and no
     * selection operation is unresolved.
     */
    private void requireSettledSelection() {
        requireWaiting.run();
        var status = selection.status();
        if (status.busy() || status.unresolvedOperation().isPresent()) {
            throw new IllegalStateException(
                "Lobby restart selection is unsettled"
            );
        }
    }

    /**
     * The overworld dimension directory, as an absolute normalized path read through the server's
     * storage accessor. It identifies the primary world for enrollment checks.
     */
    private Path primary() {
        return ((MinecraftServerWorldAccess) server)
            .veiled$storageAccess()
            .getDimensionPath(Level.OVERWORLD)
            .toAbsolutePath()
            .normalize();
    }

    /**
     * The reservation is taken without a map id and closed when the task finishes. As with
     * sealing, callers get a copy. A synchronous submit failure closes the reservation and
     * rethrows.
     */
    private <T> CompletableFuture<T> submitInventory(Callable<T> operation) {
        var reservation = mapStorage.reserve();
        try {
            return mapStorage.submit(reservation, operation)
                .whenComplete((result, failure) -> reservation.close())
                .copy();
        } catch (RuntimeException | Error submissionFailure) {
            ResourceCleanup.closeAfterFailure(reservation, submissionFailure);
            throw submissionFailure;
        }
    }
}
