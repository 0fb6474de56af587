/*
 * Draws one map page onto a GUI canvas. render first clips to the part of the page that lies
 * inside the viewport. It then submits the pixel raster, an optional grid, labels, hotspot
 * outlines and a player marker, each on its own stratum so later layers sit over earlier ones.
 * Static state is shared across calls: a per-frame budget for the raster renderer, a cached copy
 * of the pixel layer with the current gesture painted in, and an identity-keyed cache of labels
 * sorted by priority. beginFrame replaces the budget, trimTextures drops an idle preview, and
 * clearTextures or releaseDocument free cached data; outline and line clip their geometry to the
 * current scissor before filling pixels.
 */
package net.dornerex.veiled.client.screen.cartography.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.client.screen.widgets.TexturePreparationBudget;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapDrawing;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPlayerMarker;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.dornerex.veiled.map.cartography.raster.PixelLayer;
import net.dornerex.veiled.map.cartography.raster.PixelPainting;
import net.dornerex.veiled.map.cartography.raster.PixelSpan;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

public final class MapCanvasRenderer {
    /**
     * Shared tile renderer whose raster data lives across frames until it is trimmed, cleared or
     * released.
     */
    private static final MapTileRenderer RASTER = new MapTileRenderer();
    /**
     * Budget handed to every raster draw; beginFrame swaps in a fresh one, so whatever it limits
     * starts over only when beginFrame is called.
     */
    private static TexturePreparationBudget textureBudget = new TexturePreparationBudget(12);
    /**
     * Layer the cached preview was painted from, compared by identity rather than equality.
     */
    private static PixelLayer previewSource;
    private static PixelLayer previewPixels;
    private static List<PixelSpan> previewGesture = List.of();
    /**
     * nanoTime of the last render that used a gesture; trimTextures measures idleness from this.
     */
    private static long previewUsed;
    /**
     * Keyed by identity, so equal but distinct drawing objects get separate entries; sortedLabels
     * caps the map at 64 entries.
     */
    private static final Map<MapDrawing, List<MapElement>> sortedLabels = new IdentityHashMap<>();

    private MapCanvasRenderer() {}

    public static void beginFrame() {
        textureBudget = new TexturePreparationBudget(12);
    }

    public static void trimTextures() {
        RASTER.trim();
        // 2_000_000_000 ns is two seconds without a gesture render; the raster trim above runs on
        // every call regardless.
        if (System.nanoTime() - previewUsed > 2_000_000_000L) {
            previewSource = null;
            previewPixels = null;
            previewGesture = List.of();
        }
    }

    public static void clearTextures() {
        RASTER.clear();
        previewSource = null;
        previewPixels = null;
        previewGesture = List.of();
        sortedLabels.clear();
    }

    /**
     * Drops raster data and sorted labels for each page of the document; the preview cache is left
     * alone and expires through trimTextures.
     */
    public static void releaseDocument(CartographyDefinition document) {
        for (MapPage page : document.pages()) {
            RASTER.release(page.drawing().pixels());
            sortedLabels.remove(page.drawing());
        }
    }

    public static void render(
            GuiGraphicsExtractor graphics,
            MapPage page,
            MapCanvasTransform transform,
            MapRenderOptions options,
            UiRect viewport
    ) {
        render(graphics, page, transform, options, viewport, null);
    }

    public static void render(
            GuiGraphicsExtractor graphics,
            MapPage page,
            MapCanvasTransform transform,
            MapRenderOptions options,
            UiRect viewport,
            List<UiRect> paintMask
    ) {
        MapPoint topLeft = transform.toScreen(new MapPoint(0.0, 0.0));
        MapPoint bottomRight = transform.toScreen(new MapPoint(page.width(), page.height()));
        // If the page's screen rectangle misses the viewport entirely, nothing is drawn and no
        // scissor is pushed.
        if (topLeft.x() >= viewport.right() || topLeft.y() >= viewport.bottom()
                || bottomRight.x() <= viewport.left() || bottomRight.y() <= viewport.top()) {
            return;
        }

        // Scissor is the intersection of viewport and page rectangle, rounded outward with floor
        // and ceil so partly covered edge pixels of the page still show.
        graphics.enableScissor(
                Math.max(viewport.left(), (int) Math.floor(topLeft.x())),
                Math.max(viewport.top(), (int) Math.floor(topLeft.y())),
                Math.min(viewport.right(), (int) Math.ceil(bottomRight.x())),
                Math.min(viewport.bottom(), (int) Math.ceil(bottomRight.y()))
        );

        // The finally pops the single scissor pushed above even if drawing throws; the marker
        // branch swaps that scissor instead of nesting another, so one pop still balances.
        try {
            // Viewport corners in canvas units, used to cull the raster, grid and labels.
            MapPoint canvasTopLeft = transform.toCanvas(viewport.left(), viewport.top());
            MapPoint canvasBottomRight = transform.toCanvas(viewport.right(), viewport.bottom());
            PixelLayer pixels = page.drawing().pixels();
            // A non-empty gesture shows a painted copy of the layer; the page's own layer is not
            // replaced.
            if (!options.gesture().isEmpty()) {
                previewUsed = System.nanoTime();
                // Repaint only when the source layer (by identity) or the gesture (by equals)
                // changes, so an unchanged gesture reuses one painted copy across frames.
                if (previewSource != pixels || !previewGesture.equals(options.gesture())) {
                    previewSource = pixels;
                    previewGesture = options.gesture();
                    previewPixels = pixels.paint(previewGesture, page.width(), page.height());
                }
                pixels = previewPixels;
            }
            graphics.nextStratum();
            RASTER.render(graphics, pixels, transform, canvasTopLeft, canvasBottomRight, textureBudget, paintMask);

            graphics.nextStratum();
            // Top of the scissor stack is the page clip pushed above; the grid uses it as both
            // scissor area and bounds.
            ScreenRectangle ownScissor = graphics.scissorStack.peek();
            // The grid puts a line at every canvas unit, so it is skipped below scale 4, where
            // cells would be under four screen pixels.
            if (ownScissor != null && options.showGrid() && options.gridOpacity() > 0
                    && transform.scale() >= 4.0) {
                graphics.guiRenderState.addGuiElement(new GridState(
                        page,
                        transform,
                        canvasTopLeft,
                        canvasBottomRight,
                        options.gridOpacity() << 24 | 0x493426,
                        new Matrix3x2f(graphics.pose()),
                        ownScissor,
                        ownScissor
                ));
            }

            graphics.nextStratum();
            boolean previewDrawn = false;
            // Screen rectangles of labels already placed in this pass, used only when
            // decluttering.
            List<UiRect> occupied = new ArrayList<>();
            // Highest priority first, so when decluttering those labels claim space before lower
            // ones.
            for (MapElement element : sortedLabels(page.drawing())) {
                // A preview element with the same id is drawn in place of the stored one and keeps
                // its slot in priority order.
                MapElement rendered = options.preview() != null
                        && options.preview().id().equals(element.id())
                        ? options.preview()
                        : element;
                previewDrawn |= rendered == options.preview();
                label(graphics, transform, rendered, canvasTopLeft, canvasBottomRight,
                        options.declutterLabels() && transform.scale() < 1.0 ? occupied : null);
                // The selected element is outlined as an open path, in its previewed form if a
                // preview replaced it.
                if (element.id().equals(options.selectedId())) {
                    outline(graphics, transform, CartographyValidator.points(rendered),
                            0xFF367FA0, false);
                }
            }
            // A preview whose id matched no stored element is drawn last and is never suppressed
            // by decluttering.
            if (options.preview() != null && !previewDrawn) {
                label(graphics, transform, options.preview(), canvasTopLeft, canvasBottomRight, null);
            }

            graphics.nextStratum();
            for (MapHotspot hotspot : page.hotspots()) {
                // With showHotspots every hotspot is outlined; otherwise only the selected one,
                // which gets a different color.
                if (options.showHotspots() || hotspot.id().equals(options.selectedId())) {
                    outline(graphics, transform, hotspot.polygon(),
                            hotspot.id().equals(options.selectedId()) ? 0xFFE46820 : 0xAA367FA0,
                            true);
                }
            }
            if (options.showHotspots()) {
                // The options polygon is drawn as an open path, only while hotspots are shown.
                outline(graphics, transform, options.polygon(), 0xFFE46820, false);
            }

            Player player = options.player();
            MapPlayerMarker explicitMarker = options.marker();
            if (explicitMarker != null || player != null) {
                graphics.nextStratum();
                // Clip the marker to the whole viewport instead of the page area.
                graphics.disableScissor();
                graphics.enableScissor(viewport.left(), viewport.top(), viewport.right(), viewport.bottom());
                // Without an explicit marker, one is built from the player's world position and
                // yaw.
                MapPlayerMarker marker = explicitMarker == null
                        ? MapPlayerMarker.of(page, player.getX(), player.getY(), player.getZ(), player.getYRot())
                        : explicitMarker;
                MapPoint center = markerPosition(page, transform, marker);
                int color = switch (marker.presence()) {
                    case INSIDE -> 0xFF2F6983;
                    case OUTSIDE -> 0xFFB35424;
                    case UNCONFIGURED -> 0xFF777777;
                };
                // cos and sin treat the heading as radians; the direction is in screen axes, with
                // y pointing down.
                double heading = marker.heading();
                double directionX = Math.cos(heading);
                double directionY = Math.sin(heading);
                // Nose sits 7 px ahead, wings 4 px back and 4 px to either side: heading 0 at
                // center (50,50) gives nose (57,50), leftWing (46,54), rightWing (46,46).
                MapPoint nose = new MapPoint(center.x() + directionX * 7.0, center.y() + directionY * 7.0);
                MapPoint leftWing = new MapPoint(
                        center.x() - directionX * 4.0 - directionY * 4.0,
                        center.y() - directionY * 4.0 + directionX * 4.0
                );
                MapPoint rightWing = new MapPoint(
                        center.x() - directionX * 4.0 + directionY * 4.0,
                        center.y() - directionY * 4.0 - directionX * 4.0
                );
                // Explicit markers invert the pixels beneath them instead of using the presence
                // color.
                if (explicitMarker != null) {
                    invertMarker(graphics, center, leftWing, nose, rightWing, marker.presence());
                } else {
                    // INSIDE and OUTSIDE both get the two chevron strokes; UNCONFIGURED only gets
                    // the dot below.
                    if (marker.presence() != MapPlayerMarker.Presence.UNCONFIGURED) {
                        line(graphics, leftWing, nose, color);
                        line(graphics, nose, rightWing, color);
                    }
                    if (marker.presence() == MapPlayerMarker.Presence.INSIDE) {
                        // Fills the triangle by testing pixel centers in a 17×17 box; since a
                        // triangle is convex, each row's hits are contiguous, so one span per row
                        // from leftmost to rightmost hit covers it.
                        List<MapPoint> shape = List.of(leftWing, nose, rightWing);
                        for (int y = (int) center.y() - 8; y <= center.y() + 8.0; y++) {
                            int left = Integer.MAX_VALUE;
                            int right = Integer.MIN_VALUE;
                            for (int x = (int) center.x() - 8; x <= center.x() + 8.0; x++) {
                                if (MapPolygons.contains(shape, new MapPoint(x + 0.5, y + 0.5))) {
                                    left = Math.min(left, x);
                                    right = Math.max(right, x);
                                }
                            }
                            if (left <= right) {
                                graphics.fill(left, y, right + 1, y + 1, color);
                            }
                        }
                        // Base and center-to-nose lines are drawn over the fill to sharpen its
                        // edges.
                        line(graphics, leftWing, rightWing, color);
                        line(graphics, center, nose, color);
                    } else if (marker.presence() == MapPlayerMarker.Presence.UNCONFIGURED) {
                        // A 3×3 dot centered on the marker.
                        graphics.fill((int) center.x() - 1, (int) center.y() - 1,
                                (int) center.x() + 2, (int) center.y() + 2, color);
                    }
                }
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Draws the same shapes as the plain marker through the GUI_INVERT pipeline with white, so
     * every covered pixel is flipped instead of painted.
     */
    private static void invertMarker(
            GuiGraphicsExtractor graphics,
            MapPoint center,
            MapPoint leftWing,
            MapPoint nose,
            MapPoint rightWing,
            MapPlayerMarker.Presence presence
    ) {
        if (presence == MapPlayerMarker.Presence.UNCONFIGURED) {
            graphics.fill(RenderPipelines.GUI_INVERT, (int) center.x() - 1, (int) center.y() - 1,
                    (int) center.x() + 2, (int) center.y() + 2, 0xFFFFFFFF);
            return;
        }

        List<MapPoint> triangle = List.of(leftWing, nose, rightWing);
        // Scans 17 rows around the center, emitting one fill per run of consecutive visible
        // pixels.
        for (int y = (int) center.y() - 8; y <= center.y() + 8.0; y++) {
            int start = Integer.MIN_VALUE;
            // One column past the box is forced invisible, so a run that reaches the right edge is
            // still closed and filled.
            for (int x = (int) center.x() - 8; x <= (int) center.x() + 9; x++) {
                MapPoint sample = new MapPoint(x + 0.5, y + 0.5);
                boolean visible = x <= (int) center.x() + 8 && (presence == MapPlayerMarker.Presence.INSIDE
                        ? MapPolygons.contains(triangle, sample)
                        : nearSegment(sample, leftWing, nose) || nearSegment(sample, nose, rightWing));
                if (visible && start == Integer.MIN_VALUE) {
                    start = x;
                }
                if (!visible && start != Integer.MIN_VALUE) {
                    graphics.fill(RenderPipelines.GUI_INVERT, start, y, x, y + 1, 0xFFFFFFFF);
                    start = Integer.MIN_VALUE;
                }
            }
        }
    }

    /**
     * Projects the point onto the segment, clamping to 0..1 so the nearest point includes the
     * ends, and accepts a squared distance up to 0.5 (about 0.71 px); from (0,0) to (10,0) with
     * point (5.5,0.5) gives ratio 0.55 and squared distance 0.25, so true.
     */
    private static boolean nearSegment(MapPoint point, MapPoint from, MapPoint to) {
        double dx = to.x() - from.x();
        double dy = to.y() - from.y();
        double ratio = Math.clamp(((point.x() - from.x()) * dx
                + (point.y() - from.y()) * dy) / (dx * dx + dy * dy), 0.0, 1.0);
        double distanceX = point.x() - from.x() - ratio * dx;
        double distanceY = point.y() - from.y() - ratio * dy;
        return distanceX * distanceX + distanceY * distanceY <= 0.5;
    }

    /**
     * Sorted by descending style priority; Stream.sorted is stable on ordered streams, so equal
     * priorities keep drawing order.
     */
    private static synchronized List<MapElement> sortedLabels(MapDrawing drawing) {
        List<MapElement> labels = sortedLabels.get(drawing);
        if (labels != null) {
            return labels;
        }
        labels = drawing.elements().stream()
                .sorted(Comparator.comparingInt((MapElement element) ->
                        ((MapElement.Label) element).style().priority()).reversed())
                .toList();
        sortedLabels.put(drawing, labels);
        // IdentityHashMap iteration is not insertion order, so the entry removed once the cap is
        // exceeded is effectively arbitrary.
        while (sortedLabels.size() > 64) {
            sortedLabels.remove(sortedLabels.keySet().iterator().next());
        }
        return labels;
    }

    /**
     * Screen position of the marker, clamped inside the page's screen rectangle with an inset so
     * the arrow stays on the page.
     */
    public static MapPoint markerPosition(MapPage page, MapCanvasTransform transform, MapPlayerMarker marker) {
        MapPoint topLeft = transform.toScreen(new MapPoint(0.0, 0.0));
        MapPoint bottomRight = transform.toScreen(new MapPoint(page.width(), page.height()));
        MapPoint point = transform.toScreen(marker.position());
        // The inset is at most half the page size, keeping clamp's minimum no greater than its
        // maximum (Math.clamp throws otherwise); a page 10 px wide gets inset 5, pinning x to its
        // center.
        double padX = Math.min(8.0, (bottomRight.x() - topLeft.x()) / 2.0);
        double padY = Math.min(8.0, (bottomRight.y() - topLeft.y()) / 2.0);
        return new MapPoint(
                Math.clamp(point.x(), topLeft.x() + padX, bottomRight.x() - padX),
                Math.clamp(point.y(), topLeft.y() + padY, bottomRight.y() - padY)
        );
    }

    private static void label(GuiGraphicsExtractor graphics, MapCanvasTransform transform, MapElement element,
                              MapPoint canvasTopLeft, MapPoint canvasBottomRight, List<UiRect> occupied) {
        // Non-label elements and labels outside their zoom range draw nothing.
        if (!(element instanceof MapElement.Label label)
                || transform.scale() < label.style().minimumZoom()
                || transform.scale() > label.style().maximumZoom()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // Canvas units per text pixel: at scale 0.5, screen scale is 0.75 and zoom 1.5, so
        // 40‑px‑wide text spans 60 canvas units.
        double zoom = MapLabelLayout.canvasScale(transform.scale());
        // Culls in canvas units; the box starts at the label position and extends right and down
        // by the scaled text size.
        if (label.position().x() > canvasBottomRight.x()
                || label.position().x() + font.width(label.text()) * zoom < canvasTopLeft.x()
                || label.position().y() > canvasBottomRight.y()
                || label.position().y() + font.lineHeight * zoom < canvasTopLeft.y()) {
            return;
        }
        MapPoint point = transform.toScreen(label.position());
        if (occupied != null) {
            double scale = MapLabelLayout.screenScale(transform.scale());
            // Bounds are padded by 2 px on each side so placed labels keep a gap.
            UiRect labelBounds = new UiRect((int) point.x() - 2, (int) point.y() - 2,
                    (int) Math.ceil(point.x() + font.width(label.text()) * scale) + 2,
                    (int) Math.ceil(point.y() + font.lineHeight * scale) + 2);
            // Strict comparisons mean boxes that only touch edges do not collide; the first label
            // placed wins and any later overlapping one is skipped.
            if (occupied.stream().anyMatch(existing -> labelBounds.left() < existing.right()
                    && labelBounds.right() > existing.left()
                    && labelBounds.top() < existing.bottom()
                    && labelBounds.bottom() > existing.top())) {
                return;
            }
            occupied.add(labelBounds);
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate((float) point.x(), (float) point.y());
        // Text is scaled by screenScale, so its size stays between 0.75 and 2 at any zoom.
        graphics.pose().scale(
                (float) MapLabelLayout.screenScale(transform.scale()),
                (float) MapLabelLayout.screenScale(transform.scale())
        );
        graphics.text(font, label.text(), 0, 0, label.color(), false);
        graphics.pose().popMatrix();
    }

    /**
     * Joins consecutive points, adds a last-to-first edge when closed with more than two points,
     * then marks every vertex with a 5×5 square.
     */
    public static void outline(GuiGraphicsExtractor graphics, MapCanvasTransform transform,
                               List<MapPoint> points, int color, boolean closed) {
        for (int i = 1; i < points.size(); i++) {
            line(graphics, transform.toScreen(points.get(i - 1)), transform.toScreen(points.get(i)), color);
        }
        if (closed && points.size() > 2) {
            line(graphics, transform.toScreen(points.getLast()), transform.toScreen(points.getFirst()), color);
        }
        for (MapPoint point : points) {
            MapPoint screen = transform.toScreen(point);
            ScreenRectangle clip = graphics.scissorStack.peek();
            // Vertex squares are skipped with no scissor, for non-finite positions, or more than 3
            // px outside the clip.
            if (clip != null && Double.isFinite(screen.x()) && Double.isFinite(screen.y())
                    && screen.x() >= clip.left() - 3 && screen.x() <= clip.right() + 3
                    && screen.y() >= clip.top() - 3 && screen.y() <= clip.bottom() + 3) {
                graphics.fill((int) screen.x() - 2, (int) screen.y() - 2,
                        (int) screen.x() + 3, (int) screen.y() + 3, color);
            }
        }
    }

    /**
     * Clips the segment to the current scissor with Liang–Barsky parametric clipping, then fills
     * pixels; nothing is drawn without a scissor.
     */
    public static void line(GuiGraphicsExtractor graphics, MapPoint start, MapPoint end, int color) {
        ScreenRectangle clip = graphics.scissorStack.peek();
        if (clip == null) {
            return;
        }
        double deltaX = end.x() - start.x();
        double deltaY = end.y() - start.y();
        double enter = 0.0;
        double exit = 1.0;
        // A non-finite start or delta would turn the clip ratios into NaN, so such segments are
        // dropped.
        if (!Double.isFinite(start.x()) || !Double.isFinite(start.y())
                || !Double.isFinite(deltaX) || !Double.isFinite(deltaY)) {
            return;
        }
        // Pairs per edge: for start (0,5) to (20,5) with clip x 5..10, left gives enter 0.25 and
        // right gives exit 0.5, clipping x to 5..10.
        double[] coefficient = {-deltaX, deltaX, -deltaY, deltaY};
        double[] bound = {start.x() - clip.left(), clip.right() - start.x(),
                start.y() - clip.top(), clip.bottom() - start.y()};
        for (int i = 0; i < 4; i++) {
            // A segment parallel to this edge and outside it misses the clip entirely.
            if (coefficient[i] == 0.0) {
                if (bound[i] < 0.0) {
                    return;
                }
            } else if (coefficient[i] < 0.0) {
                // A negative coefficient means the segment enters across this edge, a positive one
                // that it leaves.
                enter = Math.max(enter, bound[i] / coefficient[i]);
            } else {
                exit = Math.min(exit, bound[i] / coefficient[i]);
            }
        }
        // An entry after the exit means the segment never crosses the clip.
        if (enter > exit) {
            return;
        }
        // end is computed first because it still needs the unclipped start, which is reassigned on
        // the next line.
        end = new MapPoint(start.x() + deltaX * exit, start.y() + deltaY * exit);
        start = new MapPoint(start.x() + deltaX * enter, start.y() + deltaY * enter);
        int x = (int) start.x();
        int y = (int) start.y();
        int targetX = (int) end.x();
        int targetY = (int) end.y();
        // Axis-aligned segments fill one rectangle including both end pixels; others go pixel by
        // pixel along PixelPainting.visitLine.
        if (x == targetX || y == targetY) {
            graphics.fill(Math.min(x, targetX), Math.min(y, targetY),
                    Math.max(x, targetX) + 1, Math.max(y, targetY) + 1, color);
            return;
        }
        PixelPainting.visitLine(x, y, targetX, targetY, (px, py) ->
                graphics.fill(px, py, px + 1, py + 1, color));
    }

    /**
     * GUI element that draws pixel spans as untextured colored quads; each span covers one canvas
     * row from x to x + length.
     */
    record RasterState(List<PixelSpan> spans, MapCanvasTransform transform, MapPoint topLeft,
                       MapPoint bottomRight, Matrix3x2fc pose, ScreenRectangle scissorArea,
                       ScreenRectangle bounds) implements GuiElementRenderState {
        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public void buildVertices(VertexConsumer vertices) {
            for (PixelSpan span : spans) {
                // Spans wholly outside the visible canvas rectangle are skipped.
                if (span.y() + 1 <= topLeft.y() || span.y() >= bottomRight.y()
                        || span.x() + span.length() <= topLeft.x() || span.x() >= bottomRight.x()) {
                    continue;
                }
                MapPoint start = transform.toScreen(new MapPoint(span.x(), span.y()));
                MapPoint end = transform.toScreen(new MapPoint(span.x() + span.length(), span.y() + 1));
                float left = edge(start.x());
                float right = edge(end.x());
                float top = edge(start.y());
                float bottom = edge(end.y());
                // Quads that collapse to zero width or height in float are skipped.
                if (left == right || top == bottom) {
                    continue;
                }
                // Vertices go top-left, bottom-left, bottom-right, top-right through the pose,
                // forming one quad.
                vertices.addVertexWith2DPose(pose, left, top).setColor(span.color());
                vertices.addVertexWith2DPose(pose, left, bottom).setColor(span.color());
                vertices.addVertexWith2DPose(pose, right, bottom).setColor(span.color());
                vertices.addVertexWith2DPose(pose, right, top).setColor(span.color());
            }
        }
    }

    /**
     * Float conversion used for every quad edge in the raster and grid states.
     */
    static float edge(double value) {
        return (float) value;
    }

    /**
     * GUI element drawing one-pixel grid lines at each integer canvas coordinate in view.
     */
    private record GridState(
            MapPage page,
            MapCanvasTransform transform,
            MapPoint topLeft,
            MapPoint bottomRight,
            int color,
            Matrix3x2fc pose,
            ScreenRectangle scissorArea,
            ScreenRectangle bounds
    ) implements GuiElementRenderState {
        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public void buildVertices(VertexConsumer vertices) {
            MapPoint origin = transform.toScreen(new MapPoint(0.0, 0.0));
            MapPoint end = transform.toScreen(new MapPoint(page.width(), page.height()));
            // Runs from ceil of the visible corner, not below 0, to the page width inclusive, so
            // the page's right border line appears when visible; each line spans the whole page
            // and the scissor trims it.
            for (int x = Math.max(0, (int) Math.ceil(topLeft.x()));
                 x <= Math.min(page.width(), (int) Math.ceil(bottomRight.x())); x++) {
                float left = edge(transform.toScreen(new MapPoint(x, 0.0)).x());
                // Each line is one screen pixel wide at any zoom.
                quad(vertices, left, edge(origin.y()), left + 1.0f, edge(end.y()));
            }
            for (int y = Math.max(0, (int) Math.ceil(topLeft.y()));
                 y <= Math.min(page.height(), (int) Math.ceil(bottomRight.y())); y++) {
                float top = edge(transform.toScreen(new MapPoint(0.0, y)).y());
                quad(vertices, edge(origin.x()), top, edge(end.x()), top + 1.0f);
            }
        }

        private void quad(VertexConsumer vertices, float left, float top, float right, float bottom) {
            vertices.addVertexWith2DPose(pose, left, top).setColor(color);
            vertices.addVertexWith2DPose(pose, left, bottom).setColor(color);
            vertices.addVertexWith2DPose(pose, right, bottom).setColor(color);
            vertices.addVertexWith2DPose(pose, right, top).setColor(color);
        }
    }
}
