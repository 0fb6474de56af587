/*
 * Builds a Minecraft screen for editing the map draft held in ClientMapEditorState, rebuilding
 * every widget from the current view each time init runs. init reads the view and resolves the
 * selected editor target among choices(). It then lays out the header, tab buttons, the active
 * tab's content and the footer; content comes from panels that add widgets and labels through
 * callbacks, and content widgets are clipped to the scrolled content area. Tab switches, search
 * edits, scrolling and issue focus all go through refresh, which remembers focus, clears widgets
 * and reruns init. tick polls the shared state and refreshes when it no longer matches the
 * snapshot init took; rendering draws the stored labels, the header and a status line.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.EditorSavePresentation;
import net.dornerex.veiled.client.editor.MapEditorTools;
import net.dornerex.veiled.client.editor.validation.EditorValidationWorklist;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.panorama.ClientPanoramas;
import net.dornerex.veiled.client.panorama.PanoramaCaptureScreen;
import net.dornerex.veiled.client.panorama.PanoramaPreviewScreen;
import net.dornerex.veiled.client.screen.cartography.workspace.MapCanvasEditorScreen;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.authoring.target.EditorTargetKind;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.spatial.SpatialEditorTarget;
import net.dornerex.veiled.network.payload.setup.map.PanoramaProtocol;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.dornerex.veiled.network.view.cartography.MapEditorRegionView;
import net.dornerex.veiled.network.view.cartography.MapEditorSlotView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class MapEditorScreen extends Screen {
    /**
     * Pairs an editor target with its display label and the region view read for it; init and
     * showPendingField match choices by their target.
     */
    record Choice(EditorTarget target, Component label, MapEditorRegionView region) {}
    private final MapEditorFields fields = new MapEditorFields();
    /**
     * The bindings get choices as a method reference, so they read the list from the current view
     * each time they call it, not from a snapshot.
     */
    private final MapEditorFieldBindings bindings = new MapEditorFieldBindings(fields, this::choices);
    private MapEditorGeometryPanel geometry;
    /**
     * revision, issueOffset, displayedView and panoramaBusy are snapshots set in init; tick
     * compares each with live state and refreshes when any differs.
     */
    private long revision;
    private int issueOffset;
    private MapEditorView displayedView;
    private boolean panoramaBusy;
    /**
     * Null until the first init; after that it lets init detect that the client has moved to a
     * different editing session.
     */
    private UUID sessionId;
    /**
     * Kept across rebuilds so the rules filter survives refresh; showPendingField also sets it to
     * narrow the list to one setting.
     */
    private String settingQuery = "";
    /**
     * Both search boxes are reset to null in each init and reassigned by whichever panel creates
     * them during that build.
     */
    private EditBox settingSearch;
    private EditBox validationSearch;
    private final VerticalScrollState scroll = new VerticalScrollState();
    /**
     * Height of the tab content measured from its scrolled start, used as the scroll range for
     * clamping and scrolling.
     */
    private int contentHeight;
    private Component selectedLabel;
    private Component headerLabel;
    private record FieldLabel(Component text, int x, int y) {}
    /**
     * Filled by the builders during init and drawn at render time inside the content scissor;
     * cleared at the start of each init so rebuilds do not stack duplicates.
     */
    private final List<FieldLabel> labels = new ArrayList<>();
    private MapEditorTab activeTab = MapEditorTab.LOCATIONS;
    private MapEditorLayout layout;
    /**
     * Widgets added after the header and tab buttons but before the footer; only these get
     * visibility clipping and are disabled while saving.
     */
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    public MapEditorScreen() { super(Component.translatable("screen.veiled.map_editor.title")); }
    public boolean hasPendingLocalChanges() { return this.fields.hasPending(); }
    public boolean hasLocalConflicts() { return !this.fields.conflicts().isEmpty(); }

    /**
     * Day spawn always comes first, and lobby maps stop there. Other maps add the meeting area,
     * then a house and a seat for each slot in slot order, then one entry per execution position.
     * Labels are 1-based while targets keep the 0-based index. Example: a non-lobby view with two
     * slots and one execution position yields 2 + 2×2 + 1 = 7 choices. With no view the list is
     * empty.
     */
    List<Choice> choices() {
        MapEditorView view = ClientMapEditorState.view();
        if (view == null) return List.of();
        ArrayList<Choice> values = new ArrayList<>();
        values.add(new Choice(EditorTarget.daySpawn(), Component.translatable("screen.veiled.map_editor.day_spawn"), view.daySpawn()));
        if (view.kind() == MapKind.LOBBY) return List.copyOf(values);
        values.add(new Choice(EditorTarget.meetingArea(), Component.translatable("screen.veiled.map_editor.meeting_area"), view.meetingArea()));
        for (MapEditorSlotView slot : view.slots()) {
            values.add(new Choice(
                    new EditorTarget(EditorTargetKind.HOUSE, slot.index()),
                    Component.translatable("screen.veiled.map_editor.house", slot.index() + 1),
                    slot.house()
            ));
            values.add(new Choice(
                    new EditorTarget(EditorTargetKind.SEAT, slot.index()),
                    Component.translatable("screen.veiled.map_editor.seat", slot.index() + 1),
                    slot.seat()
            ));
        }
        for (int index = 0; index < view.executionPositions().size(); index++) {
            values.add(new Choice(
                    new EditorTarget(EditorTargetKind.EXECUTION, index),
                    Component.translatable("screen.veiled.map_editor.execution", index + 1),
                    view.executionPositions().get(index)
            ));
        }
        return List.copyOf(values);
    }

    @Override
    protected void init() {
        // Each call works from the latest view, so a rebuild always reflects the current draft.
        MapEditorView view = ClientMapEditorState.view();
        List<Choice> choices = choices();
        // With no view there is nothing to edit, so the screen closes instead of building widgets.
        if (view == null || choices.isEmpty()) { onClose(); return; }
        // A view from another session means the draft this screen was built for is gone, so
        // control passes to the panel screen instead of rebuilding.
        if (sessionId != null && !sessionId.equals(view.sessionId())) { this.minecraft.gui.setScreen(ClientMapEditorState.panel()); return; }
        sessionId = view.sessionId();
        // Lobby maps get no ordering tab button, so a leftover ORDERING selection falls back to
        // LOCATIONS.
        if (view.kind() == MapKind.LOBBY && activeTab == MapEditorTab.ORDERING) activeTab = MapEditorTab.LOCATIONS;
        revision = view.viewRevision();
        issueOffset = view.evidence().offset(); displayedView = view;
        panoramaBusy = ClientPanoramas.busy();
        // Defaults to the first choice, the day spawn, when the stored target is not in the
        // current list, for example after its slot was removed; the resolved target is then
        // written back so shared state matches what is shown.
        int index = 0;
        EditorTarget selectedTarget = ClientMapEditorState.selectedTarget();
        for (int i = 0; i < choices.size(); i++) if (choices.get(i).target().equals(selectedTarget)) { index = i; break; }
        Choice selected = choices.get(index);
        ClientMapEditorState.select(selected.target());
        selectedLabel = Component.translatable("screen.veiled.map_editor.editing", selected.label());
        // Labels are cleared before any builder below adds new ones.
        labels.clear(); fields.begin();
        // Left edge of a 300-pixel column centred on the screen; the footer buttons and the
        // cartography rows span exactly this width.
        int x = this.width / 2 - 150;
        // Created once and kept across rebuilds; its port sends widgets through
        // addRenderableWidget so they join children(), and sends labels into the list drawn at
        // render. Its widgets are reset on every pass.
        if (geometry == null) geometry = new MapEditorGeometryPanel(this.font, fields, new MapEditorGeometryPanel.Port() {
            @Override public <T extends AbstractWidget> T add(T widget) { return addRenderableWidget(widget); }
            @Override public void label(Component text, int x, int y) { labels.add(new FieldLabel(text, x, y)); }
            @Override public void applyField(String key, MapEditorAction action) { bindings.applyField(key, action); }
            @Override public void send(MapEditorAction action) { MapEditorTools.send(action); }
            @Override public void close() { onClose(); }
        });
        geometry.resetWidgets();
        settingSearch = null;
        validationSearch = null;
        // Recomputed from the current screen size on every pass, so resizing re-lays out tabs,
        // content and footer.
        this.layout = MapEditorLayout.calculate(this.width, this.height);
        bindings.reconcileFields(view);
        buildHeader(view);
        buildTabNavigation();
        // Content starts above the content area's top by the scroll offset, so scrolling shifts
        // every content widget up by that many pixels.
        int start = layout.content().top() - scroll.offset();
        // Everything added after this point, up to the footer, counts as content for clipping and
        // disabling.
        int firstContent = children().size();
        // Conflict rows are built first at start, and the y they return feeds the tab builder, so
        // the tab content sits below any conflicts.
        int y = buildActiveTab(view, selected, x, bindings.buildConflicts(x, start, this.font,
                button -> addRenderableWidget(button), (text, lx, ly) -> labels.add(new FieldLabel(text, lx, ly)), this::refresh));
        // Example: content starting at 40 whose builders end at y 400 gives a content height of
        // 360.
        contentHeight = y - start;
        contentWidgets.clear();
        for (int i = firstContent; i < children().size(); i++) if (children().get(i) instanceof AbstractWidget widget) contentWidgets.add(widget);
        buildFooter(view, x);
        // Assuming the rebuilt content has the same height, the second pass finds the offset
        // already clamped, so the recursion below stops after one level.
        int offset = scroll.offset();
        scroll.clamp(contentHeight, layout.content().height());
        // Clamping moved the offset, so rebuild with widgets at the clamped position.
        if (scroll.offset() != offset) { clearWidgets(); init(); return; }
        // A content widget is shown only when it lies wholly inside the content area. Example:
        // with the content top at 40, a 20-pixel widget at y 30 is hidden rather than drawn
        // partly.
        for (AbstractWidget widget : contentWidgets) widget.visible = widget.getY() >= layout.content().top()
                && widget.getY() + widget.getHeight() <= layout.content().bottom();
        // While a save is in progress all content widgets are disabled; the footer's undo and redo
        // check saving on their own.
        if (view.saving()) for (AbstractWidget widget : contentWidgets) widget.active = false;
        // Focus that fields remembered before the rebuild is restored only onto a box that is
        // still visible, so a scrolled-out box does not take key input.
        EditBox focused = fields.focusedBox();
        if (focused != null && focused.visible) this.setFocused(focused);
    }

    private void buildHeader(MapEditorView view) {
        // Shows the display name, the draft revision and whether the draft is saved or unsaved.
        headerLabel = Component.translatable("hud.veiled.map_editor.revision", view.displayName(),
                view.draftRevision(), Component.translatable(view.dirty() ? "hud.veiled.map_editor.unsaved" : "hud.veiled.map_editor.saved"));
    }

    private void buildTabNavigation() {
        // Screens narrower than 480 pixels wrap the tabs into 4 columns, with rows 24 pixels
        // apart. Position comes from the tab's ordinal, so a tab with ordinal 5 lands in column 1
        // of row 1, and skipping ORDERING on lobby maps leaves a gap instead of shifting later
        // tabs.
        int columns = this.width < 480 ? 4 : MapEditorTab.values().length;
        int tabWidth = layout.tabs().width() / columns;
        for (MapEditorTab tab : MapEditorTab.values()) {
            if (tab == MapEditorTab.ORDERING && ClientMapEditorState.view().kind() == MapKind.LOBBY) continue;
            Button button = addRenderableWidget(Button.builder(Component.translatable(tab.translationKey()), ignored -> selectTab(tab))
                    .bounds(layout.tabs().left() + (tab.ordinal() % columns) * tabWidth, layout.tabs().top()
                            + (tab.ordinal() / columns) * 24, tabWidth - 3, 20).build());
            // The current tab's button is disabled; it also serves as the indicator of which tab
            // is open.
            button.active = tab != activeTab;
        }
    }

    private int buildActiveTab(MapEditorView view, Choice selected, int x, int y) {
        // Built on every pass because the locations, ordering and validation tabs all use it. The
        // validation search callback sets the query, requests the first page, resets scrolling and
        // rebuilds. Because the rebuild replaces the box, focus goes to the new instance, with the
        // cursor capped at the text length.
        MapEditorReviewPanel review = new MapEditorReviewPanel(this.font, button -> addRenderableWidget(button),
                (text, lx, ly) -> labels.add(new FieldLabel(text, lx, ly)), this::choices, this::focusIssue,
                this::confirmRemoval, this::refresh, this::onClose, box -> { validationSearch = box; addRenderableWidget(box); },
                (value, cursor) -> { ClientMapEditorState.validation().query(value);
                    ClientMapEditorState.validation().requestPage(view, 0); scroll.reset(); refresh();
                    if (validationSearch != null) { setFocused(validationSearch);
                        validationSearch.setCursorPosition(Math.min(cursor, value.length())); } });
        return switch (activeTab) {
            case LOCATIONS -> {
                // Each step continues from the y the previous one returned: navigation buttons,
                // location fields, location actions, then review overlays.
                y = MapEditorLocationNavigation.build(view, selected, x, y, button -> addRenderableWidget(button),
                        () -> this.minecraft.gui.setScreen(new MapEditorSpatialScreen(this, null)),
                        () -> this.minecraft.gui.setScreen(new MapEditorMarkerScreen(this)),
                        () -> this.minecraft.gui.setScreen(new MapOverviewScreen(this)), target -> {
                            // The cartography editor is pointed at the world target before it is
                            // shown, so it opens on that target.
                            MapCanvasEditorScreen editor = ClientMapEditorState.cartographyPanel(this);
                            editor.focusWorldTarget(target); this.minecraft.gui.setScreen(editor);
                        });
                y = geometry.buildLocationFields(selected, x, y);
                y = geometry.buildLocationActions(selected, x, y);
                yield review.buildOverlays(x, y);
            }
            // Acoustic controls come first and the play-area controls continue below them.
            case PLAY_AREA -> { y = geometry.buildAcoustic(x, y); yield geometry.buildPlayAreaTab(view, x, y); }
            case RULES -> new MapEditorRulesPanel(this.font, fields, new MapEditorRulesPanel.Port() {
                @Override public <T extends AbstractWidget> T add(T widget) { return addRenderableWidget(widget); }
                @Override public void label(Component text, int lx, int ly) { labels.add(new FieldLabel(text, lx, ly)); }
                @Override public void applyField(String key, MapEditorAction action) { bindings.applyField(key, action); }
                @Override public String query() { return settingQuery; }
                @Override public void searchBox(EditBox box) { settingSearch = box; }
                // A new query resets scrolling and rebuilds, then moves focus and the cursor onto
                // the rebuilt search box, since refresh creates a fresh one.
                @Override public void searchChanged(String value, int cursor) { settingQuery = value; scroll.reset();
                    refresh(); setFocused(settingSearch); settingSearch.setCursorPosition(Math.min(cursor, value.length())); }
            }).build(view, x, y);
            case ORDERING -> review.buildOrderingTab(view, x, y);
            case CARTOGRAPHY -> buildCartographyTab(view, x, y);
            case VALIDATION -> review.buildValidationTab(view, x, y);
            // The save tab also receives showPendingField, so it can jump to a field whose local
            // edits are not yet applied.
            case SAVE -> new MapEditorPublicationControls(this.font, button -> addRenderableWidget(button),
                    (text, lx, ly) -> labels.add(new FieldLabel(text, lx, ly)), fields, layout, this, title, this::children,
                    screen -> minecraft.gui.setScreen(screen), bindings::fieldName, this::showPendingField, this::refresh)
                    .buildSaveTab(view, x, y);
        };
    }

    /**
     * Label rows advance 18 pixels and button rows 26. The page-count row appears only when
     * cartography is configured, so the buttons shift up by 18 otherwise.
     */
    private int buildCartographyTab(MapEditorView view, int x, int y) {
        labels.add(new FieldLabel(Component.translatable(view.cartography().configured()
                ? "screen.veiled.cartography.configured" : "screen.veiled.map.no_map"), x, y));
        y += 18;
        if (view.cartography().configured()) {
            labels.add(new FieldLabel(Component.translatable("screen.veiled.cartography.page_count",
                    view.cartography().pages().size()), x, y));
            y += 18;
        }
        this.addRenderableWidget(Button.builder(Component.translatable(view.cartography().configured()
                        ? "screen.veiled.cartography.open_editor" : "screen.veiled.cartography.create"),
                ignored -> this.minecraft.gui.setScreen(ClientMapEditorState.cartographyPanel(this))).bounds(x, y, 300, 20).build());
        y += 26;
        // Starts a panorama edit with the player's current yaw, then opens the capture screen; the
        // label switches to retake once a panorama exists, and the button is disabled while a
        // panorama operation is busy.
        this.addRenderableWidget(Button.builder(Component.translatable(view.panorama() == null
                ? "panorama.veiled.capture" : "panorama.veiled.retake"), ignored ->
                        { ClientPanoramas.edit(PanoramaProtocol.Action.BEGIN, this.minecraft.player.getYRot());
                            this.minecraft.gui.setScreen(new PanoramaCaptureScreen(this)); })
                .bounds(x, y, 300, 20).build()).active = !ClientPanoramas.busy();
        y += 26;
        // Preview and remove share one row of two 145-pixel buttons with a 10-pixel gap, filling
        // the 300-pixel column; both need an existing panorama.
        this.addRenderableWidget(Button.builder(Component.translatable("panorama.veiled.preview"),
                        ignored -> this.minecraft.gui.setScreen(new PanoramaPreviewScreen(this, view.panorama(), true)))
                .bounds(x, y, 145, 20).build()).active = view.panorama() != null;
        this.addRenderableWidget(Button.builder(Component.translatable("panorama.veiled.remove"),
                        ignored -> ClientPanoramas.edit(PanoramaProtocol.Action.REMOVE, 0.0F))
                .bounds(x + 155, y, 145, 20).build()).active = view.panorama() != null && !ClientPanoramas.busy();
        return y + 26;
    }

    private void buildFooter(MapEditorView view, int x) {
        int y = layout.footer().top();
        // Shown only outside the validation tab while a validation selection exists, placed 22
        // pixels above the footer row.
        if (activeTab != MapEditorTab.VALIDATION && ClientMapEditorState.validation().hasSelection()) {
            Button back = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.return_validation"), ignored -> {
                // The first refresh builds the validation tab so contentHeight matches it;
                // scrollTo can then clamp the stored offset against the right height, and the
                // second refresh places widgets at that offset.
                activeTab = MapEditorTab.VALIDATION; scroll.reset(); refresh();
                scroll.scrollTo(ClientMapEditorState.validation().scrollOffset(layout.content().top()), contentHeight, layout.content().height());
                refresh();
            }).bounds(x, y - 22, 140, 20).build());
            // The state name is lowercased with Locale.ROOT, so the translation key is the same
            // under every system locale.
            back.setTooltip(Tooltip.create(Component.translatable(
                    "screen.veiled.map_editor.validation_state." + ClientMapEditorState.validation().state(view).name().toLowerCase(Locale.ROOT))));
        }
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.close_panel"), ignored -> onClose())
                .bounds(x, y, 140, 20).build());
        Button undo = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.undo"),
                button -> MapEditorTools.send(new MapEditorAction.Undo())).bounds(x + 145, y, 75, 20).build());
        // Undo and redo are disabled while saving; the undo tooltip names the author of the change
        // it would undo.
        undo.active = view.canUndo() && !view.saving();
        undo.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.undo_author", view.undoAuthor())));
        Button redo = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.redo"),
                button -> MapEditorTools.send(new MapEditorAction.Redo())).bounds(x + 225, y, 75, 20).build());
        redo.active = view.canRedo() && !view.saving();
    }

    /**
     * Routes a pending field key to its tab. A "setting:" key opens RULES with the query set to
     * the id after the prefix, and area, minY and maxY open PLAY_AREA. Any other key opens
     * LOCATIONS and selects the choice whose target's string form follows a colon at the end of
     * the key.
     */
    private void showPendingField(String key) {
        if (key.equals("name") || key.startsWith("setting:")) {
            activeTab = MapEditorTab.RULES;
            if (key.startsWith("setting:")) settingQuery = key.substring("setting:".length());
        } else if (key.equals("area") || key.equals("minY") || key.equals("maxY")) activeTab = MapEditorTab.PLAY_AREA;
        else { activeTab = MapEditorTab.LOCATIONS; choices().stream().filter(choice -> key.endsWith(":" + choice.target()))
                .findFirst().ifPresent(choice -> ClientMapEditorState.select(choice.target())); }
        // Rebuilding at scroll offset 0 first makes the focused box's y equal its distance below
        // the content top.
        scroll.reset(); refresh(); fields.focus(key);
        // That distance becomes the new scroll offset, and the second rebuild places the box at
        // the top of the content area.
        EditBox box = fields.focusedBox(); if (box != null) { scroll.scrollTo(box.getY() - layout.content().top(), contentHeight, layout.content().height()); clearWidgets(); this.init(); }
    }

    /**
     * Re-selecting the open tab keeps its scroll position; switching resets it.
     */
    private void selectTab(MapEditorTab next) {
        if (activeTab == next) return;
        activeTab = next; scroll.reset(); refresh();
    }

    /**
     * Records the selection with the current scroll offset and content top, which the footer's
     * return button later restores. Navigation continues only when the worklist reports the issue
     * as REPORTED. Checks run in order and the first match wins, so an issue with both a location
     * and a target opens PLAY_AREA.
     */
    private void focusIssue(MapEditorIssueView issue) {
        MapEditorView view = ClientMapEditorState.view();
        if (view == null) return;
        ClientMapEditorState.validation().select(view, issue, scroll.offset(), layout.content().top());
        if (ClientMapEditorState.validation().state(view) != EditorValidationWorklist.State.REPORTED) return;
        String prefix = "gameDefaults.";
        if (issue.path().startsWith(prefix)) {
            String settingId = issue.path().substring(prefix.length());
            // Ids missing from the settings catalog fall through to the general routing below.
            if (GameSettingCatalog.all().stream().anyMatch(setting -> setting.id().equals(settingId))) {
                showPendingField("setting:" + settingId);
                return;
            }
        }
        SpatialEditorTarget spatial = SpatialEditorTarget.fromPath(issue.path());
        if (spatial != null) {
            this.minecraft.gui.setScreen(new MapEditorSpatialScreen(this, spatial));
            return;
        }
        // Cartography issues open the canvas editor already focused on the issue.
        if (issue.category().equals("cartography")) {
            MapCanvasEditorScreen editor = ClientMapEditorState.cartographyPanel(this);
            editor.focusIssue(issue);
            this.minecraft.gui.setScreen(editor);
            return;
        }
        if (issue.location() != null) {
            ClientMapEditorState.focusIssue(issue);
            activeTab = MapEditorTab.PLAY_AREA;
        } else if (issue.target() != null) {
            ClientMapEditorState.select(issue.target());
            activeTab = MapEditorTab.LOCATIONS;
        } else if (issue.path().contains("playArea") || issue.path().contains("vertical") || issue.category().equals("world"))
            activeTab = MapEditorTab.PLAY_AREA;
        else if (issue.path().contains("slot") || issue.path().contains("execution")) activeTab = MapEditorTab.ORDERING;
        else activeTab = MapEditorTab.RULES;
        scroll.reset(); refresh();
    }

    /**
     * The dialog returns to this screen on either answer. The view captured when the dialog opened
     * is compared with the current one, and any change of session or draft revision shows an error
     * instead of sending the removal, since the index was shown against the older draft. The
     * message shows the index 1-based.
     */
    private void confirmRemoval(EditorTarget target, boolean execution) {
        MapEditorView view = ClientMapEditorState.view();
        if (view == null) return;
        String key = "screen.veiled.map_editor.remove_" + (execution ? "execution" : "slot");
        this.minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            this.minecraft.gui.setScreen(this);
            if (!confirmed) return;
            MapEditorView current = ClientMapEditorState.view();
            if (current == null || !current.sessionId().equals(view.sessionId())
                    || current.draftRevision() != view.draftRevision()) {
                ClientUiState.showError("map_editor_remove", Component.translatable("screen.veiled.map_editor.title"),
                        Component.translatable("screen.veiled.map_editor.stale_confirmation"), List.of());
                return;
            }
            MapEditorTools.send(execution ? new MapEditorAction.RemoveExecution(target.index())
                    : new MapEditorAction.RemoveSlot(target.index()));
        }, Component.translatable(key + ".title"), Component.translatable(key + ".message", target.index() + 1)));
    }
    /**
     * Focus is recorded with fields before closing, the same step refresh takes before a rebuild.
     */
    @Override public void onClose() { fields.rememberFocus(this.getFocused()); this.minecraft.gui.setScreen(null); }
    @Override public void clearFocus() { fields.rememberFocus(this.getFocused()); super.clearFocus(); }
    /**
     * When a restored EditBox already holds focus, the default initial focus is skipped so it does
     * not take that focus away.
     */
    @Override protected void setInitialFocus() { if (!(this.getFocused() instanceof EditBox)) super.setInitialFocus(); }
    /**
     * Whether the setting search is focused, and its cursor, are read before the rebuild replaces
     * the box. Afterwards focus moves to the new box with the cursor capped at the query length,
     * and the highlight is collapsed onto the cursor so no text is selected.
     */
    private void refresh() {
        boolean searching = settingSearch != null && getFocused() == settingSearch;
        int cursor = searching ? settingSearch.getCursorPosition() : 0;
        fields.rememberFocus(this.getFocused()); this.clearWidgets(); this.init();
        if (searching && settingSearch != null && settingSearch.visible) { this.setFocused(settingSearch);
            settingSearch.setCursorPosition(Math.min(cursor, settingQuery.length())); settingSearch.setHighlightPos(settingSearch.getCursorPosition()); }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling is handled only over the content area and only when the scroll state reports a
        // change; a full rebuild then repositions the content widgets.
        if (layout != null && layout.content().contains(mouseX, mouseY) && scroll.scroll(vertical, contentHeight, layout.content().height())) {
            refresh();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public void tick() {
        // A missing view means editing has ended, so the screen closes.
        if (ClientMapEditorState.view() == null) { this.onClose(); return; }
        // Validation text is refreshed for the current language only while its tab is open.
        if (activeTab == MapEditorTab.VALIDATION) ClientMapEditorState.validation().refreshLanguage(ClientMapEditorState.view());
        // A different view object alone also triggers a rebuild, even when the revision and
        // evidence offset match.
        if (!ClientMapEditorState.view().sessionId().equals(sessionId) || ClientMapEditorState.view().viewRevision() != revision
                || ClientMapEditorState.view().evidence().offset() != issueOffset
                || ClientMapEditorState.view() != displayedView || panoramaBusy != ClientPanoramas.busy()) refresh();
        // Lets the geometry panel update every tick, given whether a save is in progress.
        if (geometry != null) geometry.tick(ClientMapEditorState.view().saving());
    }
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return super.mouseClicked(event, doubleClick); }
    /**
     * Base widgets render first, then the field labels and geometry errors clipped to the content
     * area. The scissor is disabled before the header and status line, so those draw outside the
     * clip.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (layout == null) return;
        graphics.enableScissor(layout.content().left(), layout.content().top(), layout.content().right(), layout.content().bottom());
        int x = this.width / 2 - 150;
        for (FieldLabel label : labels) drawFieldLabel(graphics, label.text(), label.x(), label.y());
        geometry.renderErrors(graphics, x);
        MapEditorView view = ClientMapEditorState.view(); graphics.disableScissor();
        // Onboarding topics are recorded only for a view from this screen's session, keyed by
        // draft revision, and only on the save and validation tabs.
        if (view != null && view.sessionId().equals(sessionId)) {
            if (activeTab == MapEditorTab.SAVE) {
                OnboardingExposure.editorTopic(this, "editor.draft", view.draftRevision());
                OnboardingExposure.editorTopic(this, "editor.publication", view.draftRevision());
                if (!view.editorNames().isEmpty()) OnboardingExposure.editorTopic(this, "editor.shared_changes", view.draftRevision());
            } else if (activeTab == MapEditorTab.VALIDATION)
                OnboardingExposure.editorTopic(this, "editor.validation", view.draftRevision());
        }
        // The header is trimmed to the screen width minus 16 pixels and drawn as plain text.
        if (headerLabel != null) graphics.text(this.font, Component.literal(this.font.substrByWidth(headerLabel, this.width - 16).getString()), 8, 8, 0xffffffff, false);
        if (selectedLabel != null) graphics.text(this.font, selectedLabel, 8, 26, 0xffffffff, false);
        // The status line shows the conflict count in orange when there are conflicts. Otherwise
        // it shows save progress text when present, else, in priority order, saving, unapplied
        // local edits, unsaved or saved.
        if (!fields.conflicts().isEmpty()) graphics.text(this.font, Component.translatable(
                "screen.veiled.map_editor.conflict_count", fields.conflicts().size()), x, this.height - 13, 0xffffaa55, false);
        else if (view != null) {
            Component progress = EditorSavePresentation.text(ClientMapEditorState.saveProgress());
            graphics.text(this.font, progress != null ? progress : Component.translatable(view.saving()
                ? "screen.veiled.map_editor.saving"
                : fields.hasPending() ? "screen.veiled.map_editor.unapplied"
                : view.dirty() ? "hud.veiled.map_editor.unsaved" : "hud.veiled.map_editor.saved"), x, this.height - 13, 0xffaaaaaa, false);
        }
    }

    /**
     * Wraps the label to 300 pixels, the content column width, drawing each line one font line
     * height below the previous.
     */
    private void drawFieldLabel(GuiGraphicsExtractor graphics, Component label, int x, int y) {
        for (FormattedCharSequence line : this.font.split(label, 300)) {
            graphics.text(this.font, line, x, y, 0xffaaaaaa, false);
            y += this.font.lineHeight;
        }
    }
}
