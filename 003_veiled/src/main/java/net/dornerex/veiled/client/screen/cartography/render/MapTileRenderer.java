/*
 * Turns a layer's 32x32 pixel tiles into GPU textures and queues one GUI element per tile each
 * frame. Textures are cached by tile in an LRU whose estimated size is held near 32 MiB, and new
 * textures are created only while the per-frame preparation budget allows. The list of visible
 * tiles is sorted nearest the view centre first, so limited creation fills the middle of the view
 * before the edges. An optional paint mask clips each tile to the given screen rectangles. trim,
 * release and clear evict entries and release their texture leases, which close the textures and
 * return their bytes to the resident count.
 */
package net.dornerex.veiled.client.screen.cartography.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.performance.WorkSlice;
import net.dornerex.veiled.client.screen.widgets.GuiTextureLease;
import net.dornerex.veiled.client.screen.widgets.IdentityLru;
import net.dornerex.veiled.client.screen.widgets.TexturePreparationBudget;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.raster.PixelLayer;
import net.dornerex.veiled.map.cartography.raster.PixelTile;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/** Bounded cache of tile textures. Evicting a tile releases its texture lease. */
final class MapTileRenderer {
    /**
     * 32 * 32 ARGB ints, 4096 bytes per tile.
     */
    private static final long TILE_BYTES = 32L * 32L * Integer.BYTES;
    /**
     * 32 MiB, room for 8192 tiles at the per-tile estimate.
     */
    private static final long RETAINED_BYTES = 32L * 1024L * 1024L;
    private final IdentityLru<PixelTile, Cached> textures = new IdentityLru<>();
    /**
     * Goes up when a texture is made and down only when its lease runs the release callback.
     */
    private final AtomicLong residentBytes = new AtomicLong();
    // Visible tiles are recomputed only when the layer or view bounds change; textures are drawn every frame.
    private PixelLayer visiblePixels;
    private MapPoint visibleTop;
    private MapPoint visibleBottom;
    private List<MapPoint> visibleTiles = List.of();
    /**
     * These counters only grow and are reported in this order by statistics.
     */
    private long hits;
    private long misses;
    private long creations;
    private long evictions;

    /**
     * Draws without a paint mask, so every tile gets a full quad.
     */
    void render(GuiGraphicsExtractor graphics, PixelLayer pixels, MapCanvasTransform transform,
            MapPoint a, MapPoint b, TexturePreparationBudget budget) {
        render(graphics, pixels, transform, a, b, budget, null);
    }

    void render(GuiGraphicsExtractor graphics, PixelLayer pixels, MapCanvasTransform transform,
            MapPoint a, MapPoint b, TexturePreparationBudget budget, List<UiRect> paintMask) {
        // Nothing is drawn unless a scissor is active, because every tile element and every mask
        // clip is tested against it.
        ScreenRectangle scissor = graphics.scissorStack.peek();
        if (scissor == null) return;
        // Serves as the touch time for every texture used this frame; trim compares it against its
        // age cutoff.
        long frame = System.nanoTime();

        int minimumX = Math.max(0, (int) Math.floor(a.x() / 32.0));
        int maximumX = Math.min(255, (int) Math.ceil(b.x() / 32.0) - 1);
        int minimumY = Math.max(0, (int) Math.floor(a.y() / 32.0));
        int maximumY = Math.min(255, (int) Math.ceil(b.y() / 32.0) - 1);
        // Rebuilt only for a new layer object or new view corners; unchanged views reuse the
        // sorted list.
        if (visiblePixels != pixels || !a.equals(visibleTop) || !b.equals(visibleBottom)) {
            List<MapPoint> discovered = new ArrayList<>();
            for (int tileY = minimumY; tileY <= maximumY; tileY++) {
                for (int tileX = minimumX; tileX <= maximumX; tileX++) {
                    if (pixels.tile(tileX, tileY) != null) discovered.add(new MapPoint(tileX, tileY));
                }
            }
            double centerX = (a.x() + b.x()) / 2.0;
            double centerY = (a.y() + b.y()) / 2.0;
            // Orders by squared distance from each tile centre to the view centre; for a view from
            // (0,0) to (64,64), tile (0,0) has centre (16,16) and sorts at 512.
            discovered.sort(Comparator.comparingDouble(tile -> {
                double tileCenterX = tile.x() * 32.0 + 16.0;
                double tileCenterY = tile.y() * 32.0 + 16.0;
                return Math.pow(tileCenterX - centerX, 2.0) + Math.pow(tileCenterY - centerY, 2.0);
            }));
            visiblePixels = pixels;
            visibleTop = a;
            visibleBottom = b;
            visibleTiles = discovered;
        }

        for (MapPoint visibleTile : visibleTiles) {
            int tileX = (int) visibleTile.x();
            int tileY = (int) visibleTile.y();
            PixelTile tile = pixels.tile(tileX, tileY);
            var cached = textures.get(tile, frame);
            if (cached == null) {
                misses++;
                // Over the budget, the oldest entry is evicted and this tile is skipped for the
                // frame, so at most one eviction happens per missing tile and creation waits for a
                // later frame.
                if (residentBytes.get() + TILE_BYTES > RETAINED_BYTES) {
                    var evict = textures.oldest();
                    if (evict != null) { var closing = textures.remove(evict.key()); closing.lease.release(); evictions++; }
                    continue;
                }
                // When the preparation budget is spent, the tile is left undrawn this frame
                // instead of waiting.
                if (!budget.tryAcquire()) continue;
                NativeImage image = new NativeImage(32, 32, false);
                DynamicTexture texture;
                try {
                    int[] decoded = tile.decode();
                    // Decoded pixels are row-major, so index 33 lands at x = 1, y = 1.
                    for (int index = 0; index < decoded.length; index++) image.setPixel(index % 32, index / 32, decoded[index]);
                    texture = new DynamicTexture(() -> "Veiled cartography tile", image);
                } catch (RuntimeException | Error failure) { image.close(); throw failure; }
                residentBytes.addAndGet(TILE_BYTES);
                // Closing the lease closes the texture and always returns its bytes, even if
                // closing throws.
                GuiTextureLease lease = new GuiTextureLease(() -> {
                    try { texture.close(); } finally { residentBytes.addAndGet(-TILE_BYTES); }
                });
                cached = new Cached(texture, lease);
                textures.put(tile, cached, frame);
                creations++;
            } else hits++;

            MapPoint screenA = transform.toScreen(new MapPoint((double) tileX * 32, (double) tileY * 32));
            MapPoint screenB = transform.toScreen(new MapPoint((tileX + 1.0) * 32, (tileY + 1.0) * 32));
            // Keeps only the mask rectangles that overlap both the tile and the scissor; an empty
            // list draws nothing, while a null mask draws the whole tile.
            List<UiRect> tileClips = paintMask == null ? null : paintMask.stream().filter(rect -> rect.left() < screenB.x()
                    && rect.right() > screenA.x() && rect.top() < screenB.y()
                    && rect.bottom() > screenA.y() && rect.left() < scissor.right()
                    && rect.right() > scissor.left() && rect.top() < scissor.bottom()
                    && rect.bottom() > scissor.top()).toList();
            // Ties the lease to this frame's render state before the element that uses the texture
            // is queued.
            cached.lease.retainFor(graphics.guiRenderState);
            // The scissor serves both as the clip area and as the element's bounds.
            graphics.guiRenderState.addGuiElement(new TileState(cached.texture, screenA,
                    screenB, tileClips, new Matrix3x2f(graphics.pose()), scissor, scissor));
        }
    }

    /**
     * Evicts oldest-first within a small work slice, and keeps going while the estimate is over
     * budget or the oldest entry is over 120 seconds old.
     */
    void trim() {
        long started = ClientDiagnostics.start();
        long inspected = 0L;
        try {
            long cutoff = System.nanoTime() - 120_000_000_000L;
            // Estimated from the entry count rather than the resident counter, then reduced as
            // entries go.
            long bytes = textures.size() * TILE_BYTES;
            WorkSlice slice = new WorkSlice(64, 1_000_000L, System::nanoTime);
            while (textures.oldest() != null && slice.tryAcquire()) {
                var oldest = textures.oldest();
                inspected++;
                // Stop once the cache is within budget and the oldest texture was used recently.
                if (bytes <= RETAINED_BYTES && oldest.touched() >= cutoff) break;
                textures.remove(oldest.key()).lease.release();
                bytes -= TILE_BYTES;
                evictions++;
            }
        } finally {
            ClientDiagnostics.finish(DiagnosticStage.MAP_TEXTURE_MAINTENANCE, started, inspected);
        }
    }

    /**
     * Releases every cached texture and forgets the visible list, so the next render rebuilds it.
     */
    void clear() { while (textures.oldest() != null) textures.remove(textures.oldest().key()).lease.release(); visiblePixels = null; visibleTiles = List.of(); visibleTop = null; visibleBottom = null; }
    void release(PixelLayer pixels) {
        // Clearing visiblePixels alone forces the next render to rebuild the list even though the
        // stored corners remain.
        if (visiblePixels == pixels) { visiblePixels = null; visibleTiles = List.of(); }
        // Drops only this layer's tiles from the cache; tiles not cached are ignored.
        for (PixelTile tile : pixels.tiles()) {
            var removed = textures.remove(tile);
            if (removed != null) { removed.lease.release(); evictions++; }
        }
    }
    int cachedTextures() { return textures.size(); }
    /**
     * Counts cached entries only, at the same per-tile estimate used for the budget.
     */
    long estimatedBytes() { return textures.size() * TILE_BYTES; }
    long[] statistics() { return new long[] { hits, misses, creations, evictions }; }

    private record Cached(DynamicTexture texture, GuiTextureLease lease) {}

    /**
     * One tile draw, carrying its own pose copy, clip rectangles and scissor so it can be built
     * after the caller's state changes.
     */
    private record TileState(DynamicTexture texture, MapPoint a, MapPoint b, List<UiRect> clips, Matrix3x2fc pose,
            ScreenRectangle scissorArea, ScreenRectangle bounds) implements GuiElementRenderState {
        public RenderPipeline pipeline() { return RenderPipelines.GUI_TEXTURED; }
        public TextureSetup textureSetup() { return TextureSetup.singleTexture(texture.getTextureView(), texture.getSampler()); }
        public void buildVertices(VertexConsumer vertices) {
            float left = MapCanvasRenderer.edge(a.x()), right = MapCanvasRenderer.edge(b.x());
            float top = MapCanvasRenderer.edge(a.y()), bottom = MapCanvasRenderer.edge(b.y());
            // With no mask, the whole tile is one quad spanning the full texture.
            if (clips == null) { quad(vertices, left, top, right, bottom, left, top, right, bottom); return; }
            // Each clip is intersected with the tile rectangle, and the full tile rectangle is
            // still passed in so texture coordinates stay aligned.
            for (var clip : clips) quad(vertices, Math.max(left, clip.left()), Math.max(top, clip.top()),
                    Math.min(right, clip.right()), Math.min(bottom, clip.bottom()), left, top, right, bottom);
        }
        private void quad(VertexConsumer vertices, float left, float top, float right, float bottom,
                float sourceLeft, float sourceTop, float sourceRight, float sourceBottom) {
            // Skips clips whose intersection with the tile is empty or only an edge.
            if (left >= right || top >= bottom) return;
            // Texture coordinates follow the clipped edge's position inside the tile; for a tile
            // from 100 to 164 clipped at 132, u0 is 0.5.
            float u0 = (left - sourceLeft) / (sourceRight - sourceLeft), u1 = (right - sourceLeft) / (sourceRight - sourceLeft);
            float v0 = (top - sourceTop) / (sourceBottom - sourceTop), v1 = (bottom - sourceTop) / (sourceBottom - sourceTop);
            vertices.addVertexWith2DPose(pose, left, top).setUv(u0, v0).setColor(0xFFFFFFFF);
            vertices.addVertexWith2DPose(pose, left, bottom).setUv(u0, v1).setColor(0xFFFFFFFF);
            vertices.addVertexWith2DPose(pose, right, bottom).setUv(u1, v1).setColor(0xFFFFFFFF);
            vertices.addVertexWith2DPose(pose, right, top).setUv(u1, v0).setColor(0xFFFFFFFF);
        }
    }
}
