package net.dornerex.veiled.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.HostRun;
import net.dornerex.veiled.map.authoring.MapFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client Dev stays out of a match of five offline participants, observes it and sees its recap. */
class ObserverNetworkingTest {
    @TempDir
    static Path dir;
    static String printed;

    @BeforeAll
    static void run() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Dev"));
        lines.addAll(MapFixture.lines("Dev", "fixmap", 5));
        lines.addAll(List.of("as Dev /veiled leave", "tick 3"));
        for (String name : List.of("p1", "p2", "p3", "p4", "p5")) lines.addAll(List.of("join " + name, "tick 2", "as " + name + " /veiled join", "tick 3", "leave " + name));
        lines.addAll(List.of("/veiled map select fixmap", "tick 10", "/veiled roster preset apply auto_standard 5", "tick 10",
                "/veiled match start", "tick 20", "as Dev /veiled observe", "tick 10", "show", "key key.inventory", "tick 5",
                "/veiled match stop", "tick 40", "show"));
        printed = HostRun.client(dir, "Dev", lines.toArray(String[]::new));
    }

    /** N14: an observer gets the observer match view and opens the observer inventory. */
    @Test
    void observerGetsItsViewsAndInventory() {
        assertTrue(printed.contains("[Dev] shows: Observing · Night"), printed);
        assertTrue(printed.contains("[Dev] screen: ObserverInventoryScreen \"Observing\""), printed);
    }

    /** N15: the ended match's recap is announced, fetched in fragments and shown. */
    @Test
    void recapArrivesAfterTheMatch() {
        assertTrue(printed.contains("[Dev] screen: MatchRecapScreen \"Match recap\"") && printed.contains("You observed this match."), printed);
    }
}
