/*
 * Declares what a settings inspector needs from its host: the definition and page, direct and
 * confirmed action submission, clearing gestures and selection, the link graph, the issue list
 * with issue focusing, and preview at the player or at a chosen position.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.List;

import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;

interface SettingsInspectorContext extends InspectorWidgets {
    CartographyDefinition definition();
    MapPage page();
    boolean submit(MapEditorAction action);
    void confirmAction(String messageKey, MapEditorAction action);
    @Override
    void rebuild();
    void cancelGesture();
    void clearSelection();
    void openLinkGraph();
    List<MapEditorIssueView> issues();
    void focusIssue(MapEditorIssueView issue);
    void previewAtPlayer();
    void selectPreviewPosition();
}
