/*
 * Listens for map editor lifecycle events and pushes them to the editing administrator's client.
 * Open and change events project a full view. Within the same session, a change that moved the
 * cartography revision also sends an encoded cartography delta first. Each full view is stored in
 * a static player-keyed map under a fresh random report id. Later issue page requests are answered
 * from that stored view only when their report and session ids match. Closing clears the stored
 * status and reports and tells the client, and save progress is forwarded unchanged.
 */
package net.dornerex.veiled.network.receiver.mapeditor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.map.authoring.MapEditorListener;
import net.dornerex.veiled.map.authoring.MapEditorStatus;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.map.cartography.model.CartographyDelta;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.network.codec.cartography.CartographyDeltaCodec;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorDeltaPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorClosedPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorIssuePagePayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorIssuePageRequest;
import net.dornerex.veiled.network.payload.cartography.MapEditorSaveProgressPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorViewPayload;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MapEditorViewPublisher implements MapEditorListener {
    /**
     * The random id ties page requests to one specific published view. A request naming an older
     * view is ignored.
     */
    private record Report(UUID id, MapEditorView view) {
    }

    /**
     * Static, so every publisher instance shares it. Weak keys let entries go once a player object
     * is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Report> reports = new WeakHashMap<>();

    /**
     * Invalid requests are dropped without any reply. Offsets must be non-negative multiples of
     * 256 and no greater than the issue count. Example: with 600 issues, offsets 0, 256 and 512
     * are served, while 300 and 768 are ignored.
     */
    static void requestPage(ServerPlayer player, MapEditorIssuePageRequest request) {
        var report = reports.get(player);
        // Pages start at multiples of 256 issues
        if (report == null || !report.id().equals(request.reportId())
                || !report.view().sessionId().equals(request.sessionId()) || request.offset() < 0
                || request.offset() % 256 != 0
                || request.offset() > report.view().issues().size()) {
            return;
        }
        ServerPlayNetworking.send(player, new MapEditorIssuePagePayload(
                report.view().issuePage(report.id(), request.offset(), request.query(), request.severity(),
                        request.category(), request.translatedCodes()),
                request.query(), request.severity(), request.category(), request.translatedCodes()));
    }

    private final MinecraftServer server;
    private final EditorRuntimeRegistry runtimes;
    /**
     * Last status published per administrator. It is the baseline for cartography deltas and is
     * cleared on close.
     */
    private final Map<UUID, MapEditorStatus> previous = new HashMap<>();

    public MapEditorViewPublisher(MinecraftServer server, EditorRuntimeRegistry runtimes) {
        this.server = server;
        this.runtimes = runtimes;
    }

    @Override
    public void opened(UUID administrator, MapEditorStatus status) {
        publish(administrator, status);
    }

    @Override
    public void changed(UUID administrator, MapEditorStatus status) {
        publish(administrator, status);
    }

    @Override
    public void progress(UUID administrator, UUID sessionId, EditorSaveProgress progress) {
        // Progress for an administrator who is not online is dropped.
        var player = server.getPlayerList().getPlayer(administrator);
        if (player != null)
            ServerPlayNetworking.send(player, new MapEditorSaveProgressPayload(sessionId, progress));
    }

    @Override
    public void closed(UUID administrator, UUID sessionId) {
        previous.remove(administrator);
        // Reports are keyed by player object, so they are matched here by UUID.
        reports.keySet().removeIf(player -> player.getUUID().equals(administrator));
        var player = server.getPlayerList().getPlayer(administrator);
        if (player != null)
            ServerPlayNetworking.send(player, new MapEditorClosedPayload(sessionId));
    }

    private void publish(UUID administrator, MapEditorStatus status) {
        var player = server.getPlayerList().getPlayer(administrator);
        var runtime = runtimes.get(administrator);
        // Without both an online player and an editor runtime nothing is sent, and the previous
        // status is left unchanged.
        if (player == null || runtime == null)
            return;
        var level = runtime.level().dimension().identifier().toString();
        // If no published map has this id, the cartography counts as having unpublished changes.
        var published = ServerRuntime.get(server).maps().get(status.definition().id());
        var view = MapEditorViewProjector.project(status, level, published == null || !Objects.equals(
                published.cartography(), status.definition().cartography()));
        // put returns the prior status, which becomes the delta's starting point. Example:
        // revision 3 to 4 in the same session sends a 3→4 delta. If encode returns null, the delta
        // is skipped and only the full view goes out.
        var old = previous.put(administrator, status);
        // Within one session, only the cartography changes since the last view are sent
        if (old != null && old.sessionId().equals(status.sessionId())
                && old.cartographyRevision() != status.cartographyRevision()
                && old.definition().cartography() != null && status.definition().cartography() != null) {
            var delta = CartographyDelta.between(
                    old.definition().cartography(), status.definition().cartography());
            var bytes = CartographyDeltaCodec.encode(delta);
            if (bytes != null) {
                ServerPlayNetworking.send(player, new CartographyEditorDeltaPayload(status.sessionId(),
                        old.cartographyRevision(), status.cartographyRevision(), bytes));
            }
        }
        // A new id on every publish invalidates page requests aimed at earlier views. The first
        // page, at offset 0, travels inside the view payload.
        var reportId = UUID.randomUUID();
        reports.put(player, new Report(reportId, view));
        ServerPlayNetworking.send(player, new MapEditorViewPayload(view.issuePage(reportId, 0)));
    }
}
