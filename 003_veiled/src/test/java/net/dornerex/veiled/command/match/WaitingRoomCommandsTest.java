/*
 * Runs one dedicated-server session through HostRun in which bob and carol join, carol later
 * disconnects, and the console runs roster, status, player and match commands. The output is
 * captured once before the tests. The tests search it and read
 * config/veiled/roster-preferences.json, where participation choices are stored by last known
 * name.
 */
package net.dornerex.veiled.command.match;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.dornerex.veiled.HostRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The waiting room's commands on a dedicated server with no map and no match: bob stays online, carol goes offline. */
class WaitingRoomCommandsTest {
    @TempDir static Path gameDir;
    static String printed;

    @BeforeAll
    static void run() throws Exception {
        // Bob's "auto" comes straight after his "leave", before any tick, so it is refused while
        // the leave is still being saved. Carol joins, leaves, and is then excluded, so she
        // appears offline in the list and as "never" in the history.
        printed = HostRun.server(gameDir, "join bob", "join carol", "as bob /veiled leave", "as bob /veiled auto", "tick 3",
                "as carol /veiled join", "tick 3", "leave carol", "tick 3", "/veiled participants",
                "/veiled participants exclude carol", "tick 3", "/veiled participants history", "/veiled participants include nobody",
                "/veiled match status", "/veiled match check", "/veiled player show bob", "/veiled player resync bob",
                "/veiled audit save", "as bob /veiled observe");
    }

    @Test
    void ownParticipationIsSavedAndASecondChangeWaitsForTheFirst() throws Exception {
        assertTrue(printed.contains("[bob] Reset Veiled participation failed.\n[bob] Saving the setup...\n"
                + "[bob] You will sit out matches until you join again."), printed);
        String saved = Files.readString(gameDir.resolve("config/veiled/roster-preferences.json"));
        // Bob's leave is persisted as EXPLICIT_NO under his last known name.
        assertTrue(saved.contains("\"lastKnownName\":\"bob\",\"state\":\"EXPLICIT_NO\""), saved);
    }

    @Test
    void listsWaitingPlayersAndThoseOnlyInTheHistory() {
        assertTrue(printed.contains("[console] bob - online, never, not playing\n[console] carol - offline, always, playing\n"
                + "[console] Page 1 (2 players)"), printed);
        // The history line hard-codes carol's id, so the session must produce the same id for her
        // on every run.
        assertTrue(printed.contains("[console] carol (f88bed65-b990-367d-b3e9-47d677a8dda4): never\n[console] Page 1 (1 players)"), printed);
    }

    @Test
    void adminSetsAnotherPlayersParticipationOnlyForKnownPlayers() throws Exception {
        assertTrue(printed.contains("[console] carol will now join: never"), printed);
        // The include command names a player the roster never saw, so it fails with an
        // unknown-player message and writes nothing.
        assertTrue(printed.contains("[console] Set roster player failed.\n[console] Unknown player nobody."), printed);
        assertTrue(Files.readString(gameDir.resolve("config/veiled/roster-preferences.json"))
                .contains("\"lastKnownName\":\"carol\",\"state\":\"EXPLICIT_NO\""));
    }

    @Test
    void statusAndCheckWithoutAMap() {
        // No one counts as a participant, since bob sits out and carol was excluded. Only bob is
        // still online.
        assertTrue(printed.contains("[console] State: WAITING\n[console] Participants: 0\n[console] Online: 1"), printed);
        assertTrue(printed.contains("[console] Map: none\n[console] No map is selected."), printed);
    }

    @Test
    void playerInfoAndResync() {
        assertTrue(printed.contains("[console] Name: bob") && printed.contains("[console] In the lobby roster: false"), printed);
        // Resync prints "Done." right after show's last line, the effective voice gain.
        assertTrue(printed.contains("[console] Effective voice gain: 1.0\n[console] Done."), printed);
    }

    @Test
    void matchCommandsWithoutAMatchSayNoneIsRunning() {
        // Both audit save and observe need a running match and fail with the same message.
        assertTrue(printed.contains("[console] Save audit failed.\n[console] No match is running."), printed);
        assertTrue(printed.contains("[bob] Observe match failed.\n[bob] No match is running."), printed);
    }
}
