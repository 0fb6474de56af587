/*
 * Builds the Save tab of the map editor screen. It adds lines for pending count, saved state and
 * error count, then a review and discard row for each pending field, the four save variants, an
 * optional recover button, and the discard and leave buttons. Widgets and text reach the owning
 * screen only through the injected callbacks, so this class holds no widget state of its own.
 * buildSaveTab returns the next free y so the caller can keep laying out content. Save clicks go
 * through requestSave, which checks the current view again at click time, and cancelling goes
 * through a confirmation screen.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.MapEditorTools;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class MapEditorPublicationControls {
    /**
     * Callback that places a text line at screen coordinates for the owner to draw.
     */
    interface Label { void add(Component text, int x, int y); }
    private final Font font;
    /**
     * Registers a button with the owning screen and returns it, so tooltips and the active flag
     * can be set after adding.
     */
    private final Function<Button, Button> add;
    private final Label label;
    private final MapEditorFields fields;
    private final MapEditorLayout layout;
    private final Screen screen;
    private final Component title;
    /**
     * Supplies the owner's current widgets so that the whole tab can be disabled while a save
     * runs.
     */
    private final Supplier<List<? extends GuiEventListener>> children;
    private final Consumer<Screen> setScreen;
    private final Function<String, Component> fieldName;
    private final Consumer<String> showPendingField;
    private final Runnable refresh;

    MapEditorPublicationControls(Font font, Function<Button, Button> add, Label label,
            MapEditorFields fields, MapEditorLayout layout, Screen screen, Component title,
            Supplier<List<? extends GuiEventListener>> children, Consumer<Screen> setScreen,
            Function<String, Component> fieldName, Consumer<String> showPendingField, Runnable refresh) {
        this.font = font;
        this.add = add;
        this.label = label;
        this.fields = fields;
        this.layout = layout;
        this.screen = screen;
        this.title = title;
        this.children = children;
        this.setScreen = setScreen;
        this.fieldName = fieldName;
        this.showPendingField = showPendingField;
        this.refresh = refresh;
    }

    int buildSaveTab(MapEditorView view, int left, int y) {
        List<MutableComponent> statusLines = List.of(
                Component.translatable("screen.veiled.map_editor.pending_count", this.fields.pendingCount()),
                Component.translatable(view.dirty() ? "hud.veiled.map_editor.unsaved"
                        : "hud.veiled.map_editor.saved"),
                Component.translatable("screen.veiled.map_editor.publication_errors",
                        view.issues().stream()
                                .filter(issue -> issue.severity() == IssueSeverity.ERROR)
                                .count()));
        for (var line : statusLines) {
            this.label.add(line, left, y);
            // Advances by the number of wrapped lines at 300 px. With a line height of 9, a line
            // that wraps into two lines moves y by 2 * 9 + 5 = 23.
            y += this.font.split(line, 300).size() * this.font.lineHeight + 5;
        }

        // Each pending field gets one row: a 194 px review button and a 100 px discard button,
        // with a 6 px gap filling the 300 px column.
        for (String field : this.fields.pendingFieldKeys()) {
            this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.review_field",
                    this.fieldName.apply(field)), button -> this.showPendingField.accept(field))
                    .bounds(left, y, 194, 20).build());
            this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.discard_field"), button -> {
                // Discarding accepts the server value for that field, then refresh rebuilds the
                // tab so the row and the counts disappear.
                this.fields.acceptServer(field);
                this.refresh.run();
            }).bounds(left + 200, y, 100, 20).build()).setTooltip(Tooltip.create(Component.translatable(
                    "screen.veiled.map_editor.discard_field_help", this.fieldName.apply(field))));
            y += 24;
        }
        var saveDraft = this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.save_draft"),
                button -> this.requestSave(new MapEditorAction.SaveDraft())).bounds(left, y, 147, 20).build());
        saveDraft.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.save_draft")));
        var saveDraftExit = this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.save_draft_exit"),
                button -> this.requestSave(new MapEditorAction.SaveDraftAndExit())).bounds(left + 153, y, 147, 20).build());
        saveDraftExit.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.save_draft_exit")));
        y += 26;
        var save = this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.save"),
                button -> this.requestSave(new MapEditorAction.Save())).bounds(left, y, 147, 20).build());
        save.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.save")));
        var saveExit = this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.save_exit"),
                button -> this.requestSave(new MapEditorAction.SaveAndExit())).bounds(left + 153, y, 147, 20).build());
        EditorSaveProgress progress = ClientMapEditorState.saveProgress();
        // A save whose finalization needs recovery blocks all saving until the recover action is
        // sent.
        boolean recoveryRequired = progress != null
                && progress.finalization() == EditorSaveProgress.Finalization.RECOVERY_REQUIRED;
        // The four save buttons share this condition: no save in progress, no pending recovery,
        // the fields can be published, and there are no conflicts.
        boolean canSave = !view.saving() && !recoveryRequired && this.fields.canPublish()
                && this.fields.conflicts().isEmpty();
        saveExit.active = canSave;
        save.active = canSave;
        saveDraftExit.active = canSave;
        saveDraft.active = canSave;
        saveExit.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.save_exit")));
        y += 26;
        if (recoveryRequired) {
            var recover = this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.recover_save"),
                    button -> MapEditorTools.send(new MapEditorAction.RecoverSave()))
                    .bounds(left, y, 300, 20).build());
            // Recovery stays visible during a save but cannot be pressed until the save finishes.
            recover.active = !view.saving();
            y += 26;
        }
        this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.discard_exit"), button -> {
            // With no unsaved or pending changes there is nothing to lose, so the button exits
            // directly; otherwise it asks for confirmation before cancelling.
            if (!view.dirty() && !this.fields.hasPending()) {
                MapEditorTools.send(new MapEditorAction.Exit());
            } else {
                this.confirmCancel();
            }
        }).bounds(left, y, 300, 20).build());
        y += 26;
        var exit = this.add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.leave"),
                button -> MapEditorTools.send(new MapEditorAction.Exit()))
                .bounds(left, y, 300, 20).build());
        // Leave without discarding is only offered when nothing is unsaved or pending and no save
        // is running.
        exit.active = !view.saving() && !view.dirty() && !this.fields.hasPending();
        y += 26;
        this.label.add(Component.translatable("screen.veiled.map_editor.editors",
                String.join(", ", view.editorNames())), left, y);
        if (view.saving()) {
            this.label.add(Component.translatable("screen.veiled.map_editor.saving"), left, y + 14);
        }
        // While saving, every widget at or below the content top is disabled, including the
        // buttons this tab added, whatever active state was set above.
        if (view.saving()) {
            for (var child : this.children.get()) {
                if (child instanceof AbstractWidget widget && widget.getY() >= this.layout.content().top()) {
                    widget.active = false;
                }
            }
        }
        // The 40 px margin covers the editor-names line and the optional saving line at y + 14.
        return y + 40;
    }

    private void confirmCancel() {
        // The session id is captured now, so that a confirmation answered after the session
        // changed cannot cancel a different session.
        var view = ClientMapEditorState.view();
        if (view == null) return;
        this.setScreen.accept(new ConfirmScreen(confirmed -> {
            // The editor screen is restored whether the answer was yes or no.
            this.setScreen.accept(this.screen);
            var current = ClientMapEditorState.view();
            if (confirmed && current != null && current.sessionId().equals(view.sessionId())) {
                MapEditorTools.send(new MapEditorAction.Cancel());
            }
        }, Component.translatable("screen.veiled.map_editor.cancel_title"),
                Component.translatable("screen.veiled.map_editor.cancel_message")));
    }

    private void requestSave(MapEditorAction action) {
        var view = ClientMapEditorState.view();
        // Checked again at click time because the button state was computed when the tab was built
        // and may be stale.
        if (view == null || view.saving()) return;
        if (!this.fields.canPublish()) {
            // Unapplied field edits block any save: an error is shown and the first pending field
            // is opened for review instead.
            ClientUiState.showError("map_editor_pending_fields", this.title,
                    Component.translatable("screen.veiled.map_editor.apply_before_save", this.fields.pendingCount()), List.of());
            this.showPendingField.accept(this.fields.pendingFieldKeys().getFirst());
            return;
        }
        MapEditorTools.send(action);
    }
}
