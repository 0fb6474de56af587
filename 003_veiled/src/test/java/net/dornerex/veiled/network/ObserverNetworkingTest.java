package net.dornerex.veiled.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.HostRun;
import net.dornerex.veiled.map.authoring.MapFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client Dev stays out of a match of five offline participants, observes it (with o1; p1 and p2
 * come back) and sees its recap.
 */
class ObserverNetworkingTest {
    @TempDir
    static Path dir;
    static String printed;

    @BeforeAll
    static void run() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Dev"));
        lines.addAll(MapFixture.lines("Dev", "fixmap", 5));
        lines.addAll(List.of("as Dev /veiled leave", "tick 3"));
        lines.addAll(List.of("join o1", "as o1 /veiled leave", "tp Dev 0.5 64 0.5 0 0", "tp o1 0.5 64 2", "tick 2", "key key.attack", "tick 2"));
        for (String name : List.of("p1", "p2", "p3", "p4", "p5")) lines.addAll(List.of("join " + name, "tick 2", "as " + name + " /veiled join", "tick 3", "leave " + name));
        lines.addAll(List.of("/veiled map select fixmap", "tick 10", "/veiled roster preset apply auto_standard 5", "tick 10",
                "/veiled match start", "tick 20", "as Dev /veiled observe", "tick 10",
                "join p1", "join p2", "as o1 /veiled observe", "tick 10", "chat p1 quiet night", "chat p1 !hello all", "chat o1 seen from above",
                "tp Dev 0.5 64 0.5 0 0", "tp p1 0.5 64 2", "tick 2", "key key.attack", "tick 2",
                "show", "key key.inventory", "tick 5", "key 41",
                "as Dev /veiled observe admin", "tick 5", "as Dev /veiled observe", "tick 5", "tp Dev -9.5 64 6.5 0 0", "tick 2", "key key.use", "tick 2",
                "/veiled match stop", "tick 40", "show"));
        printed = HostRun.client(dir, "Dev", lines.toArray(String[]::new));
    }

    /** N14: an observer gets the observer match view and opens the observer inventory. */
    @Test
    void observerGetsItsViewsAndInventory() {
        assertTrue(printed.contains("[Dev] shows: Observing · Night"), printed);
        assertTrue(printed.contains("[Dev] screen: ObserverInventoryScreen \"Observing\""), printed);
    }

    /**
     * M06: at night a participant's chat stays in his house, but one that starts with "!" is public and reaches every player;
     * an observer's chat reaches observers only.
     */
    @Test
    void chatReachesOnlyItsAudience() {
        assertTrue(printed.contains("[p1] <p1> quiet night") && !printed.contains("[p2] <p1> quiet night"), printed);
        assertTrue(printed.contains("[p2] <p1> !hello all") && printed.contains("[o1] <p1> !hello all") && printed.contains("[Dev] <p1> !hello all"), printed);
        assertTrue(printed.contains("[Dev] <o1> seen from above") && !printed.contains("[p1] <o1>") && !printed.contains("[p2] <o1>"), printed);
    }

    /** M06: an attack in the lobby lands; the observer's attack on a participant is refused. */
    @Test
    void observersAttackIsRefused() {
        assertTrue(printed.contains("[o1] sound minecraft:entity.player.attack.nodamage"), printed);
        String observing = printed.substring(printed.indexOf("[Dev] You are now observing the match."));
        assertFalse(observing.contains("attack.nodamage"), observing);
    }

    /** An observer who switches to admin mode and back keeps the match: its end still clears his door hint. */
    @Test
    void modeSwitchDoesNotEndTheObservedMatch() {
        String switched = printed.substring(printed.indexOf("[Dev] You are observing as an administrator."));
        assertTrue(switched.contains("[Dev] (action bar) Sneak to pass through."), switched);
        String recap = switched.substring(switched.indexOf("[Dev] screen: MatchRecapScreen"));
        assertFalse(recap.contains("Sneak to pass through."), recap);
    }

    /** N15: the ended match's recap is announced, fetched in fragments and shown. */
    @Test
    void recapArrivesAfterTheMatch() {
        assertTrue(printed.contains("[Dev] screen: MatchRecapScreen \"Match recap\"") && printed.contains("You observed this match."), printed);
    }
}
