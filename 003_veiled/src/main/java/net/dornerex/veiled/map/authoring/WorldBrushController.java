/*
 * Records a cartography brush stroke on the server as an administrator moves through the editor
 * world, with one trace per player. start checks the settings and opens a trace on a page of the
 * draft's cartography. tick samples the player's position, projects it onto the page and
 * rasterises the segment from the previous sample into a colored pixel stroke. control pauses,
 * continues, discards, finishes or closes the trace, and finishing hands the stroke's pixel spans
 * to a commit callback as a paint action. A trace remembers the draft revision it started on; it
 * stops recording and refuses to finish once the draft changes, and its status is pushed to the
 * client as WorldBrushStatePayload.
 */
package net.dornerex.veiled.map.authoring;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.map.authoring.capture.CartographyBlockColorSampler;
import net.dornerex.veiled.map.cartography.editing.CartographyEdits;
import net.dornerex.veiled.map.cartography.editing.CartographyPaintSource;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.WorldXZ;
import net.dornerex.veiled.map.cartography.raster.ColoredPixelStroke;
import net.dornerex.veiled.map.cartography.raster.PixelSpan;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.dornerex.veiled.network.payload.cartography.WorldBrushStatePayload;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/** Server-side recorder for the cartography world brush. */
final class WorldBrushController {
    private record BrushSample(double worldX, double feetY, double worldZ, MapPoint mapPoint) {}

    /**
     * Per-player recording state; first and last are the first and most recent accepted samples,
     * and samples counts accepted samples toward the limit.
     */
    private static final class Trace {
        final UUID session;

        final MapPage page;

        final MapEditorAction.StartWorldBrush settings;

        final ColoredPixelStroke stroke;

        final CartographyBlockColorSampler sampler = new CartographyBlockColorSampler();

        /**
         * Draft revision at start, compared later to detect edits made while recording.
         */
        final long revision;

        BrushSample first;

        BrushSample last;

        boolean recording = true;

        int samples;

        Trace(MapEditorSession session, MapPage page, MapEditorAction.StartWorldBrush settings) {
            this.session = session.sessionId();
            this.page = page;
            this.settings = settings;
            this.revision = session.document().draftRevision();
            // The stroke is sized in page pixels with the brush diameter from the settings.
            this.stroke = new ColoredPixelStroke(page.width(), page.height(), settings.diameter());
        }
    }

    private final Map<UUID, Trace> traces = new HashMap<>();

    void start(ServerPlayer player, MapEditorSession session, MapEditorAction.StartWorldBrush settings) {
        if (traces.containsKey(player.getUUID()))
            throw new IllegalArgumentException("Finish or discard the active world brush first");
        // Because && binds tighter than ||, the color must be fully opaque (alpha byte 0xFF) only
        // for MANUAL, while an inverted Y range is rejected for any source.
        if (settings.source() == CartographyPaintSource.MANUAL && settings.color() >>> 24 != 0xFF
                || settings.minY() > settings.maxY())
            throw new IllegalArgumentException("Invalid world brush settings");
        CartographyDefinition book = session.document().draft().cartography();
        if (book == null)
            throw CartographyValidator.invalid("pages");
        MapPage page = CartographyEdits.requirePage(book, settings.pageId());
        Trace trace = new Trace(session, page, settings);
        traces.put(player.getUUID(), trace);
        // Samples at once so the starting position is painted before any tick.
        sample(player, trace);
        publish(player, trace);
    }

    void clear(UUID player) { traces.remove(player); }

    /**
     * Pauses recording but keeps the trace so it can later be continued or finished.
     */
    void suspend(ServerPlayer player) {
        Trace trace = traces.get(player.getUUID());
        if (trace != null) {
            trace.recording = false;
            publish(player, trace);
        }
    }

    void control(
            ServerPlayer player,
            MapEditorSession session,
            MapEditorAction.ControlWorldBrush.Command command,
            Consumer<MapEditorAction.PaintMapPixels> commit
    ) {
        Trace trace = traces.get(player.getUUID());
        // The trace must belong to the caller's session as well as the player.
        if (trace == null || !trace.session.equals(session.sessionId()))
            throw new IllegalArgumentException("No world brush trace in this session");
        switch (command) {
            case PAUSE -> trace.recording = false;
            case CONTINUE -> {
                requireUnchanged(session, trace);
                trace.recording = true;
                // Clearing last starts a new segment at the next sample instead of drawing a line
                // from where recording paused.
                trace.last = null;
            }
            case DISCARD -> {
                traces.remove(player.getUUID());
                publishEmpty(player, session.sessionId());
                return;
            }
            case FINISH, CLOSE -> {
                trace.recording = false;
                requireUnchanged(session, trace);
                if (command == MapEditorAction.ControlWorldBrush.Command.CLOSE && !trace.settings.outline())
                    throw new IllegalArgumentException("Only outline recordings can be closed");
                // Closing joins the last sample back to the first, allowed only for outline
                // recordings.
                if (command == MapEditorAction.ControlWorldBrush.Command.CLOSE && trace.first != null && trace.last != null)
                    addSegment(player, trace, trace.last, trace.first);
                // The commit runs before the trace is removed, so if the callback throws the trace
                // survives and can be retried or discarded.
                List<PixelSpan> spans = trace.stroke.spans(262144);
                if (!spans.isEmpty())
                    commit.accept(new MapEditorAction.PaintMapPixels(trace.page.id(), spans));
                traces.remove(player.getUUID());
                publishEmpty(player, session.sessionId());
                return;
            }
        }
        publish(player, trace);
    }

    private void requireUnchanged(MapEditorSession session, Trace trace) {
        if (session.document().draftRevision() != trace.revision)
            throw new IllegalArgumentException("The map changed during recording. Discard the trace and record again to avoid overwriting another edit.");
    }

    void tick(ServerPlayer player, MapEditorSession session) {
        Trace trace = traces.get(player.getUUID());
        if (trace == null)
            return;
        // The trace ends when the session changed, the workspace is neither READY nor SAVING, the
        // player is in another level, or the player lost admin permission.
        if (!trace.session.equals(session.sessionId())
                || (session.workspace().state() != MapEditorWorkspace.State.READY
                && session.workspace().state() != MapEditorWorkspace.State.SAVING)
                || player.level() != session.workspace().runtime().level()
                || !VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
            traces.remove(player.getUUID());
            publishEmpty(player, session.sessionId());
            return;
        }
        // Saving or a draft change pauses sampling but keeps the trace; since CONTINUE and FINISH
        // both require the original revision, a changed draft leaves only discarding.
        if (session.workspace().state() == MapEditorWorkspace.State.SAVING)
            trace.recording = false;
        if (session.document().draftRevision() != trace.revision)
            trace.recording = false;
        if (trace.recording) {
            // A sampling failure, such as hitting the sample limit, pauses recording and is shown
            // to the player instead of propagating.
            try {
                sample(player, trace);
            } catch (RuntimeException failure) {
                trace.recording = false;
                player.sendSystemMessage(failure instanceof VeiledOperationException operation
                        ? operation.messages().getFirst() : Component.literal(failure.getMessage()));
            }
        }
        // Status and action bar text go out only on every tenth server tick, which limits network
        // traffic.
        if (player.level().getServer().getTickCount() % 10 == 0) {
            publish(player, trace);
            player.connection.send(new ClientboundSetActionBarTextPacket(Component.translatable(
                    trace.recording ? "screen.veiled.cartography.brush_recording" : "screen.veiled.cartography.brush_paused",
                    trace.page.displayName(),
                    trace.stroke.size()
            )));
        }
    }

    private void sample(ServerPlayer player, Trace trace) {
        // Outside the Y band last is reset, so the stroke is not bridged across the gap when the
        // player returns.
        if (trace.settings.restrictY()
                && (player.getY() < trace.settings.minY() || player.getY() > trace.settings.maxY())) {
            trace.last = null;
            return;
        }
        BrushSample sample = new BrushSample(
                player.getX(),
                player.getBoundingBox().minY,
                player.getZ(),
                trace.page.projection().project(player.getX(), player.getZ())
        );
        // A sample in the same map pixel as the last one is skipped: points (10.2, 4.9) and (10.8,
        // 4.1) both floor to cell (10, 4).
        if (trace.last != null
                && Math.floor(trace.last.mapPoint().x()) == Math.floor(sample.mapPoint().x())
                && Math.floor(trace.last.mapPoint().y()) == Math.floor(sample.mapPoint().y()))
            return;
        // Only accepted samples count; the 12001st throws, and the counter stays past the limit,
        // so every later sample throws too.
        if (++trace.samples > 12000)
            throw new IllegalArgumentException("World brush sample limit reached. Finish or discard the trace.");
        // The first sample draws a zero-length segment from itself so its own pixel is painted.
        BrushSample from = trace.last == null ? sample : trace.last;
        addSegment(player, trace, from, sample);
        if (trace.first == null)
            trace.first = sample;
        trace.last = sample;
    }

    private void addSegment(ServerPlayer player, Trace trace, BrushSample from, BrushSample to) {
        // Each cell is colored from the world position under its centre (cell + 0.5). BELOW_PLAYER
        // interpolates feet height along the segment: from 64 to 70 at t = 0.5 samples at 67.
        trace.stroke.segment(from.mapPoint(), to.mapPoint(), (cellX, cellY, t) -> {
            WorldXZ world = trace.page.projection().unproject(new MapPoint(cellX + 0.5, cellY + 0.5));
            return switch (trace.settings.source()) {
                case MANUAL -> trace.settings.color();
                case SURFACE -> trace.sampler.sampleSurface(player.level(), Mth.floor(world.x()), Mth.floor(world.z()));
                case BELOW_PLAYER -> trace.sampler.sampleBelow(player.level(), world.x(), from.feetY() + ((to.feetY() - from.feetY()) * t), world.z());
            };
        });
    }

    private void publish(ServerPlayer player, Trace trace) {
        // The preview sends only spans(1024), unlike the 262144 used when committing.
        ServerPlayNetworking.send(player, new WorldBrushStatePayload(
                trace.session,
                trace.page.id(),
                trace.recording,
                trace.settings.outline(),
                trace.stroke.size(),
                trace.stroke.spans(1024)
        ));
    }

    private void publishEmpty(ServerPlayer player, UUID session) {
        // An empty page id and no spans tell the client the trace has ended.
        ServerPlayNetworking.send(player, new WorldBrushStatePayload(session, "", false, false, 0, List.of()));
    }
}
