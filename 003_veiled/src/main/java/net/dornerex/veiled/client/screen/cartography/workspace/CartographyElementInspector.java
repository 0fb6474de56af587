/*
 * Holds the transient state for editing one map label or one page-link hotspot and builds their
 * inspector forms through the Ui context. For labels, labelPosition starts a creation with a fresh
 * id, buildLabel binds a form keyed by page, section and id and applies it as an add or a replace,
 * and previewLabel rebuilds a label from that form's draft for display. For links, openLink seeds
 * the source, destination and arrival from a hotspot. chooseDestination and arrivalPoint update
 * those as the user picks on the canvas, and applyLink checks them and submits an add, a replace
 * or a reciprocal pair. The selected hotspot lives in the shared workspace while the other link
 * fields live here, so clearLink resets both together.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.model.MapLabelStyle;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;

/**
 * The small inspector for the selected label or shape link, focused on that one element.
 */
final class CartographyElementInspector {
    private final Ui ui;
    /**
     * Page that owns the edited hotspot; it is used in the link form key and in every link action.
     */
    private String sourcePageId;
    private String destinationPageId;
    private MapPoint arrivalPoint;
    private MapPoint labelPosition;
    /**
     * True when the hotspot's id already exists on the source page, which switches applying from
     * add to replace.
     */
    private boolean replacingLink;
    /**
     * Whether applying a new link also adds a return hotspot on the destination page; it is only
     * offered while not replacing.
     */
    private boolean reciprocal;
    private boolean choosingDestination;
    private boolean choosingArrival;
    /**
     * Id for a label not yet created; it stays fixed across rebuilds so the create form keeps the
     * same key, and is cleared after an accepted apply.
     */
    private String creatingLabelId;

    interface Ui extends ElementInspectorContext {
    }

    CartographyElementInspector(Ui ui) {
        this.ui = ui;
    }

    /**
     * A new placement always gets a new id, so it never reuses the draft of an earlier unfinished
     * label.
     */
    void labelPosition(MapPoint point) {
        labelPosition = point;
        creatingLabelId = UUID.randomUUID().toString();
    }

    MapPoint labelPosition() {
        return labelPosition;
    }

    String creatingLabelId() {
        return creatingLabelId;
    }

    boolean choosingDestination() {
        return choosingDestination;
    }

    boolean choosingArrival() {
        return choosingArrival;
    }

    boolean hasLink() {
        return selectedHotspot() != null;
    }

    /**
     * Returns the same flag as choosingArrival().
     */
    boolean selectingArrival() {
        return choosingArrival;
    }

    String destinationPageId() {
        return destinationPageId;
    }

    String sourcePageId() {
        return sourcePageId;
    }

    /**
     * Read from the shared workspace on every call, not cached in this object.
     */
    MapHotspot selectedHotspot() {
        return ClientMapEditorState.cartographyWorkspace().link();
    }

    MapPoint arrivalPoint() {
        return arrivalPoint;
    }

    boolean replacingLink() {
        return replacingLink;
    }

    /** Swaps in the destination page while the user picks an arrival point on it. */
    MapPage canvasPage(CartographyDefinition definition, MapPage source) {
        // Only while an arrival is being chosen does the canvas show the destination page;
        // otherwise, or without a definition, it shows the source page.
        return choosingArrival && definition != null ? definition.page(destinationPageId) : source;
    }

    /**
     * Picking a destination drops the old arrival point, since it belonged to another page, and
     * moves straight into choosing the arrival.
     */
    void chooseDestination(String pageId) {
        destinationPageId = pageId;
        arrivalPoint = null;
        choosingDestination = false;
        choosingArrival = true;
    }

    void selectArrival() {
        choosingArrival = true;
    }

    void arrivalPoint(MapPoint point) {
        arrivalPoint = point;
    }

    void clearLink() {
        ClientMapEditorState.cartographyWorkspace().link(null);
        sourcePageId = null;
        destinationPageId = null;
        arrivalPoint = null;
        choosingArrival = false;
        choosingDestination = false;
        reciprocal = false;
        replacingLink = false;
    }

    /**
     * The hotspot's action must be an OpenPage; any other action type fails the cast below with a
     * ClassCastException.
     */
    void openLink(MapPage source, MapHotspot hotspot) {
        sourcePageId = source.id();
        ClientMapEditorState.cartographyWorkspace().link(hotspot);
        replacingLink = source.hotspots().stream().anyMatch(existing -> existing.id().equals(hotspot.id()));
        final MapHotspotAction.OpenPage action = (MapHotspotAction.OpenPage) hotspot.action();
        destinationPageId = action.pageId();
        // An existing link keeps its saved focus. A new link starts with no arrival and with the
        // reverse link switched on.
        arrivalPoint = replacingLink ? action.focus() : null;
        reciprocal = !replacingLink;
        choosingArrival = false;
        choosingDestination = false;
        ui.openLinkInspector();
    }

    void buildLabel() {
        final var existing = ui.selectedElement();
        final var label = existing instanceof MapElement.Label value ? value : null;
        // Created lazily when a label form is built with nothing selected and no placement id yet.
        if (label == null && creatingLabelId == null) creatingLabelId = UUID.randomUUID().toString();
        final String formId = label == null ? creatingLabelId : label.id();
        // Create and edit drafts use different sections, so an unsaved new label and an edited one
        // never share a form key.
        final String section = label == null ? "LABEL_CREATE" : "LABEL";
        final CartographyInspectorFields.Binding form = ui.fields().bind(new CartographyEditorForms.FormKey(ui.page().id(), section, formId), label, ui.cartographyRevision());
        form.field("screen.veiled.cartography.text", label == null ? "" : label.text(), 256, value -> !value.isBlank());
        final String colorKey = "screen.veiled.cartography.color";
        final int initialColor = label == null ? ui.paintSettings().color() : label.color();
        // Only the low 24 bits are shown; for example 0xFF3366CC is shown as "#3366CC".
        form.field(colorKey, "#%06X".formatted(initialColor & 0xffffff), 9, MapColorPickerScreen::valid);
        // The picker button is hidden while an apply is pending. The callback checks again because
        // an apply can start while the picker is open.
        if (!form.pending()) ui.action("screen.veiled.cartography.choose_label_color", () -> {
            final String current = form.value(colorKey);
            final int pickerColor = MapColorPickerScreen.valid(current) ? MapColorPickerScreen.parse(current) : initialColor;
            ui.openColorPicker(pickerColor, selectedColor -> {
                if (!form.pending()) {
                    form.set(colorKey, "#%06X".formatted(selectedColor & 0xffffff));
                    ui.rebuild();
                }
            });
        });
        final var style = label == null ? MapLabelStyle.DEFAULT : label.style();
        form.field("screen.veiled.cartography.label_category", style.category(), 80, value -> true);
        // Zoom must parse to a finite number from 0 to 32 inclusive; "NaN" parses but fails the
        // finite check.
        form.field("screen.veiled.cartography.minimum_zoom", Double.toString(style.minimumZoom()), 24, value -> finiteRange(value, 0.0, 32.0));
        form.field("screen.veiled.cartography.maximum_zoom", Double.toString(style.maximumZoom()), 24, value -> finiteRange(value, 0.0, 32.0));
        form.field("screen.veiled.cartography.priority", Integer.toString(style.priority()), 11, InspectorWidgets::integer);
        ui.action("screen.veiled.cartography.apply_label", () -> ui.checked(() -> {
            // Throwing inside ui.checked stops the apply before any action is built.
            if (!ui.selectionRevisionCurrent()) throw CartographyValidator.invalid("stale");
            if (form.value("screen.veiled.cartography.text").isBlank()
                || !MapColorPickerScreen.valid(form.value("screen.veiled.cartography.color"))) throw new IllegalArgumentException();
            // A new label is placed at labelPosition; an existing one keeps its own position.
            final var replacement = new MapElement.Label(formId, label == null ? labelPosition : label.position(),
                form.value("screen.veiled.cartography.text"), MapColorPickerScreen.parse(form.value("screen.veiled.cartography.color")),
                new MapLabelStyle(form.value("screen.veiled.cartography.label_category"), form.decimal("screen.veiled.cartography.minimum_zoom"), form.decimal("screen.veiled.cartography.maximum_zoom"), form.number("screen.veiled.cartography.priority")));
            MapEditorAction action = label == null ? new MapEditorAction.AddMapElement(ui.page().id(), replacement) :
                    new MapEditorAction.ReplaceMapElement(ui.page().id(), replacement);
            // The callback given to form.apply clears the creation id, so the next label gets a
            // fresh one, and returns to the drawing inspector only if this label is still the one
            // being edited.
            form.apply(action, () -> {
                creatingLabelId = null;
                if (ui.isEditingLabel(replacement.id())) ui.useDrawingInspector();
            });
        }));
        // Delete is offered only for a label that already exists.
        if (label != null) ui.action("screen.veiled.cartography.delete", ui::deleteSelection);
    }
    /**
     * Builds the label as the form draft currently describes it. Returns null when there is no
     * page, id, position or draft, when any field is missing, when the text is blank, or when the
     * colour is invalid.
     */
    MapElement.Label previewLabel() {
        final MapPage page = ui.page();
        if (page == null) return null;
        final var selected = ui.selectedElement();
        final MapElement.Label existing = selected instanceof MapElement.Label label ? label : null;
        final String id = existing != null ? existing.id() : creatingLabelId;
        final MapPoint position = existing != null ? existing.position() : labelPosition;
        if (id == null || position == null) return null;
        final String section = existing == null ? "LABEL_CREATE" : "LABEL";
        final var draft = ui.formDraft(new CartographyEditorForms.FormKey(page.id(), section, id));
        if (draft == null) return null;
        final String prefix = "screen.veiled.cartography.";
        final String text = draft.value(prefix + "text");
        final String color = draft.value(prefix + "color");
        final String category = draft.value(prefix + "label_category");
        final String minZoom = draft.value(prefix + "minimum_zoom");
        final String maxZoom = draft.value(prefix + "maximum_zoom");
        final String priority = draft.value(prefix + "priority");
        if (text == null || text.isBlank() || !MapColorPickerScreen.valid(color)
                || category == null || minZoom == null || maxZoom == null || priority == null) return null;
        // NumberFormatException is an IllegalArgumentException, so bad zoom or priority text, and
        // any IllegalArgumentException from the constructors, also yields null.
        try {
            return new MapElement.Label(id, position, text, MapColorPickerScreen.parse(color),
                    new MapLabelStyle(category,
                            Double.parseDouble(minZoom), Double.parseDouble(maxZoom), Integer.parseInt(priority)));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    void buildLink() {
        final MapHotspot hotspot = selectedHotspot();
        if (hotspot == null) return;
        // The key matches the one applyLink and the cancel action use, so all three reach the same
        // draft.
        final CartographyInspectorFields.Binding form = ui.fields().bind(new CartographyEditorForms.FormKey(sourcePageId, "LINK", hotspot.id()), hotspot, ui.cartographyRevision());
        form.field("screen.veiled.cartography.region_name", hotspot.label(), 80, value -> !value.isBlank());
        form.field("screen.veiled.cartography.priority", Integer.toString(hotspot.priority()), 11, InspectorWidgets::integer);
        final MapPage target = ui.definition().page(destinationPageId);
        // "?" is shown when the destination page is missing from the definition.
        ui.caption(target == null ? "?" : target.displayName());
        ui.action("screen.veiled.cartography.link_target", () -> {
            // The flags are set before handing off, so the canvas treats the next page pick as the
            // destination.
            choosingDestination = true;
            choosingArrival = false;
            ui.chooseLinkDestination();
        });
        ui.action("screen.veiled.cartography.select_arrival", () -> {
            selectArrival();
            ui.rebuild();
        });
        // Coordinates are cut to integers for display; for example (12.7, 40.2) shows as "12, 40".
        if (arrivalPoint != null) ui.caption("%d, %d".formatted((int) arrivalPoint.x(), (int) arrivalPoint.y()));
        if (choosingArrival) ui.action("screen.veiled.cartography.return_source", () -> {
            choosingArrival = false;
            ui.rebuild();
        });
        // The reverse toggle exists only for new links; the label shows its current state.
        if (!replacingLink) ui.action(reciprocal ? "screen.veiled.cartography.reverse_on" : "screen.veiled.cartography.reverse_off", () -> {
            reciprocal = !reciprocal;
            ui.rebuild();
        });
        ui.action("screen.veiled.cartography.apply_link", () -> ui.checked(this::applyLink));
        final CartographyEditorForms.FormKey linkKey = new CartographyEditorForms.FormKey(sourcePageId, "LINK", hotspot.id());
        // Cancel is hidden while an apply is pending. A dirty draft asks for confirmation before
        // it is discarded and the link selection is cleared.
        if (!ui.formPending(linkKey)) ui.action("gui.cancel", () -> {
            final CartographyEditorForms.FormKey key = linkKey;
            final Runnable cancel = () -> {
                ui.discardForm(key);
                clearLink();
                ui.useDrawingInspector();
            };
            if (ui.formDirty(key)) ui.confirmDiscard(cancel);
            else cancel.run();
        });
        if (replacingLink) ui.action("screen.veiled.cartography.delete", ui::deleteSelection);
    }

    /**
     * Checks run in order: current selection, existing target page, arrival inside the target,
     * then a non-blank name. Any failure throws before anything is submitted.
     */
    private void applyLink() {
        final CartographyDefinition definition = ui.definition();
        final MapPage target = definition.page(destinationPageId);
        if (!ui.selectionRevisionCurrent()) throw CartographyValidator.invalid("stale");
        if (target == null) throw CartographyValidator.invalid("link");
        if (!CartographyValidator.inside(target, arrivalPoint)) throw CartographyValidator.invalid("focus");
        // Rebinding the same key reads back the values the user typed into the link form.
        final CartographyInspectorFields.Binding form = ui.fields().bind(new CartographyEditorForms.FormKey(sourcePageId, "LINK", selectedHotspot().id()), selectedHotspot(), ui.cartographyRevision());
        if (form.value("screen.veiled.cartography.region_name").isBlank()) throw new IllegalArgumentException();
        final var replacement = new MapHotspot(selectedHotspot().id(), form.value("screen.veiled.cartography.region_name"),
            selectedHotspot().polygon(), form.number("screen.veiled.cartography.priority"),
            new MapHotspotAction.OpenPage(destinationPageId, arrivalPoint));
        MapEditorAction action = replacingLink ? new MapEditorAction.ReplaceMapHotspot(sourcePageId, replacement) :
            new MapEditorAction.AddMapHotspot(sourcePageId, replacement);
        // The return hotspot is a square of at most 6 units around the arrival, clamped to the
        // target page. For a 100×80 page and an arrival of (2.5, 79): left is 0, top is 76, right
        // is 6 and bottom is 80.
        if (reciprocal && !replacingLink) {
            final int left = Math.clamp((int) arrivalPoint.x() - 3, 0, target.width() - 1);
            final int top = Math.clamp((int) arrivalPoint.y() - 3, 0, target.height() - 1);
            final int right = Math.min(target.width(), left + 6);
            final int bottom = Math.min(target.height(), top + 6);
            // The return hotspot gets a fresh random id and opens the source page at an interior
            // point of the original polygon.
            final var reverse = new MapHotspot(UUID.randomUUID().toString(), replacement.label(),
                List.of(new MapPoint(left, top), new MapPoint(right, top), new MapPoint(right, bottom), new MapPoint(left, bottom)),
                replacement.priority(), new MapHotspotAction.OpenPage(sourcePageId, MapPolygons.interiorPoint(selectedHotspot().polygon())));
            action = new MapEditorAction.AddReciprocalMapHotspot(sourcePageId, replacement, reverse);
        }
        // The id is captured now so the callback compares it with whatever link is selected when
        // the result arrives.
        final String submittedHotspotId = selectedHotspot().id();
        form.apply(action, () -> {
            final boolean stillEditing = ui.isEditingLink(submittedHotspotId);
            if (stillEditing) clearLink();
            if (stillEditing) ui.useDrawingInspector();
        });
    }

    /**
     * False for text that does not parse, for infinities and NaN, and for values outside min to
     * max inclusive.
     */
    private static boolean finiteRange(String value, double min, double max) {
        try {
            final double number = Double.parseDouble(value);
            return Double.isFinite(number) && number >= min && number <= max;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
