/*
 * Draws one frame of the cartography workspace from a Frame snapshot the screen builds each frame.
 * The renderer keeps no per-frame state, only the collaborators given to its constructor, which it
 * passes on to the canvas renderer. Drawing order matters: background panels first, then the map
 * canvas, then the screen's widgets through the callback, then the page list, panel titles and the
 * scissored inspector. Two status lines at the bottom come last. If the workspace is not
 * configured, only a centred message follows the widgets.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.client.editor.CartographyEditClient;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.EditorSavePresentation;
import net.dornerex.veiled.client.editor.cartography.CartographyWorkspaceState;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.cartography.support.CartographyWorkspaceLayout;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.WorldXZ;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Coordinates one frame of overlays, extracts its owned widgets, and applies the inspector's scissor
 * so object-list rows cannot paint across the divider or the bottom status area.
 */
final class CartographyWorkspaceRenderer {
    private final CartographyCanvasRenderer canvasRenderer;
    private final CartographyPageList pages;
    private final CartographyInspectorWidgets inspectorWidgets;
    private final MapCanvasToolController tools;
    private final CartographyPaintSettings paint;
    private final CartographySettingsInspector settingsInspector;
    private final CartographyPageInspector pageInspector;
    private final CartographyElementInspector elementInspector;
    private final CartographyRegionInspector regionInspector;
    private final CartographyProjectionInspector projectionInspector;

    /**
     * Screen state passed explicitly to the frame renderer.
     */
    record Frame(int width, int height, CartographyWorkspaceLayout layout, boolean configured,
                 MapPage page, MapPage source, MapCanvasTransform transform, UUID editorSession,
                 MapEditorView view, LocalPlayer player, CartographyWorkspaceState.Inspector inspector,
                 long selectionRevision, long documentRevision, boolean showGrid, int gridOpacity, boolean chooseCopy,
                 boolean chooseRedirect, String error, boolean selectingPreviewPosition,
                 boolean formConflict, boolean formsDirty, long documentBytes) {
    }

    CartographyWorkspaceRenderer(CartographyCanvasRenderer canvasRenderer, CartographyPageList pages,
                                 CartographyInspectorWidgets inspectorWidgets, MapCanvasToolController tools,
                                 CartographyPaintSettings paint, CartographySettingsInspector settingsInspector,
                                 CartographyPageInspector pageInspector,
                                 CartographyElementInspector elementInspector,
                                 CartographyRegionInspector regionInspector,
                                 CartographyProjectionInspector projectionInspector) {
        this.canvasRenderer = canvasRenderer;
        this.pages = pages;
        this.inspectorWidgets = inspectorWidgets;
        this.tools = tools;
        this.paint = paint;
        this.settingsInspector = settingsInspector;
        this.pageInspector = pageInspector;
        this.elementInspector = elementInspector;
        this.regionInspector = regionInspector;
        this.projectionInspector = projectionInspector;
    }

    /**
     * The frame's layout must be non-null, and error must be non-null because the status logic
     * calls isEmpty on it. When a page is set, transform must be non-null, since the status
     * summary reads its scale without a check.
     */
    void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, Frame frame,
                Runnable renderWidgets) {
        int width = frame.width();
        int height = frame.height();
        CartographyWorkspaceLayout layout = frame.layout();
        boolean configured = frame.configured();
        MapPage page = frame.page();
        MapPage source = frame.source();
        MapCanvasTransform transform = frame.transform();
        UUID editorSession = frame.editorSession();
        MapEditorView view = frame.view();
        LocalPlayer player = frame.player();
        CartographyWorkspaceState.Inspector inspector = frame.inspector();
        long selectionRevision = frame.selectionRevision();
        long documentRevision = frame.documentRevision();
        boolean showGrid = frame.showGrid();
        int gridOpacity = frame.gridOpacity();
        boolean chooseCopy = frame.chooseCopy();
        boolean chooseRedirect = frame.chooseRedirect();
        String error = frame.error();
        boolean selectingPreviewPosition = frame.selectingPreviewPosition();
        boolean formConflict = frame.formConflict();
        boolean formsDirty = frame.formsDirty();
        long documentBytes = frame.documentBytes();
        // A dark bar 80 px tall across the top and a 24 px strip at the bottom, which holds the
        // two status lines drawn at height-23 and height-11.
        graphics.fill(0, 0, width, 80, 0xD0181D19);
        graphics.fill(0, height - 24, width, height, 0xD0181D19);
        // The pages and inspector panels are optional; a null rect means the panel is hidden and
        // gets no background.
        for (UiRect bounds : new UiRect[]{layout.pages(), layout.inspector()}) {
            if (bounds != null)
                graphics.fill(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), 0xE01C211D);
        }
        // The canvas is drawn only when there is something to show. The editor session and page id
        // are folded into one hash, and the revision is -1 when no view exists. The inspector
        // comparisons tell the canvas which overlay mode is open, and the revision equality tells
        // it whether the selection matches the current document.
        if (configured && page != null && transform != null)
            canvasRenderer.render(graphics, font, page, source, transform, layout.canvas(),
                    Objects.hash(editorSession, page.id()),
                    view == null ? -1 : view.cartography().revision(),
                    player, view, tools, paint, settingsInspector, pageInspector, elementInspector,
                    regionInspector, projectionInspector, inspector == CartographyWorkspaceState.Inspector.PROJECTION,
                    inspector == CartographyWorkspaceState.Inspector.LINK,
                    inspector == CartographyWorkspaceState.Inspector.LABEL,
                    inspector == CartographyWorkspaceState.Inspector.REGIONS, selectionRevision == documentRevision, showGrid, gridOpacity, mouseX, mouseY);

        // Widgets run after the canvas so they paint over the map.
        renderWidgets.run();
        if (layout.pages() != null) pages.extract(graphics, font);
        // The map's display name appears only on wide screens and is cut to width-390 px. For
        // example, at width 800 it may use 410 px starting at x 202.
        if (view != null && width >= 560)
            graphics.text(font, font.plainSubstrByWidth(view.displayName(), width - 390), 202, 12, 0xFFDCCDA7, false);
        // Without a configured map, the page list and widgets are still shown, but the titles,
        // inspector and both status lines are skipped.
        if (!configured) {
            graphics.centeredText(font, Component.translatable("screen.veiled.map.no_map"), width / 2, height / 2 - 20, 0xFFFFFFFF);
            return;
        }
        // The pages title follows the first active mode: link destination, then copy, then
        // redirect, and otherwise the plain heading.
        if (layout.pages() != null)
            graphics.text(font, Component.translatable(elementInspector.choosingDestination() ? "screen.veiled.cartography.link_target"
                            : chooseCopy ? "screen.veiled.cartography.copy_drawing"
                            : chooseRedirect ? "screen.veiled.cartography.redirect_choose_page" : "screen.veiled.map.pages"),
                    layout.pages().left() + 4, layout.pages().top() + 3, 0xFFDCCDA7, false);
        if (layout.inspector() != null) {
            UiRect bounds = layout.inspector();
            // Clipping starts 18 px below the inspector's top, so rows cannot paint over the
            // title. The title is drawn after disableScissor so it is not clipped itself.
            graphics.enableScissor(bounds.left(), bounds.top() + 18, bounds.right(), bounds.bottom());
            inspectorWidgets.render(graphics, mouseX, mouseY);
            graphics.disableScissor();
            graphics.text(font, Component.translatable("screen.veiled.cartography.properties"),
                    bounds.left() + 6, bounds.top() + 3, 0xFFFFFFFF, false);
        }

        // Status precedence: error, then the preview-position prompt, form conflict, loading or
        // load failure, and stale selection for link and label. A page summary is the last resort.
        // Each later check runs only while status is still empty.
        String status = error;
        if (selectingPreviewPosition && status.isEmpty())
            status = Component.translatable("screen.veiled.cartography.preview_position_prompt").getString();
        if (status.isEmpty() && formConflict)
            status = Component.translatable("screen.veiled.cartography.form_conflict").getString();
        if (status.isEmpty() && !ClientMapEditorState.cartographyReady()) {
            status = Component.translatable(ClientMapEditorState.cartographyStatus()
                        == ClientMapEditorState.CartographyStatus.FAILED
                    ? "screen.veiled.cartography.load_failed" : "screen.veiled.map.loading").getString();
        }
        if (status.isEmpty() && (inspector == CartographyWorkspaceState.Inspector.LINK
                || inspector == CartographyWorkspaceState.Inspector.LABEL)
                && selectionRevision != documentRevision) {
            status = Component.translatable("error.veiled.map.editor_action_stale").getString();
        }
        // Example summary: the page name cut to a quarter of the width, the tool's lowercased name
        // used in a translation key, and the zoom, so scale 1.5 shows "150%".
        if (status.isEmpty() && page != null)
            status = font.plainSubstrByWidth(page.displayName(), width / 4)
                    + " | " + Component.translatable("screen.veiled.cartography." + tools.tool.name()
                    .toLowerCase(Locale.ROOT)).getString()
                    + " | " + Math.round(transform.scale() * 100) + "%";
        // In the projection inspector this replaces whatever status was chosen unless an error is
        // set, including the prompt and loading messages. It shows the player's X/Z, the projected
        // pixel, and whether that pixel is inside the page.
        if (error.isEmpty() && inspector == CartographyWorkspaceState.Inspector.PROJECTION && page != null && player != null) {
            MapPoint projected = page.projection().project(player.getX(), player.getZ());
            status = "%s | X/Z %.1f, %.1f | pixel %.1f, %.1f | %s".formatted(page.displayName(),
                    player.getX(), player.getZ(), projected.x(), projected.y(),
                    Component.translatable(CartographyValidator.inside(page, projected)
                            ? "screen.veiled.cartography.position_inside" : "screen.veiled.cartography.position_outside").getString());
        }
        // The cursor readout is appended to whichever status won. Floor makes negative fractions
        // fall into the lower cell, so x -0.3 reads as cell -1.
        if (page != null && transform != null && layout.canvas().contains(mouseX, mouseY)) {
            MapPoint cell = transform.toCanvas(mouseX, mouseY);
            WorldXZ world = page.projection().unproject(cell);
            status += " | cell %d,%d | X/Z %.1f,%.1f".formatted((int) Math.floor(cell.x()),
                    (int) Math.floor(cell.y()), world.x(), world.z());
        }
        // The second line stays empty when there is no view.
        String syncStatus = "";
        if (view != null) {
            // The save phrase is chosen as saving, then pending edits, then accepted, and receives
            // documentRevision as its argument.
            syncStatus = Component.translatable(view.saving() ? "screen.veiled.cartography.saving"
                    : CartographyEditClient.pending() ? "screen.veiled.cartography.pending"
                    : "screen.veiled.cartography.accepted", documentRevision).getString();
            Component saveProgress = EditorSavePresentation.text(ClientMapEditorState.saveProgress());
            // When save progress text exists, it replaces the saving/pending/accepted phrase but
            // keeps the flags appended after it.
            if (saveProgress != null) syncStatus = saveProgress.getString();
            syncStatus += " | " + Component.translatable(view.dirty() ? "screen.veiled.cartography.unsaved"
                    : "screen.veiled.cartography.saved").getString();
            if (view.cartography().unpublished())
                syncStatus += " | " + Component.translatable("screen.veiled.cartography.unpublished").getString();
            if (formsDirty)
                syncStatus += " | " + Component.translatable("screen.veiled.cartography.local_input").getString();
            if (!view.editorNames().isEmpty())
                syncStatus += " | " + Component.translatable("screen.veiled.cartography.editors_present",
                        String.join(", ", view.editorNames())).getString();
            // A negative byte count skips this part. Otherwise size is shown in whole KiB against
            // 4096, so 3,000,000 bytes reads as 2929.
            if (documentBytes >= 0) {
                syncStatus += " | " + Component.translatable("screen.veiled.cartography.size_budget",
                        documentBytes / 1024, 4096).getString();
            }
        }
        // Both lines are cut to width-12 px so they stay inside the 6 px margins.
        graphics.text(font, font.plainSubstrByWidth(status, width - 12), 6, height - 23, 0xFFDCCDA7, false);
        graphics.text(font, font.plainSubstrByWidth(syncStatus, width - 12), 6, height - 11, 0xFFDCCDA7, false);
    }
}
