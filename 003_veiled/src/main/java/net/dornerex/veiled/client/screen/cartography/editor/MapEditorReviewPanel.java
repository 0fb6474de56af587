/*
 * Lays out three sections of the map editor screen as widgets stacked top to bottom in a 300-pixel
 * column: the validation worklist, the house slot and execution ordering list, and the overlay
 * toggles. Each build method takes a starting x and y, adds buttons and text through callbacks
 * supplied by the host screen, and returns the y just below what it placed, so the host can chain
 * sections. Button handlers either change ClientMapEditorState or the validation worklist and then
 * call refresh to rebuild, or send a MapEditorAction through MapEditorTools. Filter, paging and
 * detail settings live in the shared worklist rather than in this panel, so they survive each
 * rebuild.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.MapEditorIssueText;
import net.dornerex.veiled.client.editor.MapEditorTargetText;
import net.dornerex.veiled.client.editor.MapEditorTools;
import net.dornerex.veiled.client.editor.validation.EditorValidationWorklist;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.authoring.diagnostic.EditorValidationEvidence;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.authoring.target.EditorTargetKind;
import net.dornerex.veiled.map.spatial.SpatialEditorTarget;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.dornerex.veiled.network.view.cartography.MapEditorSlotView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Holds only callbacks into the host screen. add registers a button and returns it, so callers can
 * set its active flag afterwards, and label draws text at a position.
 */
final class MapEditorReviewPanel {
    private final Font font;
    private final Function<Button, Button> add;
    private final Label label;
    /**
     * Read while a tab is being built, to decide which issues get a teleport button.
     */
    private final Supplier<List<MapEditorScreen.Choice>> choices;
    private final Consumer<MapEditorIssueView> focusIssue;
    /**
     * The boolean is false for house slots and true for execution positions in the ordering tab.
     */
    private final BiConsumer<EditorTarget, Boolean> confirmRemoval;
    private final Runnable refresh;
    private final Runnable close;
    private final Consumer<EditBox> addSearch;
    /**
     * Receives the search text and the cursor position on every edit of the validation search box.
     */
    private final BiConsumer<String, Integer> searchChanged;

    MapEditorReviewPanel(Font font, Function<Button, Button> add, Label label, Supplier<List<MapEditorScreen.Choice>> choices, Consumer<MapEditorIssueView> focusIssue, BiConsumer<EditorTarget, Boolean> confirmRemoval, Runnable refresh, Runnable close, Consumer<EditBox> addSearch, BiConsumer<String, Integer> searchChanged) {
        this.font = font;
        this.add = add;
        this.label = label;
        this.choices = choices;
        this.focusIssue = focusIssue;
        this.confirmRemoval = confirmRemoval;
        this.refresh = refresh;
        this.close = close;
        this.addSearch = addSearch;
        this.searchChanged = searchChanged;
    }

    /**
     * Returns the y below the last row. Each issue takes an optional category heading, then its
     * severity and message, its location, and optionally its code and path, then a 20-pixel button
     * row plus 8 pixels of gap (y += 28).
     */
    int buildValidationTab(MapEditorView view, int x, int y) {
        EditorValidationWorklist worklist = ClientMapEditorState.validation();
        EditBox search = new EditBox(font, x, y, 300, 20, Component.translatable("screen.veiled.map_editor.validation_search"));
        search.setMaxLength(120);
        // The box is recreated on each rebuild, so its text is restored from the worklist query.
        search.setValue(worklist.query());
        search.setResponder(value -> this.searchChanged.accept(value, search.getCursorPosition()));
        this.addSearch.accept(search);
        y += 24;
        List<String> categories = List.of("acoustics", "navigation", "cartography", "world", "geometry", "definition");
        // Changing the severity or category requests page 0 again, so the old offset is not
        // carried into the newly filtered list.
        this.add.apply(Button.builder(Component.translatable(worklist.severity() == null ? "screen.veiled.map_editor.validation_all" : "screen.veiled.map_editor.issue_severity." + worklist.severity().name().toLowerCase(Locale.ROOT)), ignored -> {
            worklist.cycleSeverity();
            worklist.requestPage(view, 0);
            this.refresh.run();
        }).bounds(x, y, 147, 20).build());
        this.add.apply(Button.builder(Component.translatable(worklist.category() == null ? "screen.veiled.map_editor.validation_all" : "screen.veiled.map_editor.issue_category." + worklist.category()), ignored -> {
            worklist.cycleCategory(categories);
            worklist.requestPage(view, 0);
            this.refresh.run();
        }).bounds(x + 153, y, 147, 20).build());
        y += 24;
        this.add.apply(Button.builder(Component.translatable(worklist.technicalDetails() ? "screen.veiled.map_editor.hide_technical" : "screen.veiled.map_editor.show_technical"), ignored -> {
            worklist.toggleTechnicalDetails();
            this.refresh.run();
        }).bounds(x, y, 300, 20).build());
        y += 24;
        EditorValidationEvidence evidence = view.evidence();
        // Issues are paged 256 at a time; paging controls only appear when there is more than one page.
        if (evidence.total() > 256) {
            // Previous steps back one page but never below offset 0. Next is disabled once offset
            // plus shown issues reaches the total: offset 256 with 100 issues out of 356 gives 256
            // + 100 = 356, which is not less than 356, so next is inactive.
            Button previous = this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.previous_page"), ignored -> worklist.requestPage(view, Math.max(0, evidence.offset() - 256))).bounds(x, y, 145, 20).build());
            previous.active = evidence.offset() > 0;
            Button next = this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.next_page"), ignored -> worklist.requestPage(view, evidence.offset() + 256)).bounds(x + 155, y, 145, 20).build());
            next.active = evidence.offset() + view.issues().size() < evidence.total();
            y += 24;
            // Shows a 1-based range, so offset 256 with 100 issues reads as 257 to 356.
            this.label.add(Component.translatable("screen.veiled.map_editor.validation_page", evidence.offset() + 1, evidence.offset() + view.issues().size(), evidence.total(), evidence.errors(), evidence.warnings()), x, y);
            y += 18;
        }
        List<MapEditorIssueView> issues = view.issues();
        // Runs before any of the per-issue row calls below.
        worklist.beginRows();
        this.label.add(Component.translatable("screen.veiled.map_editor.validation_count", issues.size(), evidence.errors() + evidence.warnings()), x, y);
        y += 18;
        // A selected issue in any state other than REPORTED gets a state line. Its message is
        // added too when the worklist still resolves the selection to an issue in this view.
        if (worklist.hasSelection() && worklist.state(view) != EditorValidationWorklist.State.REPORTED) {
            MapEditorIssueView retained = worklist.selected(view);
            MutableComponent state = Component.translatable("screen.veiled.map_editor.validation_state." + worklist.state(view).name().toLowerCase(Locale.ROOT));
            this.label.add(state, x, y);
            // Text height is the number of lines after wrapping at 300 pixels times the font line
            // height, plus 5 pixels of spacing; every wrapped label below uses the same formula.
            y += this.font.split(state, 300).size() * this.font.lineHeight + 5;
            if (retained != null) {
                Component message = MapEditorIssueText.message(retained);
                this.label.add(message, x, y);
                y += this.font.split(message, 300).size() * this.font.lineHeight + 5;
            }
        }
        if (issues.isEmpty()) {
            // Because issues is view.issues(), the no-reported text appears only when no search
            // text, severity or category filter is set; otherwise an empty list is shown as no
            // matches.
            this.label.add(Component.translatable(view.issues().isEmpty() && worklist.query().isEmpty() && worklist.severity() == null && worklist.category() == null ? "screen.veiled.map_editor.validation_no_reported" : "screen.veiled.map_editor.validation_no_matches"), x, y);
            return y + 20;
        }
        String category = null;
        for (MapEditorIssueView issue : issues) {
            // Each row is recorded with the worklist at its top y, before any heading is drawn for
            // it.
            worklist.row(view, issue, y);
            // A heading is drawn whenever the category differs from the previous issue's, so
            // issues of one category share a heading only when they are adjacent in the list.
            if (!issue.category().equals(category)) {
                category = issue.category();
                MutableComponent heading = Component.translatable("screen.veiled.map_editor.issue_category", Component.translatable("screen.veiled.map_editor.issue_category." + category));
                this.label.add(heading, x, y);
                y += this.font.split(heading, 300).size() * this.font.lineHeight + 5;
            }
            MutableComponent description = Component.translatable("screen.veiled.map_editor.issue_severity." + issue.severity().name().toLowerCase(Locale.ROOT)).append(": ").append(MapEditorIssueText.message(issue));
            this.label.add(description, x, y);
            y += this.font.split(description, 300).size() * this.font.lineHeight + 5;
            // Issues without a target fall back to showing their category name as the location.
            Component location = issue.target() != null ? MapEditorTargetText.label(issue.target()) : Component.translatable("screen.veiled.map_editor.issue_category." + issue.category());
            this.label.add(location, x, y);
            y += this.font.split(location, 300).size() * this.font.lineHeight + 4;
            if (worklist.technicalDetails()) {
                MutableComponent details = Component.literal(issue.code() + " | " + issue.path());
                this.label.add(details, x, y);
                y += this.font.split(details, 300).size() * this.font.lineHeight + 4;
            }
            // The button label is the first match in this order: a path under gameDefaults., a
            // cartography issue with cartography data, an issue with a location, an issue with
            // neither a target nor a spatial target parsed from its path, and otherwise
            // open_location. For example, a cartography issue whose path starts with gameDefaults.
            // still gets edit_setting. Every label runs the same focusIssue callback.
            String action = issue.path().startsWith("gameDefaults.") ? "edit_setting" : issue.category().equals("cartography") && issue.cartography() != null ? "open_cartography" : issue.location() != null ? "highlight_position" : issue.target() == null && SpatialEditorTarget.fromPath(issue.path()) == null ? "inspect_definition" : "open_location";
            this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor." + action), ignored -> this.focusIssue.accept(issue)).bounds(x, y, 145, 20).build());
            // Teleport is offered only when the issue's target matches a choice that has a region.
            if (issue.target() != null && this.choices.get().stream().anyMatch(choice -> choice.target().equals(issue.target()) && choice.region() != null)) {
                this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.teleport"), ignored -> {
                    MapEditorTools.send(new MapEditorAction.GotoIssue(issue.code(), issue.path(), issue.target()));
                    // The screen closes right after the request is sent.
                    this.close.run();
                }).bounds(x + 155, y, 145, 20).build());
            }
            y += 28;
        }
        return y;
    }

    /**
     * Each slot gets a select row, then a row 24 pixels lower with up, down, insert and remove
     * buttons. The add-slot button and one row per execution position follow. Labels are 1-based,
     * while targets and actions use the 0-based index.
     */
    int buildOrderingTab(MapEditorView view, int x, int y) {
        for (MapEditorSlotView slot : view.slots()) {
            int index = slot.index();
            EditorTarget target = new EditorTarget(EditorTargetKind.HOUSE, index);
            MutableComponent label = Component.translatable("screen.veiled.map_editor.slot_pair", index + 1);
            this.add.apply(Button.builder(label, ignored -> {
                ClientMapEditorState.select(target);
                this.refresh.run();
            }).bounds(x, y, 300, 20).build());
            y += 24;
            Button up = this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.move_up"), ignored -> this.moveSlot(index, -1)).bounds(x, y, 72, 20).build());
            // Up is disabled for the first slot and down for the last, matching the bounds check
            // in moveSlot.
            up.active = index > 0;
            Button down = this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.move_down"), ignored -> this.moveSlot(index, 1)).bounds(x + 76, y, 72, 20).build());
            down.active = index + 1 < view.slots().size();
            this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.insert_slot"), ignored -> MapEditorTools.send(new MapEditorAction.InsertSlot(index))).bounds(x + 152, y, 72, 20).build());
            // Removal goes through the host's confirmation instead of sending an action directly.
            this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.remove_slot"), ignored -> this.confirmRemoval.accept(target, false)).bounds(x + 228, y, 72, 20).build());
            y += 30;
        }
        this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.add_slot"), ignored -> MapEditorTools.send(new MapEditorAction.AddSlot())).bounds(x, y, 300, 20).build());
        y += 28;
        for (int index = 0; index < view.executionPositions().size(); ++index) {
            EditorTarget target = new EditorTarget(EditorTargetKind.EXECUTION, index);
            this.label.add(Component.translatable("screen.veiled.map_editor.execution", index + 1), x, y + 5);
            this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.remove_execution"), ignored -> this.confirmRemoval.accept(target, true)).bounds(x + 155, y, 145, 20).build());
            y += 26;
        }
        this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.add_execution"), ignored -> MapEditorTools.send(new MapEditorAction.AddExecution(1.5))).bounds(x, y, 300, 20).build());
        y += 26;
        return y;
    }

    /**
     * Reads the current view at click time rather than the view the buttons were built from. It
     * does nothing if there is no view or if the destination index falls outside the slot list,
     * for example when moving index 0 by -1.
     */
    private void moveSlot(int index, int delta) {
        MapEditorView view = ClientMapEditorState.view();
        if (view != null && index + delta >= 0 && index + delta < view.slots().size()) {
            // Selection switches to the day spawn target before the move, so no house index stays
            // selected while slot indices change.
            ClientMapEditorState.select(EditorTarget.daySpawn());
            MapEditorTools.send(new MapEditorAction.MoveSlot(index, index + delta));
        }
    }

    /**
     * Nine toggles sit in two 147-pixel columns: column i % 2 is placed at x or x + 153, and row i
     * / 2 is placed 23 pixels below the previous row. Index 8 lands in row 4, column 0. The fixed
     * 115-pixel advance covers those five rows.
     */
    int buildOverlays(int x, int y) {
        this.label.add(Component.translatable("screen.veiled.map_editor.overlays"), x, y);
        y += 16;
        List<String> overlays = List.of("houses", "seats", "execution", "meeting", "play-area", "issues", "order", "pairing", "day");
        for (int i = 0; i < overlays.size(); ++i) {
            String name = overlays.get(i);
            this.add.apply(Button.builder(overlayLabel(name, ClientMapEditorState.overlay(name)), button -> {
                // Reads the current state on click instead of a captured value, flips it, and
                // updates only this button's text without a full refresh.
                boolean enabled = !ClientMapEditorState.overlay(name);
                ClientMapEditorState.overlay(name, enabled);
                button.setMessage(overlayLabel(name, enabled));
            }).bounds(x + i % 2 * 153, y + i / 2 * 23, 147, 20).build()).setTooltip(Tooltip.create(Component.translatable("screen.veiled.map_editor.overlay_help." + name.replace('-', '_'))));
        }
        y += 115;
        return y;
    }

    private static Component overlayLabel(String id, boolean enabled) {
        // Hyphens become underscores in the translation key, so play-area becomes
        // overlay_name.play_area.
        return Component.literal(enabled ? "[x] " : "[ ] ").append(Component.translatable("screen.veiled.map_editor.overlay_name." + id.replace('-', '_')));
    }

    interface Label { void add(Component message, int x, int y); }
}
