/*
 * Builds the cartography editor's top button row, tool strip, inspector tabs and page list, and
 * later refreshes which of those buttons are enabled and what their tooltips say. The owning
 * screen supplies all state and behaviour through the Port callbacks. Widgets are registered with
 * port.add, and clicks flow back as commit, save or navigation calls. build must run before
 * update, because update works on the undo, redo, save and saveDraft fields that build assigns,
 * and it returns early while they are unset. For a map that is not configured, build stops after
 * the top row and a create button.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.cartography.CartographyWorkspaceState;
import net.dornerex.veiled.client.screen.cartography.support.CartographyToolbarLayout;
import net.dornerex.veiled.client.screen.cartography.viewer.CartographyValidationCache;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class CartographyCanvasToolbar {
    /**
     * Callbacks implemented by the screen; the toolbar reads selection, inspector and
     * page-choosing modes from here on every build rather than caching them.
     */
    interface Port {
        <T extends AbstractWidget> T add(T widget);
        Font font();
        void close();
        void commit(MapEditorAction action);
        void save(MapEditorAction action);
        void fit();
        void more();
        void drafts();
        boolean sizeFailed();
        void retrySize();
        MapCanvasToolController.Tool selectedTool();
        void selectTool(MapCanvasToolController.Tool tool);
        void brushDiameter(int x);
        boolean showPages();
        boolean showInspector();
        CartographyWorkspaceState.Inspector inspector();
        void pages();
        void inspector(CartographyWorkspaceState.Inspector inspector);
        CartographyPageList pageList();
        UiRect pageBounds();
        MapPage source();
        boolean choosingDestination();
        String destinationPageId();
        boolean choosingCopy();
        boolean choosingRedirect();
        String deletingPageId();
        void choosePage(String pageId);
        void rebuildPages();
        void newPage();
    }

    private final Port port;
    /**
     * Kept because update re-evaluates their enabled state and tooltips; every other button is
     * created in build and not referenced again.
     */
    private Button undo;
    private Button redo;
    private Button save;
    private Button saveDraft;

    CartographyCanvasToolbar(Port port) {
        this.port = port;
    }

    void build(int panelW, int panelH, boolean configured, boolean dirty, MapEditorView view) {
        // The layout depends on panel width and the dirty flag; when it reports overflow, the
        // shared fitOrMore slot becomes a more-actions button instead of fit.
        var toolbar = CartographyToolbarLayout.calculate(panelW, dirty);
        button("gui.veiled.back", toolbar.back(), port::close);
        undo = button("screen.veiled.map_editor.undo", toolbar.undo(), () -> port.commit(new MapEditorAction.UndoCartography()));
        redo = button("screen.veiled.map_editor.redo", toolbar.redo(), () -> port.commit(new MapEditorAction.RedoCartography()));
        if (toolbar.overflow()) {
            button("screen.veiled.cartography.more_actions", toolbar.fitOrMore(), port::more);
        } else {
            button("screen.veiled.map.fit", toolbar.fitOrMore(), port::fit);
        }
        saveDraft = button("screen.veiled.cartography.save_draft", toolbar.saveDraft(), () -> port.save(new MapEditorAction.SaveDraft()));
        save = button("screen.veiled.cartography.publish", toolbar.publish(), () -> port.save(new MapEditorAction.Save()));
        // The layout may give no rectangle for local drafts, in which case that button is simply
        // omitted.
        if (toolbar.localDrafts() != null) {
            button("screen.veiled.cartography.local_drafts", toolbar.localDrafts(), port::drafts);
        }
        undo.setTooltip(Tooltip.create(Component.translatable("screen.veiled.map_editor.undo")));
        // Both retry buttons sit on the bottom row, the size retry one slot left of the
        // cartography retry so both can show at once; for panelW 400 they start at x 300 and 202,
        // each 94 wide.
        if (ClientMapEditorState.cartographyStatus() == ClientMapEditorState.CartographyStatus.FAILED) {
            button("screen.veiled.cartography.retry", panelW - 100, panelH - 24, 94,
                    ClientMapEditorState::retryCartography);
        }
        if (port.sizeFailed()) {
            button("screen.veiled.cartography.retry", panelW - 198, panelH - 24, 94, port::retrySize);
        }
        // An unconfigured map gets only a centred 180-wide create button, and the return skips
        // tools, tabs and the page list.
        if (!configured) {
            button("screen.veiled.cartography.create", panelW / 2 - 90, panelH / 2, 180,
                    () -> port.commit(new MapEditorAction.CreateMap()));
            return;
        }
        // Each tool slot is capped at 42 px, otherwise panelW minus 30 is shared evenly across all
        // Tool values; for example 11 values and panelW 330 give 300 / 11 = 27.
        int toolWidth = Math.min(42, (panelW - 30) / MapCanvasToolController.Tool.values().length);
        int x = 6;
        // Tools are laid out left to right in these groups; each button is toolWidth - 2 wide,
        // leaving a 2 px gap, and an extra 6 px separates groups.
        for (var group : new MapCanvasToolController.Tool[][]{
                {MapCanvasToolController.Tool.DRAW, MapCanvasToolController.Tool.ERASER, MapCanvasToolController.Tool.LINE,
                        MapCanvasToolController.Tool.OUTLINE, MapCanvasToolController.Tool.RECTANGLE, MapCanvasToolController.Tool.FILL},
                {MapCanvasToolController.Tool.SELECT, MapCanvasToolController.Tool.TEXT},
                {MapCanvasToolController.Tool.HOTSPOT, MapCanvasToolController.Tool.POLYGON},
                {MapCanvasToolController.Tool.PAN}
        }) {
            for (var tool : group) {
                // Selection is read at build time, so the highlighted tool only changes when the
                // toolbar is rebuilt.
                port.add(new MapToolButton(x, toolWidth - 2, tool, tool == port.selectedTool(), () -> port.selectTool(tool)));
                x += toolWidth;
            }
            x += 6;
        }
        // The brush diameter field is placed only on panels at least 560 wide, 4 px after the last
        // tool group.
        if (panelW >= 560) {
            port.brushDiameter(x + 4);
        }
        // The second row at y 56 is split into six equal columns, the pages button and five
        // inspector tabs; panelW 612 gives pageWidth 100, so the columns start at x 6, 106, 206
        // and so on.
        int pageWidth = (panelW - 12) / 6;
        button("screen.veiled.map.pages", 6, 56, pageWidth - 2, port::pages).active = !port.showPages();
        var tabs = new CartographyWorkspaceState.Inspector[]{CartographyWorkspaceState.Inspector.PAGE,
                CartographyWorkspaceState.Inspector.PROJECTION, CartographyWorkspaceState.Inspector.REGIONS,
                CartographyWorkspaceState.Inspector.SETTINGS, CartographyWorkspaceState.Inspector.WORLD_BRUSH};
        var keys = new String[]{"page_properties", "calibration_tab", "world_regions", "global_settings", "world_brush_tab"};
        for (int index = 0; index < tabs.length; index++) {
            var inspector = tabs[index];
            // A tab is disabled only when it is the inspector currently on screen, that is,
            // inspector shown, pages hidden and the same tab; while the pages panel is open, every
            // tab stays clickable.
            button("screen.veiled.cartography." + keys[index], 6 + pageWidth * (index + 1), 56, pageWidth - 2,
                    () -> port.inspector(inspector)).active =
                    !port.showInspector() || port.showPages() || port.inspector() != inspector;
        }
        var book = ClientMapEditorState.cartography();
        // The page list needs both a loaded book and a current source page.
        if (book != null && port.source() != null) {
            var pageList = port.pageList();
            // While choosing a destination, copy or redirect target, reordering is switched off by
            // setting reorder to null, so clicks in the list pick a page instead of moving one.
            pageList.reorder = port.choosingDestination() || port.choosingCopy() || port.choosingRedirect()
                    ? null : (page, index) -> port.commit(new MapEditorAction.MoveMapPage(page, index));
            if (port.pageBounds() != null) {
                // The highlighted page is the destination while choosing a destination, the page
                // being deleted while choosing a redirect, and the source page otherwise; invalid
                // pages come from the validation cache keyed by session id and draft revision.
                pageList.build(port.pageBounds(), port.font(), book,
                        port.choosingDestination() ? port.destinationPageId()
                                : port.choosingRedirect() ? port.deletingPageId() : port.source().id(),
                        CartographyValidationCache.invalidPages(view.sessionId().toString(), view.draftRevision(), book),
                        port::add, port::choosePage, port::rebuildPages, port::newPage);
            }
        }
    }

    void update(MapEditorView view, boolean dirty, boolean changed, boolean conflicted, boolean gesture) {
        // Saving requires unsaved changes with nothing blocking them: no unapplied form edits, no
        // conflict, no gesture in progress, and no pending or conflicting map editor fields.
        boolean canSave = dirty && !changed && !conflicted && !gesture
                && !ClientMapEditorState.hasPendingMapEditorFields()
                && !ClientMapEditorState.hasMapEditorFieldConflicts();
        if (undo == null) {
            return;
        }
        // Undo and redo also require the dirty flag, not just history from the view.
        undo.active = view.cartography().canUndo() && dirty;
        redo.active = view.cartography().canRedo() && dirty;
        save.active = canSave;
        saveDraft.active = canSave;
        undo.setTooltip(Tooltip.create(Component.translatable("screen.veiled.map_editor.undo")));
        // The shared save tooltip names the first blocking reason in this priority order; only
        // when none applies does it show the publish status with the count of issues whose
        // category is "cartography".
        var tooltip = conflicted ? Component.translatable("screen.veiled.cartography.form_conflict")
                : ClientMapEditorState.hasMapEditorFieldConflicts()
                ? Component.translatable("screen.veiled.cartography.map_editor_conflict")
                : ClientMapEditorState.hasPendingMapEditorFields()
                ? Component.translatable("screen.veiled.cartography.map_editor_pending")
                : changed ? Component.translatable("screen.veiled.cartography.apply_before_save")
                : gesture ? Component.translatable("screen.veiled.cartography.finish_gesture_before_save")
                : Component.translatable("screen.veiled.cartography.publish_status",
                        view.issues().stream().filter(issue -> issue.category().equals("cartography")).count());
        save.setTooltip(Tooltip.create(tooltip));
        saveDraft.setTooltip(Tooltip.create(tooltip));
    }

    private Button button(String key, UiRect rectangle, Runnable action) {
        return button(key, rectangle.left(), rectangle.top(), rectangle.width(), action);
    }

    /**
     * Width is clamped to at least 16 px and height is fixed at 20; the tooltip repeats the label
     * key.
     */
    private Button button(String key, int x, int y, int width, Runnable action) {
        var button = port.add(Button.builder(Component.translatable(key), ignored -> action.run())
                .bounds(x, y, Math.max(16, width), 20).build());
        button.setTooltip(Tooltip.create(Component.translatable(key)));
        return button;
    }
}
