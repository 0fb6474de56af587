/*
 * Sealed hotspot action whose one permitted variant opens a page at a focus point.
 */
package net.dornerex.veiled.map.cartography.model;

public sealed interface MapHotspotAction permits MapHotspotAction.OpenPage {
    record OpenPage(String pageId, MapPoint focus) implements MapHotspotAction {}
}
