package net.dornerex.veiled.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A match on the fixture map with the client Dev as the only online participant: its conversations with the server. */
class MatchNetworkingTest {
    static String printed;

    @BeforeAll
    static void run() throws Exception {
        printed = MatchRun.printed();
    }

    /** N06: the client loads the match level, reports ready, and the match views reach its HUD. */
    @Test
    void clientLoadsTheMatchAndGetsItsViews() {
        assertTrue(printed.contains("[Dev] shows: Night | Night choices left: 1"), printed);
    }

    /** N07: the shop is read and an order is placed and paid. */
    @Test
    void shopTakesAnOrder() {
        assertTrue(printed.contains("[Dev] screen: ShopScreen \"Shop\"") && printed.contains("Coins: 475"), printed);
    }

    /** N06/N11: phase changes reach the client, and the meeting guides it to its seat. */
    @Test
    void meetingGuidesToTheSeat() {
        assertTrue(printed.contains("Meeting: take your seats") && printed.contains("Go to your meeting seat"), printed);
    }

    /** N10: holding use on the camera opens its viewfinder on the server's word; without film the shutter says so; release closes it; with film loaded in its popup the shot is exposed, uploaded and saved, and the photograph it develops into opens in the viewer. */
    @Test
    void cameraInUseOpensTheViewfinder() {
        String camera = printed.substring(printed.indexOf("28 mm | Film: 0 | Viewfinder"));
        assertTrue(camera.contains("There is no film in the camera"), printed);
        assertFalse(camera.substring(camera.indexOf("There is no film"), camera.indexOf("[Dev] screen: VeiledScreen")).contains("Viewfinder"), printed);
        assertTrue(camera.contains("28 mm | Film: 19 | Viewfinder") && camera.contains("Photograph taken."), printed);
        assertTrue(camera.contains("[Dev] screen: PhotographScreen"), printed);
    }

    /** N09: the dropped item is thrown through the server, and the inventory menu opens without it. */
    @Test
    void throwLeavesTheInventory() {
        String inventory = printed.substring(printed.indexOf("[Dev] screen: VeiledScreen \"Inventory\""), printed.lastIndexOf("[host] p1 joined"));
        assertTrue(inventory.contains("item 1 veiled:notebook"), printed);
        assertFalse(inventory.contains("minecraft:spyglass"), printed);
    }
}
