/*
 * Draws the cartography editor canvas in layers: the paper background, then the page with its
 * paint preview, selection polygon and label preview, then page-bounds handles, reference markers,
 * the arrival point, region overlays and projection calibration marks. Each frame it reads the
 * tool controller, paint settings, inspectors and shared client edit state. Apart from the paper
 * and overlay helpers it keeps no state of its own. visiblePage filters a page through the overlay
 * options so that hidden layers are left out.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.editor.CartographyEditClient;
import net.dornerex.veiled.client.editor.ClientWorldBrushState;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.cartography.render.MapPaperRenderer;
import net.dornerex.veiled.client.screen.cartography.render.MapRenderOptions;
import net.dornerex.veiled.client.screen.cartography.support.CartographyEditorOverlays;
import net.dornerex.veiled.client.screen.cartography.support.CartographyReferenceMarker;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.WorldXZ;
import net.dornerex.veiled.map.cartography.raster.PixelSpan;
import net.dornerex.veiled.map.cartography.raster.PixelStroke;
import net.dornerex.veiled.network.payload.cartography.WorldBrushStatePayload;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

final class CartographyCanvasRenderer {
   private final MapPaperRenderer paper = new MapPaperRenderer();
   private final CartographyEditorOverlays overlays = new CartographyEditorOverlays();

   /**
    * Combines the three layer flags with the settings' reference toggle and hidden label
    * categories, and passes the revision straight through to the overlay helper.
    */
   MapPage visiblePage(MapPage page, long revision, CartographySettingsInspector settings, boolean paint, boolean labels, boolean links) {
      return this.overlays
         .visiblePage(
            page,
            revision,
            new CartographyEditorOverlays.Options(
               paint,
               labels,
               links,
               settings.showReferences(),
               settings.hiddenLabelCategories()
            )
         );
   }

   void render(
      GuiGraphicsExtractor graphics,
      Font font,
      MapPage currentPage,
      MapPage source,
      MapCanvasTransform transform,
      UiRect bounds,
      int paperKey,
      long revision,
      LocalPlayer player,
      MapEditorView view,
      MapCanvasToolController tools,
      CartographyPaintSettings paint,
      CartographySettingsInspector settingsInspector,
      CartographyPageInspector pageInspector,
      CartographyElementInspector elementInspector,
      CartographyRegionInspector regionInspector,
      CartographyProjectionInspector projectionInspector,
      boolean projectionMode,
      boolean linkMode,
      boolean labelMode,
      boolean regionMode,
      boolean selectionCurrent,
      boolean showGrid,
      int gridOpacity,
      int mouseX,
      int mouseY
   ) {
      // The paper layer returns mask rectangles that are later handed to MapCanvasRenderer as the
      // paint mask.
      List<UiRect> paintMask = this.paper.extract(graphics, bounds, paperKey);
      MapPage page = currentPage;
      // In projection mode the inspector's preview page replaces the current page before any layer
      // filtering is applied.
      if (projectionMode) {
         page = projectionInspector.previewPage(page);
      }

      // Paint preview priority: the tool's own spans first, then the shared world-brush preview
      // for this page, then a pending pixel edit for this page, and last the hover footprint.
      List<PixelSpan> spans = tools.pixels();
      MapEditorAction.PaintMapPixels pending = CartographyEditClient.pixelPreview();
      WorldBrushStatePayload brush = ClientWorldBrushState.get();
      if (spans.isEmpty() && brush != null && brush.pageId().equals(page.id())) {
         spans = brush.preview();
      }

      if (spans.isEmpty() && pending != null && pending.pageId().equals(page.id())) {
         spans = pending.spans();
      }

      // Hover footprint of the brush when nothing else is being previewed
      if (spans.isEmpty()
         && bounds.contains(mouseX, mouseY)
         && settingsInspector.showPaint()
         && !settingsInspector.lockPaint()
         && (
            tools.tool == MapCanvasToolController.Tool.DRAW
               || tools.tool == MapCanvasToolController.Tool.ERASER
               || tools.tool == MapCanvasToolController.Tool.LINE
               || tools.tool == MapCanvasToolController.Tool.OUTLINE
               || tools.tool == MapCanvasToolController.Tool.RECTANGLE
         )) {
         // The footprint is drawn only when the cursor falls inside the page. It is floored to a
         // whole cell, so a cursor at (12.7, 3.2) stamps cell (12, 3).
         MapPoint cursor = transform.toCanvas(mouseX, mouseY);
         if (cursor.x() >= 0.0 && cursor.y() >= 0.0 && cursor.x() < page.width() && cursor.y() < page.height()) {
            // The eraser previews with colour 0 instead of the paint colour.
            PixelStroke footprint = new PixelStroke(
               page.width(), page.height(), paint.diameter(), tools.tool == MapCanvasToolController.Tool.ERASER ? 0 : paint.color()
            );
            MapPoint cell = new MapPoint(
               Math.clamp(Math.floor(cursor.x()), 0.0, (double)(currentPage.width() - 1)), Math.clamp(Math.floor(cursor.y()), 0.0, (double)(currentPage.height() - 1))
            );
            // A segment from the cell to itself stamps one brush dab of the current diameter.
            footprint.segment(cell, cell);
            spans = footprint.spans(262144);
         }
      }

      // A polygon being moved takes priority over one still being drawn.
      List<MapPoint> polygon = tools.movedPolygon.isEmpty() ? tools.polygon : tools.movedPolygon;
      // In link mode, with a hotspot selected and nothing being moved, the hotspot's outline is
      // shown instead; the first vertex is appended again to close it.
      if (linkMode && !elementInspector.choosingArrival() && elementInspector.selectedHotspot() != null && tools.movedPolygon.isEmpty()) {
         MapHotspot selectedLink = elementInspector.selectedHotspot();
         ArrayList<MapPoint> closed = new ArrayList<>(selectedLink.polygon());
         closed.add(selectedLink.polygon().getFirst());
         polygon = closed;
      }

      // Element preview order: the tool's preview, then the shared edit preview, then the label
      // inspector's preview, but only in label mode with the selection current.
      MapElement preview = tools.preview != null ? tools.preview : CartographyEditClient.preview();
      if (preview == null && labelMode && selectionCurrent) {
         preview = elementInspector.previewLabel();
      }

      page = this.visiblePage(
         page,
         revision,
         settingsInspector,
         settingsInspector.showPaint(),
         settingsInspector.showLabels(),
         settingsInspector.showLinks()
      );
      // While an arrival point is being chosen, the selection highlight and the polygon are
      // hidden; the label preview and paint spans appear only if their layers are shown.
      MapCanvasRenderer.render(
         graphics,
         page,
         transform,
         new MapRenderOptions(
            settingsInspector.showLinks(),
            showGrid,
            elementInspector.choosingArrival() ? null : tools.selection.id(),
            settingsInspector.showLabels() ? preview : null,
            elementInspector.choosingArrival() ? List.of() : polygon,
            player,
            settingsInspector.showPaint() ? spans : List.of(),
            gridOpacity
         ),
         bounds,
         paintMask
      );
      // With no proposed bounds, the whole source page is outlined. Corners are converted to
      // screen space, and the width and height are kept at least 1.
      if (pageInspector.editingBounds() || pageInspector.draggingBounds()) {
         MapPageWindow proposal = pageInspector.previewBounds() == null
            ? new MapPageWindow(0, 0, source.width(), source.height())
            : pageInspector.previewBounds();
         MapPoint a = transform.toScreen(new MapPoint((double)proposal.left(), (double)proposal.top()));
         MapPoint b = transform.toScreen(new MapPoint((double)proposal.right(), (double)proposal.bottom()));
         graphics.outline((int)a.x(), (int)a.y(), Math.max(1, (int)(b.x() - a.x())), Math.max(1, (int)(b.y() - a.y())), -18867);

         for (MapPoint point : List.of(
            new MapPoint((double)proposal.left(), (double)proposal.top()),
            new MapPoint((double)proposal.right(), (double)proposal.top()),
            new MapPoint((double)proposal.right(), (double)proposal.bottom()),
            new MapPoint((double)proposal.left(), (double)proposal.bottom())
         )) {
            // Each corner handle is a 7x7 square from -3 to +4 around the point.
            MapPoint handle = transform.toScreen(point);
            graphics.fill((int)handle.x() - 3, (int)handle.y() - 3, (int)handle.x() + 4, (int)handle.y() + 4, -18867);
         }
      }

      // Reference markers are hidden while an arrival point is being chosen.
      if (settingsInspector.showReferences() && !elementInspector.choosingArrival()) {
         this.overlays.renderReferenceMarkers(graphics, font, page, transform, bounds, CartographyReferenceMarker.from(view));
      }

      if (elementInspector.choosingArrival() && elementInspector.arrivalPoint() != null) {
         // Scissoring keeps the arrival marker inside the canvas bounds.
         graphics.enableScissor(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
         MapPoint position = transform.toScreen(elementInspector.arrivalPoint());
         graphics.fill((int)position.x() - 3, (int)position.y() - 3, (int)position.x() + 4, (int)position.y() + 4, -1808352);
         graphics.disableScissor();
      }

      // A region is flagged when any editor issue refers to the source page's id and to that
      // region's id.
      if (regionMode) {
         List<MapEditorIssueView> issues = view.issues();
         this.overlays
            .renderRegions(
               graphics,
               font,
               page,
               transform,
               bounds,
               regionInspector.overlayState(source),
               region -> issues.stream()
                  .anyMatch(
                     issue -> issue.cartography() != null
                        && issue.cartography().pageId().equals(source.id())
                        && issue.cartography().objectId().equals(region.id())
                  )
            );
      }

      if (projectionMode) {
         graphics.enableScissor(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
         int sampleIndex = 0;

         for (CartographyCalibrationState.Sample sample : projectionInspector.calibrationSamples()) {
            MapPoint position = transform.toScreen(sample.map());
            graphics.fill((int)position.x() - 2, (int)position.y() - 2, (int)position.x() + 3, (int)position.y() + 3, -13205600);
            // Calibration samples are numbered from 1 in the order they were added.
            graphics.text(font, Integer.toString(++sampleIndex), (int)position.x() + 5, (int)position.y(), -13205600, false);
         }

         if (projectionInspector.preview() != null) {
            // For each verification sample, a line runs from where it was placed to where the
            // preview projects its world point, so the line's length shows the fitting error.
            for (CartographyCalibrationState.Sample sample : projectionInspector.verificationSamples()) {
               WorldXZ world = sample.world();
               MapPoint expected = transform.toScreen(sample.map());
               MapPoint projected = transform.toScreen(projectionInspector.preview().project(world.x(), world.z()));
               MapCanvasRenderer.line(graphics, expected, projected, -1808352);
               graphics.outline((int)expected.x() - 3, (int)expected.y() - 3, 7, 7, -1808352);
            }
         }

         if (projectionInspector.preview() != null) {
            // For each calibration sample, a line runs from the page's current projection of the
            // world point to the proposed one, showing how far the new fit moves it.
            for (CartographyCalibrationState.Sample sample : projectionInspector.calibrationSamples()) {
               WorldXZ world = sample.world();
               MapPoint existing = transform.toScreen(source.projection().project(world.x(), world.z()));
               MapPoint proposed = transform.toScreen(projectionInspector.preview().project(world.x(), world.z()));
               MapCanvasRenderer.line(graphics, existing, proposed, -4765740);
               graphics.fill((int)existing.x() - 2, (int)existing.y() - 2, (int)existing.x() + 3, (int)existing.y() + 3, -4765740);
            }
         }

         graphics.disableScissor();
      }
   }
}
