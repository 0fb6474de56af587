/*
 * Gives element inspectors the current page, definition and selected element, and lets them delete
 * the selection, switch inspector mode or pick a link destination. Per-form edit state is
 * addressed by FormKey: drafts, dirty and pending checks, and discarding all take the same key.
 * confirmDiscard receives the action to run once the user confirms.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.function.IntConsumer;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapPage;

/**
 * Narrow services needed by map element inspectors.
 */
interface ElementInspectorContext extends InspectorWidgets {
    MapPage page();
    CartographyDefinition definition();
    @Override
    CartographyInspectorFields fields();
    CartographyEditorForms.FormDraft formDraft(CartographyEditorForms.FormKey key);
    long cartographyRevision();
    CartographyPaintSettings paintSettings();
    void openColorPicker(int index, IntConsumer onPick);
    MapElement selectedElement();
    void deleteSelection();
    boolean selectionRevisionCurrent();
    void openLinkInspector();
    void chooseLinkDestination();
    void useLabelInspector();
    void useDrawingInspector();
    boolean isEditingLabel(String id);
    boolean isEditingLink(String id);
    boolean formDirty(CartographyEditorForms.FormKey key);
    boolean formPending(CartographyEditorForms.FormKey key);
    void discardForm(CartographyEditorForms.FormKey key);
    void confirmDiscard(Runnable action);
    @Override
    void rebuild();
}
