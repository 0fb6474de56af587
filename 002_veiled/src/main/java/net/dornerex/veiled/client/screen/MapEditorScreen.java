/*
 * Shows an editor for the map draft held in ClientMapEditorState and rebuilds every widget through
 * init whenever the session, view revision, tab, scroll offset or a local draft changes. Each init
 * reads the current view, settles the selected marker, reconciles local field drafts against
 * server values, and then builds a fixed header and tab row, a scrolled content column for the
 * active tab, and a fixed footer. Typed values live in one MapEditorFields instance under string
 * keys. They are sent as MapEditorAction messages through MapEditorTools only when an apply button
 * is pressed and that key is not in conflict. Labels and error text are gathered while building
 * and drawn after the widgets, inside a scissor rectangle that matches the content area.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.client.ClientMapEditorState;
import net.dornerex.veiled.client.MapEditorIssueText;
import net.dornerex.veiled.client.MapEditorTargetText;
import net.dornerex.veiled.client.MapEditorTools;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.config.GameSettingType;
import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.EditorTargetKind;
import net.dornerex.veiled.map.MapEditorAction;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.MapEditorAreaView;
import net.dornerex.veiled.network.view.MapEditorIssueView;
import net.dornerex.veiled.network.view.MapEditorRegionView;
import net.dornerex.veiled.network.view.MapEditorSlotView;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Scrollable widget-based map editor with explicit active field commits and local pending drafts. */
public final class MapEditorScreen extends Screen {
    /**
     * Pairs an editor target with its display label and the region shown for it. The region is
     * null when the marker is not placed; the location fields then show "missing" and the teleport
     * button is disabled.
     */
    record Choice(EditorTarget target, Component label, MapEditorRegionView region) {}

    /**
     * Holds drafts under keys "name", "area", "minY", "maxY", "setting:<id>", "radius:<target>"
     * and "tolerance:<target>". The same instance lives across rebuilds, because init only calls
     * begin on it instead of replacing it.
     */
    private final MapEditorFields fields = new MapEditorFields();
    /**
     * The box references below are set to null at the start of each init and assigned only by the
     * tab that creates them. A null box means it is not on screen, so render, tick and validation
     * code check for null before using them.
     */
    private EditBox radius;
    private EditBox verticalTolerance;
    private EditBox playAreaRadius;
    private EditBox minimumY;
    private EditBox maximumY;
    private Button applyVertical;
    private EditBox displayName;
    /**
     * View revision the current widgets were built from; tick compares it with the live view to
     * decide whether to rebuild.
     */
    private long revision;
    /**
     * Session the screen was first built for; if init finds a different session, it opens the
     * panel screen instead of rebuilding.
     */
    private UUID sessionId;
    /**
     * Search text kept in its own field because the settingSearch box is recreated on each
     * rebuild.
     */
    private String settingQuery = "";
    private EditBox settingSearch;
    private final VerticalScrollState scroll = new VerticalScrollState();
    /**
     * Height of the scrolled column measured by the last init, from the scroll-adjusted start to
     * the y after the last content row; used for clamping and scrolling.
     */
    private int contentHeight;
    private Component selectedLabel;
    private Component headerLabel;
    /**
     * Error messages set by the apply buttons and kept across rebuilds until the same button is
     * pressed again with a valid value, which resets them to null.
     */
    private Component radiusError;
    private Component toleranceError;
    private Component playAreaError;
    /**
     * Text drawn at fixed pixel positions after the widgets; positions are computed from the
     * scroll-adjusted start, so they move with the content.
     */
    private record FieldLabel(Component text, int x, int y) {}


    /**
     * Cleared at the start of each init and refilled by the builders, so only the active tab's
     * labels are drawn.
     */
    private final List<FieldLabel> labels = new ArrayList<>();
    private MapEditorTab activeTab = MapEditorTab.LOCATIONS;
    /**
     * Recomputed from the screen size on each init; it is null before the first init, which is why
     * render and scroll handling check it.
     */
    private MapEditorLayout layout;
    /**
     * Widgets added by the content builders only, so header tabs and footer buttons are excluded
     * from visibility clipping and from the saving lockout.
     */
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();

    /** Creates the map editor screen. */
    public MapEditorScreen() {
        super(Component.translatable("screen.veiled.map_editor.title"));
    }

    /** Returns the deterministically ordered marker choices present in the current editor view. */
    List<Choice> choices() {
        // Reads the view fresh on each call, so the list reflects the latest slots and execution
        // positions.
        MapEditorView view = ClientMapEditorState.view();
        if (view == null) {
            return List.of();
        }
        // Fixed order: day spawn, meeting area, then house and seat for each slot in view order,
        // then every execution position. Labels are one-based, so slot index 0 becomes "house 1".
        ArrayList<Choice> values = new ArrayList<>();
        values.add(new Choice(EditorTarget.daySpawn(), Component.translatable("screen.veiled.map_editor.day_spawn"), view.daySpawn()));
        values.add(new Choice(EditorTarget.meetingArea(), Component.translatable("screen.veiled.map_editor.meeting_area"), view.meetingArea()));
        for (MapEditorSlotView slot : view.slots()) {
            values.add(new Choice(new EditorTarget(EditorTargetKind.HOUSE, slot.index()),
                    Component.translatable("screen.veiled.map_editor.house", slot.index() + 1), slot.house()));
            values.add(new Choice(new EditorTarget(EditorTargetKind.SEAT, slot.index()),
                    Component.translatable("screen.veiled.map_editor.seat", slot.index() + 1), slot.seat()));
        }
        for (int index = 0; index < view.executionPositions().size(); index++) {
            values.add(new Choice(new EditorTarget(EditorTargetKind.EXECUTION, index),
                    Component.translatable("screen.veiled.map_editor.execution", index + 1), view.executionPositions().get(index)));
        }
        // An immutable copy is returned so callers cannot change the list.
        return List.copyOf(values);
    }

    @Override
    protected void init() {
        MapEditorView view = ClientMapEditorState.view();
        List<Choice> choices = choices();
        // choices() adds two entries whenever a view exists, so the empty case only happens when
        // there is no view; the screen then closes.
        if (view == null || choices.isEmpty()) {
            onClose();
            return;
        }
        // A new session since the last build means the drafts and target belong to another edit,
        // so control goes to the panel screen and nothing is built.
        if (sessionId != null && !sessionId.equals(view.sessionId())) {
            minecraft.gui.setScreen(ClientMapEditorState.panel());
            return;
        }
        sessionId = view.sessionId();
        revision = view.viewRevision();
        // Falls back to index 0, the day spawn, when the stored target matches no choice, for
        // example after its slot was removed.
        int index = 0;
        EditorTarget selectedTarget = ClientMapEditorState.selectedTarget();
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).target().equals(selectedTarget)) {
                index = i;
                break;
            }
        }
        Choice selected = choices.get(index);
        // Writes the chosen target back so the shared state matches what the screen is editing
        // after a fallback.
        ClientMapEditorState.select(selected.target());
        selectedLabel = Component.translatable("screen.veiled.map_editor.editing", selected.label());
        labels.clear();
        // Starts a new binding pass before any builder calls bind.
        fields.begin();

        // Left edge of a centred 300-pixel column: with a width of 854, x is 427 - 150 = 277.
        int x = width / 2 - 150;
        displayName = null;
        minimumY = maximumY = null;
        playAreaRadius = null;
        verticalTolerance = radius = null;
        settingSearch = null;
        applyVertical = null;
        // Layout must exist before the header, tabs and content builders below read its regions.
        layout = MapEditorLayout.calculate(width, height);
        // Reconciling before building means the boxes bound later see drafts already compared
        // against the newest server values.
        reconcileFields(view);
        buildHeader(view);
        buildTabNavigation();
        // The scroll offset moves the whole column up: with content top 60 and offset 40, the
        // first row starts at 20, above the visible area.
        int start = layout.content().top() - scroll.offset();
        // Header tab buttons are already in children, so this index marks where content widgets
        // begin.
        int firstContent = children().size();
        // Conflict rows are built first, so they appear above the content of every tab, and the
        // tab content continues from the y they return.
        int y = buildActiveTab(view, selected, x, buildConflicts(x, start));
        contentHeight = y - start;
        contentWidgets.clear();
        // Only AbstractWidget children are collected, because visibility and active flags live on
        // that type.
        for (int i = firstContent; i < children().size(); i++) {
            if (children().get(i) instanceof AbstractWidget widget) {
                contentWidgets.add(widget);
            }
        }
        // The footer is added after the content list is collected, so it is never clipped or
        // hidden by scrolling.
        buildFooter(view, x);
        // If clamping changes the offset, for example after content shrinks under a scrolled view,
        // every position built with the old offset is wrong. The screen is cleared and built
        // again; the second pass finds the offset already clamped and goes on.
        int offset = scroll.offset();
        scroll.clamp(contentHeight, layout.content().height());
        if (scroll.offset() != offset) {
            clearWidgets();
            init();
            return;
        }
        // A widget is shown only when it lies fully inside the content area; partly covered
        // widgets are hidden, because the scissor set during rendering applies to labels and
        // errors only.
        for (AbstractWidget widget : contentWidgets) {
            widget.visible = widget.getY() >= layout.content().top()
                    && widget.getY() + widget.getHeight() <= layout.content().bottom();
        }
        // While the view is saving, every content widget is disabled; the footer handles undo and
        // redo itself.
        if (view.saving()) {
            for (AbstractWidget widget : contentWidgets) {
                widget.active = false;
            }
        }
        // Restores focus to the box the fields object remembered, but only if that box survived
        // the visibility check.
        EditBox focused = fields.focusedBox();
        if (focused != null && focused.visible) {
            setFocused(focused);
        }
    }

    /** Builds the header showing the map name, draft revision and save state. */
    private void buildHeader(MapEditorView view) {
        // The save-state word is chosen from the view's dirty flag.
        headerLabel = Component.translatable("hud.veiled.map_editor.revision", view.displayName(),
                view.draftRevision(), Component.translatable(view.dirty() ? "hud.veiled.map_editor.unsaved" : "hud.veiled.map_editor.saved"));
    }

    /** Creates fixed category navigation that survives vertical scrolling. */
    private void buildTabNavigation() {
        // Three columns on narrow screens, six otherwise. Tab ordinal 4 with three columns lands
        // in column 1 of row 1, 24 pixels down.
        int columns = width < 480 ? 3 : 6;
        int tabWidth = layout.tabs().width() / columns;
        for (MapEditorTab tab : MapEditorTab.values()) {
            Button button = addRenderableWidget(Button.builder(Component.translatable(tab.translationKey()), ignored -> selectTab(tab)).bounds(
                    layout.tabs().left() + tab.ordinal() % columns * tabWidth,
                    layout.tabs().top() + tab.ordinal() / columns * 24, tabWidth - 3, 20).build());
            // The active tab's button is disabled, which marks it and makes selecting it again
            // impossible.
            button.active = tab != activeTab;
        }
    }

    /** Builds only widgets for the active category, avoiding cross-section leakage. */
    private int buildActiveTab(MapEditorView view, Choice selected, int x, int y) {
        // Each builder takes a starting y and returns the next free y, so they chain. The
        // locations tab runs navigation, fields, actions and overlays in that order.
        return switch (activeTab) {
            case LOCATIONS -> buildOverlays(x, buildLocationActions(selected, x, buildLocationFields(selected, x,
                    buildLocationNavigation(x, y))));
            case PLAY_AREA -> buildPlayAreaTab(view, x, buildAcoustic(x, y));
            case RULES -> buildRulesTab(view, x, y);
            case ORDERING -> buildOrderingTab(view, selected, x, y);
            case VALIDATION -> buildValidationTab(view, x, y);
            case SAVE -> buildSaveTab(view, x, y);
        };
    }
    /**
     * Both buttons open child screens and pass this screen to them.
     */
    private int buildLocationNavigation(int x, int y) {
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.select_marker"),
                button -> minecraft.gui.setScreen(new MapEditorMarkerScreen(this))).bounds(x, y, 145, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.overview"),
                button -> minecraft.gui.setScreen(new MapOverviewScreen(this))).bounds(x + 155, y, 145, 20).build());
        // A button row takes 26 pixels: a 20-pixel button plus a 6-pixel gap.
        return y + 26;
    }

    /** Builds the acoustic inspection control. */
    private int buildAcoustic(int x, int y) {
        // The acoustic request carries no arguments.
        Button inspectAcoustic = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.inspect_acoustic"),
                button -> MapEditorTools.send(new MapEditorAction.InspectAcoustic())).bounds(x, y, 300, 20).build());
        inspectAcoustic.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.inspect_acoustic")));
        return y + 26;
    }

    /**
     * Builds the display name editor, the setting search box, and one editor row for each setting
     * that matches the query.
     */
    private int buildRulesTab(MapEditorView view, int x, int y) {
        labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.display_name"), x, y));
        y += 12;
        displayName = new EditBox(font, x, y, 145, 20, Component.translatable("screen.veiled.map_editor.display_name"));
        // The name is limited to 256 characters and bound to the server's current name as its
        // baseline.
        displayName.setMaxLength(256);
        fields.bind("name", displayName, view.displayName());
        addRenderableWidget(displayName);
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.set_display_name"),
                button -> applyField("name", new MapEditorAction.SetDisplayName(displayName.getValue()))).bounds(x + 155, y, 145, 20).build());
        y += 26;
        settingSearch = new EditBox(font, x, y, 300, 20, Component.translatable("screen.veiled.settings.search"));
        settingSearch.setHint(Component.translatable("screen.veiled.settings.search"));
        settingSearch.setValue(settingQuery);
        addRenderableWidget(settingSearch);
        // Each keystroke stores the query, resets scroll and rebuilds the screen. The rebuild
        // replaces settingSearch, so focus and the cursor are put back on the new box, capped to
        // the new text length.
        settingSearch.setResponder(value -> {
            settingQuery = value;
            int cursor = settingSearch.getCursorPosition();
            scroll.reset();
            refresh();
            setFocused(settingSearch);
            settingSearch.setCursorPosition(Math.min(cursor, value.length()));
        });
        y += 26;
        // Matching is case-insensitive on either the setting id or its translated label; an empty
        // query matches every setting, because any string contains "".
        String normalized = settingQuery.toLowerCase(Locale.ROOT);
        for (GameSettingDefinition setting : GameSettingCatalog.all()) {
            MutableComponent name = Component.translatable(GameSettingText.labelKey(setting));
            if (!setting.id().toLowerCase(Locale.ROOT).contains(normalized)
                    && !name.getString().toLowerCase(Locale.ROOT).contains(normalized)) {
                continue;
            }
            String key = "setting:" + setting.id();
            // Server default for the setting, or an empty string when the view has no entry for
            // it.
            String saved = view.gameDefaults().getOrDefault(setting.id(), "");
            labels.add(new FieldLabel(name, x, y));
            // Wrapped label height is the line count at 300 pixels times the line height plus 3,
            // the same wrap width that drawFieldLabel uses.
            y += font.split(name, 300).size() * font.lineHeight + 3;
            // The editor starts from the local draft if one exists, else the saved value, and
            // reports each change back to fields against the saved baseline.
            GameSettingWidgetFactory.SettingValueEditor editor = GameSettingWidgetFactory.create(setting, fields.value(key, saved),
                    x, y, 180, current -> fields.edit(key, current, saved));
            addRenderableWidget(editor.widget());
            // Only text boxes are bound, so focus tracking and reconciliation apply to those
            // editors alone.
            if (editor.widget() instanceof EditBox box) {
                fields.bind(key, box, saved);
            }
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.set_game_default"), button -> {
                // An invalid value shows an error naming the setting and the rejected text;
                // nothing is sent.
                if (editor.valid()) {
                    applyField(key, new MapEditorAction.SetGameDefault(setting.id(), editor.value()));
                } else {
                    ClientUiState.showError("map_editor_setting", title, Component.translatable(
                            "screen.veiled.game_settings.invalid_setting_value", name, editor.value()), List.of());
                }
            }).bounds(x + 186, y, 114, 20).build());
            y += 26;
            // Tick-typed settings get an extra hint line under their row.
            if (setting.type() == GameSettingType.TICKS) {
                MutableComponent hint = Component.translatable("screen.veiled.game_settings.duration_hint");
                labels.add(new FieldLabel(hint, x, y));
                y += font.split(hint, 300).size() * font.lineHeight + 5;
            }
        }
        return y;
    }

    private int buildLocationFields(Choice selected, int x, int y) {
        // The position is formatted to one decimal place, for example "12.0, 64.5, -3.0", or shows
        // "missing" when the marker has no region.
        Component position = selected.region() == null ? Component.translatable("screen.veiled.map_editor.missing") : Component.literal(
                "%.1f, %.1f, %.1f".formatted(selected.region().x(), selected.region().y(), selected.region().z()));
        labels.add(new FieldLabel(selected.label().copy().append(": ").append(position), x, y));
        // Advances by the wrapped height of the same text that was just added as a label.
        y += font.split(selected.label().copy().append(": ").append(position), 300).size() * font.lineHeight + 6;
        labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.radius"), x, y));
        labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.vertical_tolerance"), x + 155, y));
        y += 12;

        radius = new EditBox(font, x, y, 145, 20, Component.translatable("screen.veiled.map_editor.radius"));
        // Keys include the target, so each marker keeps its own radius and tolerance drafts.
        // Missing regions use 1.5 and 3.0, the same defaults reconcileFields uses.
        fields.bind("radius:" + selected.target(), radius, Double.toString(selected.region() == null ? 1.5 : selected.region().radius()));
        addRenderableWidget(radius);
        verticalTolerance = new EditBox(font, x + 155, y, 145, 20, Component.translatable("screen.veiled.map_editor.vertical_tolerance"));
        fields.bind("tolerance:" + selected.target(), verticalTolerance,
                Double.toString(selected.region() == null ? 3.0 : selected.region().verticalTolerance()));
        addRenderableWidget(verticalTolerance);
        y += 26;
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.apply_radius"), button -> {
            // The radius must parse to a finite number of at least 0.1: "0.05" and "abc" both set
            // the error, and a valid value clears it before applying.
            Double value = parse(radius.getValue());
            radiusError = value == null || value < 0.1 ? Component.translatable("screen.veiled.map_editor.radius_invalid") : null;
            if (radiusError == null) {
                applyField("radius:" + selected.target(), new MapEditorAction.Resize(selected.target(), value));
            }
        }).bounds(x, y, 145, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.apply_vertical_tolerance"), button -> {
            Double value = parse(verticalTolerance.getValue());
            // Tolerance only has to be greater than zero, so 0.05 passes here but would fail the
            // radius check.
            toleranceError = value == null || value <= 0.0 ? Component.translatable("screen.veiled.map_editor.vertical_tolerance_invalid") : null;
            if (toleranceError == null) {
                applyField("tolerance:" + selected.target(), new MapEditorAction.SetVerticalTolerance(selected.target(), value));
            }
        }).bounds(x + 155, y, 145, 20).build());
        // Space for the taller of the two error messages is reserved whether or not an error is
        // set; render draws them 52 pixels below the boxes, past the apply row.
        y += 26 + Math.max(errorHeight("screen.veiled.map_editor.radius_invalid", 145),
                errorHeight("screen.veiled.map_editor.vertical_tolerance_invalid", 145));
        return y;
    }

    private int buildPlayAreaTab(MapEditorView view, int x, int y) {
        // Summary lines appear only for parts of the area that already exist.
        if (view.playArea() != null) {
            MapEditorAreaView area = view.playArea();
            MutableComponent summary = Component.translatable("screen.veiled.map_editor.area_summary",
                    area.centerX(), area.centerZ(), area.radius());
            labels.add(new FieldLabel(summary, x, y));
            y += font.split(summary, 300).size() * font.lineHeight + 6;
        }
        if (view.verticalBounds() != null) {
            MutableComponent summary = Component.translatable("hud.veiled.map_editor.vertical_bounds",
                    view.verticalBounds().minY(), view.verticalBounds().maxY());
            labels.add(new FieldLabel(summary, x, y));
            y += font.split(summary, 300).size() * font.lineHeight + 6;
        }
        labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.play_area_radius"), x, y));
        y += 12;
        playAreaRadius = new EditBox(font, x, y, 145, 20, Component.translatable("screen.veiled.map_editor.play_area_radius"));
        // A missing play area uses a 16.0 default, matching reconcileFields.
        fields.bind("area", playAreaRadius, Double.toString(view.playArea() == null ? 16.0 : view.playArea().radius()));
        addRenderableWidget(playAreaRadius);
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.set_play_area_radius"), button -> {
            Double value = parse(playAreaRadius.getValue());
            // The same finite, at-least-0.1 rule as the marker radius.
            playAreaError = value == null || value < 0.1 ? Component.translatable("screen.veiled.map_editor.play_area_radius_invalid") : null;
            if (playAreaError == null) {
                applyField("area", new MapEditorAction.SetPlayAreaRadius(value));
            }
        }).bounds(x + 155, y, 145, 20).build());
        // Render draws this error 24 pixels below the radius box, inside the space reserved here.
        y += 26 + errorHeight("screen.veiled.map_editor.play_area_radius_invalid", 300);
        labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.minimum_y"), x, y));
        labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.maximum_y"), x + 155, y));
        y += 12;
        minimumY = new EditBox(font, x, y, 145, 20, Component.translatable("screen.veiled.map_editor.minimum_y"));
        maximumY = new EditBox(font, x + 155, y, 145, 20, Component.translatable("screen.veiled.map_editor.maximum_y"));
        // Missing bounds use -10 and 10, matching reconcileFields.
        fields.bind("minY", minimumY, Integer.toString(view.verticalBounds() == null ? -10 : view.verticalBounds().minY()));
        fields.bind("maxY", maximumY, Integer.toString(view.verticalBounds() == null ? 10 : view.verticalBounds().maxY()));
        addRenderableWidget(minimumY);
        addRenderableWidget(maximumY);
        y += 26;
        // The bounds go out directly instead of through applyField, so both keys are checked for
        // conflicts here. Parsing cannot fail, because validVerticalBounds has just parsed the
        // same text.
        applyVertical = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.apply_vertical_bounds"), button -> {
            if (validVerticalBounds() && !fields.conflicted("minY") && !fields.conflicted("maxY")) {
                MapEditorTools.send(new MapEditorAction.SetVerticalBounds(Integer.parseInt(minimumY.getValue()), Integer.parseInt(maximumY.getValue())));
            }
        }).bounds(x, y, 300, 20).build());
        // Initial state only; tick updates it on each tick as the boxes change.
        applyVertical.active = validVerticalBounds();
        // Reserved for the bounds error, which render draws 52 pixels below the minimum box.
        y += 26 + errorHeight("screen.veiled.map_editor.vertical_bounds_invalid", 300);
        // Centre and fit requests carry no values.
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.set_play_area_center"),
                button -> MapEditorTools.send(new MapEditorAction.SetPlayAreaCenter())).bounds(x, y, 145, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.fit_vertical_bounds"),
                button -> MapEditorTools.send(new MapEditorAction.FitVerticalBounds())).bounds(x + 155, y, 145, 20).build());
        return y + 26;
    }

    private int buildLocationActions(Choice selected, int x, int y) {
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.place"),
                button -> MapEditorTools.send(new MapEditorAction.Place(selected.target()))).bounds(x, y, 145, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.clear"),
                button -> MapEditorTools.send(new MapEditorAction.Clear(selected.target()))).bounds(x + 155, y, 145, 20).build());
        y += 26;
        // Teleporting sends Goto and then closes the screen.
        Button teleport = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.teleport"), button -> {
            MapEditorTools.send(new MapEditorAction.Goto(selected.target()));
            onClose();
        }).bounds(x, y, 145, 20).build());
        // Disabled when the marker has no region to go to.
        teleport.active = selected.region() != null;
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.rotate"), button -> {
            // Sends the player's current yaw and pitch as the new facing; nothing is sent when
            // there is no player.
            if (minecraft.player != null) {
                MapEditorTools.send(new MapEditorAction.Rotate(selected.target(), minecraft.player.getYRot(), minecraft.player.getXRot()));
            }
        }).bounds(x + 155, y, 145, 20).build());
        y += 26;
        // The label follows the current pointing flag and is updated in place after toggling,
        // without a rebuild.
        addRenderableWidget(Button.builder(Component.translatable(ClientMapEditorState.pointing() ? "screen.veiled.map_editor.disable_pointing"
                : "screen.veiled.map_editor.enable_pointing"), button -> {
            ClientMapEditorState.togglePointing();
            button.setMessage(Component.translatable(ClientMapEditorState.pointing() ? "screen.veiled.map_editor.disable_pointing"
                    : "screen.veiled.map_editor.enable_pointing"));
        }).bounds(x, y, 145, 20).build());
        return y + 26;
    }

    /** Lists validation issues grouped by category, with fix and teleport actions. */
    private int buildValidationTab(MapEditorView view, int x, int y) {
        // Issues are sorted with errors first, because false sorts before true, then by category
        // name. Stream sorting is stable, so issues that tie keep their view order.
        List<MapEditorIssueView> issues = view.issues().stream().sorted(Comparator
                .comparing((MapEditorIssueView issue) -> issue.severity() != IssueSeverity.ERROR)
                .thenComparing(MapEditorIssueView::category)).toList();
        if (issues.isEmpty()) {
            labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.no_issues"), x, y));
            // With no issues, one label is shown and no buttons are built.
            return y + 20;
        }
        String category = null;
        for (MapEditorIssueView issue : issues) {
            // A heading is added each time an issue's category differs from the one before it.
            if (!issue.category().equals(category)) {
                category = issue.category();
                MutableComponent heading = Component.translatable("screen.veiled.map_editor.issue_category", category);
                labels.add(new FieldLabel(heading, x, y));
                y += font.split(heading, 300).size() * font.lineHeight + 5;
            }
            MutableComponent description = Component.translatable(
                    "screen.veiled.map_editor.issue_severity." + issue.severity().name().toLowerCase(Locale.ROOT))
                    .append(": ").append(MapEditorIssueText.message(issue));
            labels.add(new FieldLabel(description, x, y));
            y += font.split(description, 300).size() * font.lineHeight + 5;
            // The location is the target's label when there is one, otherwise the raw issue path.
            Component location = issue.target() != null ? MapEditorTargetText.label(issue.target()) : Component.literal(issue.path());
            labels.add(new FieldLabel(location, x, y));
            y += font.split(location, 300).size() * font.lineHeight + 4;
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.fix_issue"),
                    button -> focusIssue(issue)).bounds(x, y, 145, 20).build());
            // Teleport is offered only when the issue's target matches a choice that has a placed
            // region.
            if (issue.target() != null && choices().stream().anyMatch(choice -> choice.target().equals(issue.target()) && choice.region() != null)) {
                addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.teleport"), button -> {
                    MapEditorTools.send(new MapEditorAction.Goto(issue.target()));
                    onClose();
                }).bounds(x + 155, y, 145, 20).build());
            }
            // 20-pixel buttons plus an 8-pixel gap separate one issue from the next.
            y += 28;
        }
        return y;
    }

    /** Builds slot ordering controls and execution position management. */
    private int buildOrderingTab(MapEditorView view, Choice selected, int x, int y) {
        for (MapEditorSlotView slot : view.slots()) {
            int index = slot.index();
            EditorTarget target = new EditorTarget(EditorTargetKind.HOUSE, index);
            MutableComponent label = Component.translatable("screen.veiled.map_editor.slot_pair", index + 1);
            // Selecting a slot selects its house target and rebuilds, so the header shows it.
            addRenderableWidget(Button.builder(label, button -> {
                ClientMapEditorState.select(target);
                refresh();
            }).bounds(x, y, 300, 20).build());
            y += 24;
            Button up = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.move_up"),
                    button -> moveSlot(index, -1)).bounds(x, y, 72, 20).build());
            // The first slot cannot move up and the last cannot move down; moveSlot repeats the
            // same bounds check.
            up.active = index > 0;
            Button down = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.move_down"),
                    button -> moveSlot(index, 1)).bounds(x + 76, y, 72, 20).build());
            down.active = index + 1 < view.slots().size();
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.insert_slot"),
                    button -> MapEditorTools.send(new MapEditorAction.InsertSlot(index))).bounds(x + 152, y, 72, 20).build());
            // Removal goes through a confirmation screen that checks the draft has not changed.
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.remove_slot"),
                    button -> confirmRemoval(target, false)).bounds(x + 228, y, 72, 20).build());
            y += 30;
        }
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.add_slot"),
                button -> MapEditorTools.send(new MapEditorAction.AddSlot())).bounds(x, y, 300, 20).build());
        y += 28;
        for (int index = 0; index < view.executionPositions().size(); index++) {
            EditorTarget target = new EditorTarget(EditorTargetKind.EXECUTION, index);
            // The label is moved down 5 pixels to line up with the 20-pixel button beside it.
            labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.execution", index + 1), x, y + 5));
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.remove_execution"),
                    button -> confirmRemoval(target, true)).bounds(x + 155, y, 145, 20).build());
            y += 26;
        }
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.add_execution"),
                button -> MapEditorTools.send(new MapEditorAction.AddExecution(1.5))).bounds(x, y, 300, 20).build());
        return y + 26;
    }

    /** Resets the selection to the day spawn before moving a slot. */
    private void moveSlot(int index, int delta) {
        MapEditorView view = ClientMapEditorState.view();
        // Deltas that would move the slot past either end are ignored.
        if (view == null || index + delta < 0 || index + delta >= view.slots().size()) {
            return;
        }
        ClientMapEditorState.select(EditorTarget.daySpawn());
        MapEditorTools.send(new MapEditorAction.MoveSlot(index, index + delta));
    }

    /** Pins draft lifecycle commands to fixed footer actions independent of the scroll panel. */
    private void buildFooter(MapEditorView view, int x) {
        // Footer positions come from the fixed footer region and are not shifted by the scroll
        // offset.
        int y = layout.footer().top();
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.close_panel"),
                button -> onClose()).bounds(x, y, 140, 20).build());
        Button undo = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.undo"),
                button -> MapEditorTools.send(new MapEditorAction.Undo())).bounds(x + 145, y, 75, 20).build());
        // Undo and redo are disabled during a save; the undo tooltip names the author the view
        // reports for the undo step.
        undo.active = view.canUndo() && !view.saving();
        undo.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.undo_author", view.undoAuthor())));
        Button redo = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.redo"),
                button -> MapEditorTools.send(new MapEditorAction.Redo())).bounds(x + 225, y, 75, 20).build());
        redo.active = view.canRedo() && !view.saving();
    }

    private int buildOverlays(int x, int y) {
        labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.overlays"), x, y));
        y += 16;
        // Nine overlay ids; hyphens become underscores when forming translation keys.
        List<String> overlays = List.of("houses", "seats", "execution", "meeting", "play-area", "issues",
                "order", "pairing", "day");
        for (int i = 0; i < overlays.size(); i++) {
            String name = overlays.get(i);
            // Clicking flips the stored flag and relabels the button in place, without a rebuild.
            addRenderableWidget(Button.builder(overlayLabel(name, ClientMapEditorState.overlay(name)), button -> {
                boolean enabled = !ClientMapEditorState.overlay(name);
                ClientMapEditorState.overlay(name, enabled);
                button.setMessage(overlayLabel(name, enabled));
            }).bounds(x + i % 2 * 153, y + i / 2 * 23, 147, 20).build())
                    .setTooltip(Tooltip.create(Component.translatable("screen.veiled.map_editor.overlay_help."
                            + name.replace('-', '_'))));
        }
        // Nine buttons fill five rows of 23 pixels, hence 115.
        return y + 115;
    }

    private int buildSaveTab(MapEditorView view, int x, int y) {
        // Three status lines: the number of pending fields, the saved state, and the count of
        // issues with ERROR severity.
        for (MutableComponent status : List.of(Component.translatable("screen.veiled.map_editor.pending_count", fields.pendingCount()),
                Component.translatable(view.dirty() ? "hud.veiled.map_editor.unsaved" : "hud.veiled.map_editor.saved"),
                Component.translatable("screen.veiled.map_editor.publication_errors",
                        view.issues().stream().filter(issue -> issue.severity() == IssueSeverity.ERROR).count()))) {
            labels.add(new FieldLabel(status, x, y));
            y += font.split(status, 300).size() * font.lineHeight + 5;
        }
        // Each pending field gets a review button, which jumps to it, and a discard button, which
        // takes the server value and rebuilds.
        for (String key : fields.pendingFieldKeys()) {
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.review_field", fieldName(key)),
                    button -> showPendingField(key)).bounds(x, y, 194, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.discard_field"), button -> {
                fields.acceptServer(key);
                refresh();
            }).bounds(x + 200, y, 100, 20).build()).setTooltip(Tooltip.create(
                    Component.translatable("screen.veiled.map_editor.discard_field_help", fieldName(key))));
            y += 24;
        }
        Button saveDraft = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.save_draft"),
                button -> requestSave(new MapEditorAction.SaveDraft())).bounds(x, y, 147, 20).build());
        saveDraft.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.save_draft")));
        Button saveDraftExit = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.save_draft_exit"),
                button -> requestSave(new MapEditorAction.SaveDraftAndExit())).bounds(x + 153, y, 147, 20).build());
        saveDraftExit.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.save_draft_exit")));
        y += 26;
        Button save = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.save"),
                button -> requestSave(new MapEditorAction.Save())).bounds(x, y, 147, 20).build());
        save.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.save")));
        Button saveExit = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.save_exit"),
                button -> requestSave(new MapEditorAction.SaveAndExit())).bounds(x + 153, y, 147, 20).build());
        // All four save buttons share one rule: no save running, fields publishable, and no open
        // conflicts.
        boolean canSave = !view.saving() && fields.canPublish() && fields.conflicts().isEmpty();
        saveExit.active = save.active = saveDraftExit.active = saveDraft.active = canSave;
        saveExit.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.save_exit")));
        y += 26;
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.discard_exit"), button -> {
            // Exits at once when nothing would be lost; otherwise a confirmation leads to a cancel
            // request.
            if (!view.dirty() && !fields.hasPending()) {
                MapEditorTools.send(new MapEditorAction.Exit());
            } else {
                confirmCancel();
            }
        }).bounds(x, y, 300, 20).build());
        y += 26;

        Button exit = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.leave"),
                button -> MapEditorTools.send(new MapEditorAction.Exit())).bounds(x, y, 300, 20).build());
        // Plain leave is enabled only with no save running, no unsaved draft and no pending
        // fields.
        exit.active = !view.saving() && !view.dirty() && !fields.hasPending();
        y += 26;
        labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.editors",
                String.join(", ", view.editorNames())), x, y));
        if (view.saving()) {
            labels.add(new FieldLabel(Component.translatable("screen.veiled.map_editor.saving"), x, y + 14));
        }
        // The footer is added after this tab is built, so this loop only reaches widgets added so
        // far.
        if (view.saving()) {
            for (GuiEventListener child : children()) {
                if (child instanceof AbstractWidget widget && widget.getY() >= layout.content().top()) {
                    widget.active = false;
                }
            }
        }
        // The extra 40 pixels cover the editors line and the saving line drawn 14 pixels below it.
        return y + 40;
    }
    private void confirmCancel() {
        // The view captured here is compared with the live one after confirmation, so a cancel is
        // sent only within the same session.
        MapEditorView view = ClientMapEditorState.view();
        if (view == null) {
            return;
        }
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            // The confirmation screen always returns to this screen before any cancel is sent.
            minecraft.gui.setScreen(this);
            MapEditorView current = ClientMapEditorState.view();
            if (confirmed && current != null && current.sessionId().equals(view.sessionId())) {
                MapEditorTools.send(new MapEditorAction.Cancel());
            }
        }, Component.translatable("screen.veiled.map_editor.cancel_title"),
                Component.translatable("screen.veiled.map_editor.cancel_message")));
    }

    private void requestSave(MapEditorAction action) {
        MapEditorView view = ClientMapEditorState.view();
        // Requests are dropped without a view or while a save is already running.
        if (view == null || view.saving()) {
            return;
        }
        // When pending drafts block publishing, an error with their count is shown and the screen
        // jumps to the first pending field; nothing is sent.
        if (!fields.canPublish()) {
            ClientUiState.showError("map_editor_pending_fields", title,
                    Component.translatable("screen.veiled.map_editor.apply_before_save", fields.pendingCount()), List.of());
            showPendingField(fields.pendingFieldKeys().getFirst());
            return;
        }
        MapEditorTools.send(action);
    }

    /** Switches to the tab holding a pending field and scrolls it into view. */
    private void showPendingField(String key) {
        // Name and setting keys open the rules tab. A setting key also sets the search to the
        // setting id, which the search matches, so that row is built.
        if (key.equals("name") || key.startsWith("setting:")) {
            activeTab = MapEditorTab.RULES;
            if (key.startsWith("setting:")) {
                settingQuery = key.substring("setting:".length());
            }
        } else if (key.equals("area") || key.equals("minY") || key.equals("maxY")) {
            activeTab = MapEditorTab.PLAY_AREA;
        } else {
            activeTab = MapEditorTab.LOCATIONS;
            // Marker keys end with ":" plus the target, so the matching choice is selected and its
            // fields are built.
            choices().stream().filter(choice -> key.endsWith(":" + choice.target()))
                    .findFirst().ifPresent(choice -> ClientMapEditorState.select(choice.target()));
        }
        // The first rebuild starts at the top so box positions are measured without an offset. The
        // second scrolls the box to the content top: a box at y 400 with content top 60 scrolls by
        // 340, then widgets are rebuilt at that offset.
        scroll.reset();
        refresh();
        fields.focus(key);
        EditBox box = fields.focusedBox();
        if (box != null) {
            scroll.scrollTo(box.getY() - layout.content().top(), contentHeight, layout.content().height());
            clearWidgets();
            init();
        }
    }

    private void applyField(String key, MapEditorAction action) {
        // A conflicted key must be settled through the conflict rows before its value can be sent.
        if (fields.conflicted(key)) {
            ClientUiState.showError("map_editor_conflict", Component.translatable("screen.veiled.map_editor.title"),
                    Component.translatable("screen.veiled.map_editor.conflict"), List.of());
            return;
        }
        MapEditorTools.send(action);
    }

    private void reconcileFields(MapEditorView view) {
        // Each server value uses the same defaults the bound boxes use, so a missing region
        // compares "1.5" with "1.5" instead of showing a false change.
        fields.reconcile("name", view.displayName());
        fields.reconcile("area", Double.toString(view.playArea() == null ? 16.0 : view.playArea().radius()));
        fields.reconcile("minY", Integer.toString(view.verticalBounds() == null ? -10 : view.verticalBounds().minY()));
        fields.reconcile("maxY", Integer.toString(view.verticalBounds() == null ? 10 : view.verticalBounds().maxY()));
        for (GameSettingDefinition setting : GameSettingCatalog.all()) {
            fields.reconcile("setting:" + setting.id(), view.gameDefaults().getOrDefault(setting.id(), ""));
        }
        // Every marker is reconciled, not only the selected one, so drafts for markers off screen
        // still follow server changes.
        for (Choice choice : choices()) {
            fields.reconcile("radius:" + choice.target(), Double.toString(choice.region() == null ? 1.5 : choice.region().radius()));
            fields.reconcile("tolerance:" + choice.target(), Double.toString(
                    choice.region() == null ? 3.0 : choice.region().verticalTolerance()));
        }
    }

    private int buildConflicts(int x, int y) {
        // Each conflict adds a heading, a line with the local and server values, and buttons to
        // accept the server value or keep the local one on the new base.
        for (Map.Entry<String, MapEditorFields.FieldDraft> entry : fields.conflicts().entrySet()) {
            Component explanation = Component.translatable("screen.veiled.map_editor.conflict_values",
                    fieldName(entry.getKey()), entry.getValue().localValue(), entry.getValue().serverValue());
            Component conflict = Component.translatable("screen.veiled.map_editor.conflict");
            labels.add(new FieldLabel(conflict, x, y));
            y += font.split(conflict, 300).size() * font.lineHeight;
            labels.add(new FieldLabel(explanation, x, y));
            y += font.split(explanation, 300).size() * font.lineHeight;
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.use_server"), button -> {
                fields.acceptServer(entry.getKey());
                refresh();
            }).bounds(x, y, 145, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.keep_local"), button -> {
                fields.keepLocalAndRebase(entry.getKey());
                refresh();
            }).bounds(x + 155, y, 145, 20).build());
            y += 28;
        }
        return y;
    }

    private Component fieldName(String key) {
        // The four fixed keys map to their field translations; other keys fall through to the
        // setting and marker lookups.
        String suffix = switch (key) { case "name" -> "display_name"; case "area" -> "play_area_radius"; case "minY" -> "minimum_y"; case "maxY" -> "maximum_y"; default -> null; };
        if (suffix != null) {
            return Component.translatable("screen.veiled.map_editor." + suffix);
        }
        if (key.startsWith("setting:")) {
            // An unknown setting id falls back to the raw key text.
            return GameSettingCatalog.all().stream().filter(setting -> key.equals("setting:" + setting.id())).findFirst()
                    .map(setting -> Component.translatable(GameSettingText.labelKey(setting))).orElse(Component.literal(key));
        }
        for (Choice choice : choices()) {
            // Marker keys become "<marker> radius" or "<marker> vertical tolerance", picked by the
            // key prefix.
            if (key.endsWith(":" + choice.target())) {
                return Component.translatable("screen.veiled.map_editor.conflict_target_field", choice.label(),
                        Component.translatable("screen.veiled.map_editor." + (key.startsWith("radius:") ? "radius" : "vertical_tolerance")));
            }
        }
        return Component.literal(key);
    }

    private void selectTab(MapEditorTab next) {
        // Selecting the current tab does nothing, so its scroll position is kept.
        if (activeTab == next) {
            return;
        }
        activeTab = next;
        scroll.reset();
        refresh();
    }

    private void focusIssue(MapEditorIssueView issue) {
        // Checks run in this order: a world location, then a marker target, then keywords in the
        // path or the "world" category, then slot or execution paths; anything else opens the
        // rules tab.
        if (issue.location() != null) {
            ClientMapEditorState.focusIssue(issue);
            activeTab = MapEditorTab.PLAY_AREA;
        } else if (issue.target() != null) {
            ClientMapEditorState.select(issue.target());
            activeTab = MapEditorTab.LOCATIONS;
        } else if (issue.path().contains("playArea") || issue.path().contains("vertical") || issue.category().equals("world")) {
            activeTab = MapEditorTab.PLAY_AREA;
        } else if (issue.path().contains("slot") || issue.path().contains("execution")) {
            activeTab = MapEditorTab.ORDERING;
        } else {
            activeTab = MapEditorTab.RULES;
        }
        scroll.reset();
        refresh();
    }

    private void confirmRemoval(EditorTarget target, boolean execution) {
        MapEditorView view = ClientMapEditorState.view();
        if (view == null) {
            return;
        }
        // Title and message keys share a prefix picked by the removal kind; the message gets the
        // one-based index.
        String key = "screen.veiled.map_editor.remove_" + (execution ? "execution" : "slot");
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            minecraft.gui.setScreen(this);
            if (!confirmed) {
                return;
            }
            MapEditorView current = ClientMapEditorState.view();
            // Any change of session or draft revision since the dialog opened counts as stale, so
            // the removal is refused with an error.
            if (current == null || !current.sessionId().equals(view.sessionId()) || current.draftRevision() != view.draftRevision()) {
                ClientUiState.showError("map_editor_remove", Component.translatable("screen.veiled.map_editor.title"),
                        Component.translatable("screen.veiled.map_editor.stale_confirmation"), List.of());
                return;
            }
            MapEditorTools.send(execution ? new MapEditorAction.RemoveExecution(target.index())
                    : new MapEditorAction.RemoveSlot(target.index()));
        }, Component.translatable(key + ".title"), Component.translatable(key + ".message", target.index() + 1)));
    }

    @Override
    public void onClose() {
        // Focus is remembered before leaving, so a later init can restore it.
        fields.rememberFocus(getFocused());
        minecraft.gui.setScreen(null);
    }

    @Override
    public void clearFocus() {
        // Focus is remembered before it is cleared, so a rebuild can restore it.
        fields.rememberFocus(getFocused());
        super.clearFocus();
    }

    @Override
    protected void setInitialFocus() {
        // Keeps a restored text box focused instead of letting the default initial focus replace
        // it.
        if (!(getFocused() instanceof EditBox)) {
            super.setInitialFocus();
        }
    }

    private void refresh() {
        // Search focus and cursor are saved before the rebuild because the box object is replaced;
        // they are restored on the new box, with the highlight collapsed to the cursor.
        boolean searching = settingSearch != null && getFocused() == settingSearch;
        int cursor = searching ? settingSearch.getCursorPosition() : 0;
        fields.rememberFocus(getFocused());
        clearWidgets();
        init();
        if (searching && settingSearch != null && settingSearch.visible) {
            setFocused(settingSearch);
            settingSearch.setCursorPosition(Math.min(cursor, settingQuery.length()));
            settingSearch.setHighlightPos(settingSearch.getCursorPosition());
        }
    }

    private int errorHeight(String key, int maximumWidth) {
        // Error height is the wrapped line count times the line height plus 8 pixels.
        return font.split(Component.translatable(key), maximumWidth).size() * font.lineHeight + 8;
    }

    private static Component overlayLabel(String id, boolean enabled) {
        // Enabled overlays show "[x] " and disabled ones "[ ] " before the name.
        return Component.literal(enabled ? "[x] " : "[ ] ").append(Component.translatable(
                "screen.veiled.map_editor.overlay_name." + id.replace('-', '_')));
    }

    private static Double parse(String value) {
        // Returns null for text that does not parse and for infinite or NaN results, so callers
        // test one value.
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling only counts over the content area and only rebuilds when the scroll state
        // reports a change; otherwise the event goes to the default handling.
        if (layout != null && layout.content().contains(mouseX, mouseY)
                && scroll.scroll(vertical, contentHeight, layout.content().height())) {
            refresh();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public void tick() {
        // Closes as soon as the shared view disappears.
        if (ClientMapEditorState.view() == null) {
            onClose();
            return;
        }
        // A session or view revision change rebuilds the widgets from the new view.
        if (!ClientMapEditorState.view().sessionId().equals(sessionId)
                || ClientMapEditorState.view().viewRevision() != revision) {
            refresh();
        }
        // applyVertical is non-null only while the play area tab is built, so its boxes exist when
        // this runs.
        if (applyVertical != null) {
            applyVertical.active = validVerticalBounds() && !ClientMapEditorState.view().saving()
                    && !fields.conflicted("minY") && !fields.conflicted("maxY");
        }
    }

    private boolean validVerticalBounds() {
        try {
            // Min must not exceed max and, when a level is loaded, both must lie within its height
            // limits: min 10 and max 5 fail, and so does non-numeric text.
            int min = Integer.parseInt(minimumY.getValue());
            int max = Integer.parseInt(maximumY.getValue());
            return min <= max && (minecraft.level == null
                    || min >= minecraft.level.getMinY() && max <= minecraft.level.getMaxY());
        } catch (NumberFormatException invalid) {
            return false;
        }
    }
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Widgets draw first; labels and errors are drawn over them.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (layout == null) {
            return;
        }
        // The scissor limits labels and errors to the content area, so scrolled text does not
        // cover the header or footer.
        graphics.enableScissor(layout.content().left(), layout.content().top(), layout.content().right(), layout.content().bottom());
        int x = width / 2 - 150;
        for (FieldLabel label : labels) {
            drawFieldLabel(graphics, label.text(), label.x(), label.y());
        }
        // Marker errors sit 52 pixels below their boxes, under the apply row; when the boxes are
        // absent the error is drawn at y 0.
        drawError(graphics, radiusError, x, radius == null ? 0 : radius.getY() + 52, 145);
        drawError(graphics, toleranceError, x + 155, verticalTolerance == null ? 0 : verticalTolerance.getY() + 52, 145);
        drawError(graphics, playAreaError, x, playAreaRadius == null ? 0 : playAreaRadius.getY() + 24, 300);
        if (minimumY != null && !validVerticalBounds()) {
            drawError(graphics, Component.translatable("screen.veiled.map_editor.vertical_bounds_invalid",
                    minecraft.level == null ? "?" : minecraft.level.getMinY(),
                    minecraft.level == null ? "?" : minecraft.level.getMaxY()), x, minimumY.getY() + 52, 300);
        }
        MapEditorView view = ClientMapEditorState.view();
        // The scissor ends before the header, so header lines at y 8 and 26 are drawn outside the
        // content area.
        graphics.disableScissor();
        if (headerLabel != null) {
            // The header is cut to fit the screen width minus 16 pixels.
            graphics.text(font, Component.literal(font.substrByWidth(headerLabel, width - 16).getString()), 8, 8, 0xFFFFFFFF, false);
        }
        if (selectedLabel != null) {
            graphics.text(font, selectedLabel, 8, 26, 0xFFFFFFFF, false);
        }
        // Open conflicts take the status line in orange; otherwise the first match of saving,
        // unapplied drafts, unsaved draft or saved is shown.
        if (!fields.conflicts().isEmpty()) {
            graphics.text(font, Component.translatable(
                    "screen.veiled.map_editor.conflict_count", fields.conflicts().size()), x, height - 13, 0xFFFFAA55, false);
        } else if (view != null) {
            graphics.text(font, Component.translatable(view.saving() ? "screen.veiled.map_editor.saving"
                    : fields.hasPending() ? "screen.veiled.map_editor.unapplied"
                    : view.dirty() ? "hud.veiled.map_editor.unsaved" : "hud.veiled.map_editor.saved"),
                    x, height - 13, 0xFFAAAAAA, false);
        }
    }

    private void drawFieldLabel(GuiGraphicsExtractor graphics, Component label, int x, int y) {
        // Wraps at 300 pixels, the width the builders use when measuring label heights.
        for (FormattedCharSequence line : font.split(label, 300)) {
            graphics.text(font, line, x, y, 0xFFAAAAAA, false);
            y += font.lineHeight;
        }
    }

    private void drawError(GuiGraphicsExtractor graphics, Component error, int x, int y, int maximumWidth) {
        // Null errors are skipped; others are drawn in red and wrapped to the given width.
        if (error != null) {
            RoleBookTextRenderer.drawWrapped(graphics, font,
                    error.copy().withStyle(ChatFormatting.RED), x, y, maximumWidth);
        }
    }
}
