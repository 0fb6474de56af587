/*
 * Declares the host operations a page inspector relies on beyond the shared widget helpers:
 * reading the current page, definition and revision, submitting editor actions, confirming resizes
 * and page-window changes, copying, removing or redirecting a page, checking and inspecting
 * incoming links, and reading the player's X and Z as text. It adds no behaviour of its own.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;

interface PageInspectorContext extends InspectorWidgets {
    MapPage page();
    CartographyDefinition definition();
    @Override
    CartographyInspectorFields fields();
    long cartographyRevision();
    @Override
    void checked(Runnable operation);
    @Override
    void rebuild();
    void confirmResize(MapEditorAction.SetPageDimensions.Mode mode, CartographyInspectorFields.Binding binding);
    void confirmPageWindow(MapPageWindow action, boolean value, CartographyInspectorFields.Binding binding);
    void setNewPageId(String value);
    boolean submit(MapEditorAction action);
    void startCopy();
    void removePage(MapPage page);
    boolean hasIncomingLinks(String targetPageId);
    void inspectIncomingLinks(MapPage page);
    void startRedirect(MapPage page);
    int pageIndex(MapPage page);
    String playerX();
    String playerZ();
}
