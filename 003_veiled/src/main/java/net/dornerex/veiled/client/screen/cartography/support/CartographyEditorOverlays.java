/*
 * Reduces an editor page to the layers the user has switched on: paint, labels outside hidden
 * categories, and hotspots. That reduced page is rebuilt only when the source, revision or options
 * change. The two render methods take world coordinates through the page projection to page
 * pixels, then through the canvas transform to screen pixels, before drawing.
 */
package net.dornerex.veiled.client.screen.cartography.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.cartography.model.MapDrawing;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;
import net.dornerex.veiled.map.cartography.raster.PixelLayer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Builds the filtered page shown in the editor and draws non-interactive overlays.
 *
 * <p>The filtered page is cached per source page, revision and options. Each render
 * method clips its drawing to the supplied bounds.
 */
public final class CartographyEditorOverlays {

    public record Options(
            boolean showPaint,
            boolean showLabels,
            boolean showLinks,
            boolean showReferenceMarkers,
            Set<String> hiddenLabelCategories
    ) {
        public Options {
            // Copying makes the options immune to later changes in the caller's set, so their
            // equality stays stable inside the cache key. Set.copyOf throws on a null set or null
            // entries.
            hiddenLabelCategories = Set.copyOf(hiddenLabelCategories);
        }
    }

    public record RegionOverlayState(
            String selectedRegionId,
            List<MapPoint> previewFootprint,
            MapPoint resolutionPosition,
            String resolvedPageId,
            String previewResolvedPageId
    ) {
        public RegionOverlayState {
            // A null footprint means there is no preview and stays null. A non-null footprint is
            // frozen by the copy.
            previewFootprint = previewFootprint == null ? null : List.copyOf(previewFootprint);
        }
    }

    /**
     * Record equality over all three parts means a new revision forces a rebuild even when the
     * source compares equal.
     */
    private record CacheKey(MapPage source, long revision, Options options) {
    }

    /**
     * Only the last key is kept, so switching back and forth between two pages rebuilds the page
     * on every switch.
     */
    private CacheKey cacheKey;
    private MapPage cachedPage;

    public MapPage visiblePage(MapPage source, long revision, Options options) {
        CacheKey next = new CacheKey(source, revision, options);
        if (next.equals(cacheKey)) return cachedPage;
        cacheKey = next;
        // Id, size, projection and world regions pass through unchanged whatever the options are.
        // Only paint, elements and hotspots are filtered.
        cachedPage = new MapPage(
                source.id(),
                source.displayName(),
                source.width(),
                source.height(),
                source.projection(),
                new MapDrawing(
                        options.showPaint() ? source.drawing().pixels() : PixelLayer.empty(),
                        options.showLabels() ? source.drawing().elements().stream()
                                .filter(e -> !(e instanceof MapElement.Label l)
                                        || !options.hiddenLabelCategories().contains(l.style().category()))
                                .toList() : List.of()
                ),
                options.showLinks() ? source.hotspots() : List.of(),
                source.worldRegions()
        );
        return cachedPage;
    }

    public void renderReferenceMarkers(
            GuiGraphicsExtractor graphics, Font font, MapPage page, MapCanvasTransform transform,
            UiRect body, List<CartographyReferenceMarker> markers
    ) {
        graphics.enableScissor(body.left(), body.top(), body.right(), body.bottom());
        for (CartographyReferenceMarker marker : markers) {
            // Marker positions are in world coordinates, so they are projected to page pixels
            // first and then mapped to the screen.
            MapPoint pixel = page.projection().project(marker.position().x(), marker.position().y());
            MapPoint screen = transform.toScreen(pixel);
            // The switch covers every marker kind with no default, so adding a kind requires a new
            // color here.
            int color = switch (marker.kind()) {
                case HOUSE -> 0xFF53B7A5;
                case EXECUTION -> 0xFFE16D69;
                case MEETING_SEAT, MEETING_AREA -> 0xFF7F91D0;
                case DAY_SPAWN -> 0xFFE9B949;
            };
            if (marker.radius() > 0.0D) {
                List<MapPoint> ring = new ArrayList<>();
                // The circle is sampled every 15 degrees in world space and each point is
                // projected, so the ring follows any distortion the projection introduces.
                int samples = 24;
                for (int i = 0; i < samples; i++) {
                    double angle = Math.PI * 2.0D * i / samples;
                    ring.add(page.projection().project(
                            marker.position().x() + marker.radius() * Math.cos(angle),
                            marker.position().y() + marker.radius() * Math.sin(angle)
                    ));
                }
                // The mask keeps the RGB and caps alpha at 0x88. For example, 0xFF53B7A5 becomes
                // 0x8853B7A5, a translucent ring under the solid cross.
                MapCanvasRenderer.outline(graphics, transform, ring, color & 0x88FFFFFF, true);
            }
            // This bar and the next form a plus 9 px long and 3 px thick, centered on the marker
            // (x-4 to x+5).
            graphics.fill((int) screen.x() - 4, (int) screen.y() - 1, (int) screen.x() + 5, (int) screen.y() + 2, color);
            graphics.fill((int) screen.x() - 1, (int) screen.y() - 4, (int) screen.x() + 2, (int) screen.y() + 5, color);
            graphics.text(font, marker.label(), (int) screen.x() + 6, (int) screen.y() - 4, color, true);
        }
        graphics.disableScissor();
    }

    public void renderRegions(
            GuiGraphicsExtractor graphics, Font font, MapPage page, MapCanvasTransform transform,
            UiRect body, RegionOverlayState state, Predicate<MapWorldRegion> invalid
    ) {
        graphics.enableScissor(body.left(), body.top(), body.right(), body.bottom());
        // When no region is selected, the preview is drawn on its own as a new footprint. When a
        // region is selected, the loop below draws the preview in place of that region's outline.
        if (state.selectedRegionId() == null && state.previewFootprint() != null) {
            MapCanvasRenderer.outline(
                    graphics,
                    transform,
                    state.previewFootprint().stream().map(point -> page.projection().project(point.x(), point.y())).toList(),
                    0xFFE46820,
                    true
            );
        }
        for (MapWorldRegion region : page.worldRegions()) {
            List<MapPoint> source = region.id().equals(state.selectedRegionId())
                    && state.previewFootprint() != null ? state.previewFootprint() : region.outline();
            List<MapPoint> pixels = source.stream()
                    .map(point -> page.projection().project(point.x(), point.y())).toList();
            int color = region.id().equals(state.selectedRegionId())
                    ? 0xFFE46820
                    : 0xFF000000 | (Objects.hash(region.priority(), region.id()) & 0x7F7F7F) | 0x606060;
            // An invalid region is drawn red even when it is selected.
            if (invalid.test(region)) color = 0xFFD43A30;
            MapCanvasRenderer.outline(graphics, transform, pixels, color, true);
            // The name and priority are placed just below and to the right of the first outline
            // vertex.
            MapPoint origin = transform.toScreen(pixels.getFirst());
            graphics.text(
                    font,
                    region.name() + " [" + region.priority() + "]",
                    (int) origin.x() + 5,
                    (int) origin.y() + 5,
                    color,
                    false
            );
        }
        if (state.resolutionPosition() != null) {
            // The resolution position goes straight to the transform, so it is treated as page
            // pixel coordinates, not world coordinates.
            MapPoint screen = transform.toScreen(state.resolutionPosition());
            // The cross is green when this page is the resolved page and orange otherwise.
            int color = page.id().equals(state.resolvedPageId()) ? 0xFF55C878 : 0xFFE46820;
            graphics.fill((int) screen.x() - 5, (int) screen.y() - 1,
                    (int) screen.x() + 6, (int) screen.y() + 2, color);
            graphics.fill((int) screen.x() - 1, (int) screen.y() - 5,
                    (int) screen.x() + 2, (int) screen.y() + 6, color);
            // A purple square flags that the previewed resolution would land on a different page
            // than the current one.
            if (state.previewResolvedPageId() != null
                    && !state.previewResolvedPageId().equals(state.resolvedPageId())) {
                graphics.outline((int) screen.x() - 7, (int) screen.y() - 7, 15, 15, 0xFFB747D4);
            }
        }
        graphics.disableScissor();
    }
}
