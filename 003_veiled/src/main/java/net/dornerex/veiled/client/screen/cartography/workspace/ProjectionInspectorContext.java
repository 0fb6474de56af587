/*
 * Declares what a projection inspector needs from its host on top of the shared widget and command
 * helpers: the page, the revision, the player's world position, canvas centring and leaving the
 * editor for calibration.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.WorldXZ;

interface ProjectionInspectorContext extends InspectorWidgets, InspectorCommands {
    MapPage page();
    long cartographyRevision();
    WorldXZ playerWorld();
    void centerCanvas(MapPoint point);
    void leaveEditorForCalibration();
}
