/*
 * Runs one long scripted client session once before all tests and keeps what it printed, and each
 * test checks its own part of that shared transcript. shown picks the n-th "[Dev] shows:" line, so
 * every test's index depends on how many show lines come before its moment in the script.
 */
package net.dornerex.veiled.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.dornerex.veiled.HostRun;
import net.dornerex.veiled.map.authoring.MapFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A match as the client's player Dev plays it, started from the setup dashboard with four absent
 * players (p1 comes back, and is heard on the client's voice when near), through night, morning and
 * two meetings, then watched as an observer.
 */
class ClientMatchTest {
    @TempDir
    static Path game;
    static String printed;

    @BeforeAll
    static void run() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Dev"));
        lines.addAll(MapFixture.lines("Dev", "fixmap", 5));
        lines.add("/veiled map select fixmap");
        // Each absent player joins, opts in and leaves, so the match starts with players who are
        // not online; p1 alone joins again later.
        for (String player : List.of("p1", "p2", "p3", "p4", "p5")) {
            lines.addAll(List.of("join " + player, "tick 2", "as " + player + " /veiled join", "tick 3", "leave " + player));
            // lines.size() - 1 is the index of the "leave p1" just added, so p1 speaks near Dev at
            // 0.5 64 4 and then from 300 blocks away before leaving; these two speeches feed the
            // voice test.
            if (player.equals("p1")) lines.addAll(lines.size() - 1, List.of("tp p1 0.5 64 4", "speak p1", "tp p1 300 64 0", "tick 2", "speak p1"));
        }
        // p5 is left out of the first match and put into the second, while Dev is left out of the
        // second, which is why Dev can observe it. Show lines in order: 0 start, 1 tab list, 2
        // inventory, 3 shop, 4 door, 5 and 6 throw, 7 early end, 8 notebook, 9 and 10 nomination,
        // 11 and 12 votes, 13 recap, 14 observing.
        lines.addAll(List.of("/veiled participants exclude p5", "as Dev /veiled join", "tick 3", "/veiled roster preset apply auto_standard",
                "tick 3", "as Dev /veiled match setup", "tick 5", "click Start match", "tick 100", "show", "join p1", "tick 20",
                "key key.playerlist down", "show", "key key.playerlist up",
                "key key.inventory", "tick 5", "show", "key 41", "key key.veiled.open_book_and_letter", "tick 5", "key 41",
                "key key.veiled.open_shop", "tick 5", "click Notebook · 25 coins", "tick 5", "show", "key 41",
                "key key.veiled.open_map", "tick 5", "key 41",
                "tp Dev 0 64 0 180 0", "tick 3", "key key.use", "tick 3", "tp Dev 0 64 0 0 0", "tick 3", "key key.use", "tick 5", "show",
                "tp Dev 0 64 0 0 90", "tick 2", "key key.drop down", "tick 2", "key key.drop up", "tick 40", "key key.inventory", "tick 5",
                "show", "key 41", "key key.drop", "tick 20", "key key.inventory", "tick 5", "show",
                "click right item 1 minecraft:spyglass", "tick 5", "key 41",
                "/veiled match night force", "tick 60", "/veiled match phase skip", "tick 40", "/veiled match phase skip", "tick 40",
                "key key.inventory", "tick 5", "click Actions", "tick 3", "click Call to end the day", "tick 10", "show", "key 41",
                "/veiled match phase skip", "tick 40", "/veiled match phase skip", "tick 40", "/veiled match night force", "tick 60",
                "key key.inventory", "tick 5", "click right item 1 veiled:notebook", "tick 5", "click N", "tick 10", "type Bob lied", "tick 1",
                "click Save", "tick 10", "show", "key 41", "/veiled match phase skip", "tick 40", "/veiled match phase skip", "tick 40",
                "tp p1 0.5 64 3.5", "tp Dev 0.5 64 0.5 0 0", "tick 2", "speak p1", "key key.veiled.nominate", "tick 5", "show", "key key.attack", "tick 10",
                "show", "tick 430", "show", "key key.veiled.toggle_hand", "tick 5", "show",
                "as Dev /veiled match stop", "tick 120", "click Next", "tick 20", "show", "leave p1", "tick 100",
                "/veiled participants exclude Dev", "tick 3", "/veiled participants include p5", "tick 3", "as Dev /veiled match setup", "tick 5",
                "click Start match", "tick 100", "as Dev /veiled observe", "tick 60", "show",
                "key key.veiled.open_book_and_letter", "tick 5", "key 41", "key key.inventory", "tick 10"));
        printed = HostRun.client(game, "Dev", lines.toArray(String[]::new));
    }

    static String shown(int index) {
        // A missing show line shifts every later index, and the last ones then throw from get
        // instead of failing their assertion.
        return printed.lines().filter(line -> line.startsWith("[Dev] shows:")).toList().get(index);
    }

    @Test
    void dashboardStartsTheMatchAndTheClientLoadsIntoItsNight() {
        // Putting both lines in one string checks that closing the dashboard leads straight into
        // the game, with no other screen printed between them.
        assertTrue(printed.contains("[Dev] screen: SetupDashboardScreen \"Match setup\"\n[Dev] screen: none (in game)"), printed);
        assertTrue(shown(0).startsWith("[Dev] shows: Night"), shown(0));
        assertTrue(shown(0).contains("Your role for this match"), shown(0));
    }

    @Test
    void keysOpenInventoryBookShopAndMapAndTheTabListShowsWhoIsIn() {
        assertTrue(shown(1).endsWith("| Dev | p1"), shown(1));
        assertTrue(printed.contains("screen: VeiledScreen \"Inventory\""), printed);
        assertTrue(shown(2).contains("item 1 minecraft:spyglass"), shown(2));
        assertTrue(printed.contains("screen: BookAndLetterScreen \"Book and letters\""), printed);
        assertTrue(printed.contains("screen: MapLoadingScreen \"Map\""), printed);
    }

    @Test
    void shopOrderIsPaidAndTheNotebookComesInTheMorningAndKeepsWhatIsWritten() {
        assertTrue(shown(3).contains("Coins: 475"), shown(3));
        assertTrue(printed.contains("screen: NotebookScreen \"Notebook\""), printed);
        // shown(8) is taken after typing "Bob lied" and clicking Save in the notebook opened from
        // the inventory.
        assertTrue(shown(8).contains("Saved | Bob lied"), shown(8));
    }

    @Test
    void doorsAreLockedAtNightAndAThrownItemIsPickedUpAgain() {
        assertTrue(shown(4).contains("The door is locked at night."), shown(4));
        // shown(5) is taken after the drop key is held and released with pitch 90, when the
        // spyglass is gone; shown(6), after a further drop press and 20 ticks, lists it again.
        assertFalse(shown(5).contains("spyglass"), shown(5));
        assertTrue(shown(6).contains("item 1 minecraft:spyglass"), shown(6));
    }

    @Test
    void meetingActionsCallTheEarlyEndNominateByPointingAndRaiseTheHand() {
        assertTrue(shown(7).contains("The day ends early in"), shown(7));
        assertTrue(shown(9).endsWith("| Nominate"), shown(9));
        assertTrue(shown(10).contains("p1 is nominated"), shown(10));
        // shown(11) is taken 430 ticks after the nomination and shows NO; shown(12), after the
        // toggle_hand key, shows YES.
        assertTrue(shown(11).contains("Your vote: NO on p1. Press H to raise your hand"), shown(11));
        assertTrue(shown(12).contains("Your vote: YES on p1. Press H to lower your hand"), shown(12));
    }

    /**
     * The regex needs each played line to be followed directly by the host's "heard by Dev" line,
     * and the gain must print with three decimals.
     */
    @Test
    void nearbySpeakerIsPlayedThroughTheClientsVoicePathAndAFarOneNotAtAll() {
        // Heard near Dev before the match and in the meeting; from 300 blocks away before the match, not at all.
        assertEquals(2, Pattern.compile("\\[Dev] voice: 960 samples from p1 played at gain \\d\\.\\d{3}\n\\[host] p1 is heard by Dev\n")
                .matcher(printed).results().count(), printed);
        assertTrue(printed.contains("[host] p1 is heard by nobody\n"), printed);
    }

    @Test
    void handRaisedLoweredAndPointingPlaysClipsTheResourcesHold() throws Exception {
        // log.txt holds the host's standard error, because HostRun redirects it there.
        assertFalse(Files.readString(game.resolve("log.txt")).contains("Missing player animation"));
    }

    @Test
    void rightClickOnANonMatchItemInTheInventoryOpensNoPopupAndFailsNothing() throws Exception {
        assertFalse(printed.contains("minecraft:spyglass failed") || printed.contains("no widget \"item 1 minecraft:spyglass\""), printed);
        assertFalse(Files.readString(game.resolve("log.txt")).contains("NullPointerException"));
    }

    @Test
    void navigationGraphIsCachedAndGuidesThePlayerToTheSeat() throws Exception {
        // Files.list opens a directory stream, so try-with-resources closes it; the directory must
        // already exist, or list throws.
        try (var cached = Files.list(game.resolve("cache/veiled/navigation"))) {
            assertTrue(cached.anyMatch(file -> file.toString().endsWith(".bin")));
        }
        assertTrue(printed.contains("[Dev] (action bar) Go to your meeting seat ("), printed);
    }

    @Test
    void stoppedMatchShowsItsRecapWithTheHistory() {
        assertTrue(printed.contains("screen: MatchRecapScreen \"Match recap\""), printed);
        assertTrue(shown(13).contains("Dev started as the"), shown(13));
    }

    @Test
    void excludedAdminObservesTheNextMatchWithItsBookAndInventory() {
        // Dev was excluded from this second match and ran /veiled observe, so the hud reads as an
        // observer's during its night.
        assertTrue(shown(14).contains("Observing · Night"), shown(14));
        assertTrue(printed.contains("screen: ObserverBookScreen \"Book and letters\""), printed);
        assertTrue(printed.contains("screen: ObserverInventoryScreen \"Observing\""), printed);
    }
}
