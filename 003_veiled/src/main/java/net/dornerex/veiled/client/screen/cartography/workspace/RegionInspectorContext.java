/*
 * Declares what a region inspector needs from its host: the page, definition and revision, and the
 * player's position and block height. It also covers a two-corner capture flow, with queries for a
 * pending capture, a pending submission and the captured name and priority, plus calls to begin,
 * take the second corner and cancel.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.WorldXZ;

interface RegionInspectorContext extends InspectorWidgets, InspectorCommands {
    MapPage page();
    CartographyDefinition definition();
    long cartographyRevision();
    WorldXZ playerWorld();
    double playerY();
    int playerBlockY();
    boolean arrivalSelecting();
    boolean capturePending();
    boolean captureSubmissionPending();
    String capturedRegionName();
    int capturedRegionPriority();
    void captureSecondCorner();
    void beginCapture(String regionName, int priority, String id);
    void leaveEditor();
    void cancelCapture();
}
