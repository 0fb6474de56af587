/*
 * Runs one scripted session through LiveHost, once in @BeforeAll, and keeps what each stage
 * printed in a static string for the tests to search. Dev authors and selects the map, four
 * players sign up, three of them disconnect, and roles are enabled and fixed. The script then
 * checks, cancels and starts a match, has the admin inspect and force the night, walks Dev and
 * skips to the next night, and answers the offline Imp's decision. A second match exercises the
 * fortune teller's seat clicks, and then it is stopped. Each stage runs on the state the previous
 * one left, so reordering the script changes what the later captures contain.
 */
package net.dornerex.veiled.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.dornerex.veiled.map.authoring.MapFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Matches as the server runs them, on a map published through the editor: the client Dev and
 * three players who joined and went offline (p1 the Imp, p2 the Empath), one online player (obs)
 * who sits out. The admin drives the clock and makes the offline Imp's choice.
 */
class MatchRunTest {
    @TempDir static Path gameDir;
    /**
     * Each field holds the lines printed during one stage, prefixed by source such as "[console]",
     * "[host]" or a player name.
     */
    static String dashboard, ready, cancelled, started, night, observed, admin, day, walked, book, toNight, decision, ended, picked, stopped;

    @BeforeAll
    static void play() throws Exception {
        // Dev is the player with a client, so screen, key, click and show commands act as Dev.
        LiveHost host = new LiveHost(gameDir, "--client", "Dev");
        // Dev joins first because the MapFixture lines run as Dev.
        List<String> setup = new ArrayList<>(List.of("join Dev", "tick 5"));
        setup.addAll(MapFixture.lines("Dev", "town", 4));
        // The roster counts add up to four, matching the "Ready to start with 4 players" the check
        // later prints.
        setup.addAll(List.of("/veiled map select town", "tick 5", "/veiled roster counts 3 0 0 1 0", "tick 3"));
        for (String player : List.of("p1", "p2", "p3", "obs")) {
            // obs runs leave instead of join, so obs stays online without playing and can observe
            // later.
            setup.addAll(List.of("join " + player, "tick 2", "as " + player + " /veiled " + (player.equals("obs") ? "leave" : "join"), "tick 3"));
            // p1 to p3 disconnect but stay signed up, which the offline warning and the admin's
            // choice for p1 rely on.
            if (!player.equals("obs")) setup.add("leave " + player);
        }
        // Dev signs up last as the fourth player.
        setup.addAll(List.of("as Dev /veiled join", "tick 3"));
        for (String role : List.of("imp", "empath", "chef", "washerwoman", "librarian", "investigator", "undertaker")) {
            setup.addAll(List.of("/veiled roster roles enable " + role, "tick 3"));
        }
        // Fixing p1 as imp and Dev as washerwoman is what the decision token pattern and the book
        // check depend on.
        setup.addAll(List.of("/veiled role next set p1 imp", "/veiled role next set p2 empath", "/veiled role next set Dev washerwoman"));
        // The setup output is not kept; only later stages are asserted.
        host.type(setup.toArray(String[]::new));
        // show prints the dashboard screen, and click Back closes it before the check.
        dashboard = host.type("as Dev /veiled match setup", "tick 5", "show", "click Back", "tick 2");
        // Repeats the tick and the check until the ready line appears.
        ready = host.until("Ready to start", "tick 10", "/veiled match check");
        // The stop comes right after start, before preparation finishes, so the status must show
        // WAITING and no phase.
        cancelled = host.type("/veiled match start", "/veiled match stop", "tick 20", "/veiled match status");
        started = host.until("Preparing the match...", "tick 10", "/veiled match start") + host.type("/veiled match status");
        // show prints Dev's screen, which the test expects to be the night view.
        night = host.until("Phase: NIGHT_SELECTION", "tick 10", "/veiled match status") + host.type("show");
        observed = host.type("as obs /veiled observe", "tick 5", "as obs /veiled observe leave");
        // Pause is followed by resume so the night can still be forced; audit save writes the file
        // the audit test reads from logs/veiled.
        admin = host.type("/veiled match night status", "/veiled match pause", "/veiled match status", "/veiled match resume",
                "/veiled player show p1", "/veiled audit tail 2", "/veiled audit save", "/veiled match night force");
        host.until("Phase: FREE_DAY", "tick 10", "/veiled match status");
        // The two status lines bracket the time add of 30; at 20 ticks per second, 30 seconds
        // become the 600 extra ticks the test expects.
        day = host.type("/veiled match status", "/veiled match time add 30", "/veiled match status");
        // Yaw 0 faces +z, so holding forward for 40 ticks from z 15 walks Dev toward the edge of
        // the play area.
        walked = host.type("tp Dev 0.5 64 15 0 0", "tick 2", "key key.forward down", "tick 40", "key key.forward up", "where Dev");
        book = host.type("key key.veiled.open_book_and_letter", "tick 5", "show");
        // Keeps skipping phases until night, passing through the meeting and RETURN_HOME phases on
        // the way.
        toNight = host.until("Phase: NIGHT_SELECTION", "/veiled match phase skip", "tick 20", "/veiled match status");
        decision = host.type("/veiled match decision pending");
        // The token identifies p1's pending imp_kill decision and must be quoted back when
        // choosing.
        Matcher token = Pattern.compile("p1 - imp_kill \\(token ([-0-9a-f]+)").matcher(decision);
        // A failed assertion here fails every test of the class, since the captures never get
        // filled.
        assertTrue(token.find(), decision);
        // The first choice kills p2; the second reuses the same token and is answered with
        // "Nothing changed". With four alive, one death leaves three, where the evil team wins.
        decision += host.type("/veiled match decision choose p1 " + token.group(1) + " p2", "/veiled match decision choose p1 "
                + token.group(1) + " p3", "/veiled match decision pending", "/veiled match night force");
        ended = host.until("State: WAITING", "tick 10", "/veiled match status") + host.type("show");
        // A second match on the same roster, with Dev now the fortune teller.
        host.type("/veiled roster roles enable fortune_teller", "tick 3", "/veiled role next set Dev fortune_teller");
        host.until("Preparing the match...", "tick 10", "/veiled match start");
        host.until("Phase: NIGHT_SELECTION", "tick 10", "/veiled match status");
        // show images prints each drawn image with its screen position, which the seat clicks
        // below reuse.
        String diagram = host.type("key key.inventory", "tick 5", "click Actions", "tick 3", "click Fortune, 0 / 2 chosen", "tick 3", "show images");
        // Every seat is clicked: her own is refused, the first two others fill the list, which is sent after its countdown.
        List<String> clicks = new ArrayList<>();
        Matcher seat = Pattern.compile("seats/seat\\.png at (\\d+ \\d+)").matcher(diagram);
        while (seat.find()) clicks.add("click right at " + seat.group(1));
        // One seat image per player, four in all.
        assertEquals(4, clicks.size(), diagram);
        clicks.addAll(List.of("tick 110", "show", "key 41"));
        picked = host.type(clicks.toArray(String[]::new));
        // until waits for Dev's screen to show the abort message after the stop.
        stopped = host.type("/veiled match stop", "tick 20", "/veiled match status") + host.until("The match was aborted", "tick 10", "show");
        host.stop();
    }

    @Test
    void setupCommandOpensTheDashboardOnTheAdminsClient() {
        assertTrue(dashboard.contains("[Dev] screen: SetupDashboardScreen \"Match setup\"") && dashboard.contains("| Map: town |"), dashboard);
    }

    @Test
    void checkIsReadyAndWarnsAboutOfflinePlayers() {
        // The offline warning must follow the ready line directly.
        assertTrue(ready.contains("[console] Ready to start with 4 players.\n[console] p1 is playing but offline."), ready);
    }

    @Test
    void stopWhilePreparingCancelsTheStart() {
        assertTrue(cancelled.contains("[console] Match stopped.") && cancelled.contains("State: WAITING"), cancelled);
        // No preparation or phase line may appear, proving the stop cancelled the start.
        assertTrue(!cancelled.contains("Preparing:") && !cancelled.contains("Phase:"), cancelled);
    }

    @Test
    void startPreparesTheRuntimeAndPutsTheClientIntoTheFirstNight() {
        assertTrue(started.contains("[console] Preparing: "), started);
        assertTrue(night.contains("State: PLAYING") && night.contains("Alive: 4"), night);
        assertTrue(night.contains("[Dev] shows: Night"), night);
    }

    @Test
    void playerWhoSitsOutObservesAndLeaves() {
        assertTrue(observed.contains("[obs] You are now observing the match.") && observed.contains("[obs] You stopped observing."), observed);
    }

    @Test
    void adminInspectsTheNightPausesAndShowsAPlayer() {
        assertTrue(admin.contains("Night phase: NIGHT_SELECTION") && admin.contains("Paused: true"), admin);
        assertTrue(admin.contains("Role: imp") && admin.contains("Connected: false"), admin);
    }

    @Test
    void auditIsListedAndSaved() throws Exception {
        assertTrue(admin.contains("AuditEntry[") && admin.contains("Audit saved."), admin);
        // Reads every file that audit save wrote and expects a match_seed field.
        assertTrue(read(gameDir.resolve("logs/veiled")).contains("\"match_seed\""));
    }

    @Test
    void forcedNightGivesAFreeDayThatTheAdminExtends() {
        // The first match comes from the status before time add, the second from the status after
        // it.
        Matcher left = Pattern.compile("Ticks left in phase: (\\d+)").matcher(day);
        assertTrue(left.find(), day);
        int before = Integer.parseInt(left.group(1));
        assertTrue(left.find(), day);
        assertEquals(before + 600, Integer.parseInt(left.group(1)));
    }

    /**
     * 20.20 is the centre 0.5 plus the radius 20, minus half the body width 0.3.
     */
    @Test
    void walkingTowardTheEdgeOfThePlayAreaStopsAtItsBoundary() {
        // The play area is a circle of radius 20 around 0.5 0.5; the body is 0.6 wide.
        assertTrue(walked.contains("[host] Dev is at 0.50 64.00 20.20"), walked);
    }

    @Test
    void washerwomanReadsHerInformationInTheBook() {
        assertTrue(book.contains("BookAndLetterScreen") && book.contains("| One | of |"), book);
    }

    @Test
    void skippedDayGoesThroughTheMeetingBackToNight() {
        assertTrue(toNight.contains("Go to your meeting seat") && toNight.contains("Phase: RETURN_HOME"), toNight);
    }

    @Test
    void adminChoiceForTheOfflineImpKillsAndEvilWinsAtThree() throws Exception {
        // A second answer to the same decision changes nothing.
        assertTrue(decision.contains("Done.\n[console] Nothing changed.\n[console] No decisions are missing.\n[console] Night forced."), decision);
        assertTrue(ended.contains("The evil team wins") && ended.contains("p1 survived to the final three as the Imp."), ended);
        // The match audit lives in config/veiled/logs, a different folder from the one audit save
        // writes.
        String audit = read(gameDir.resolve("config/veiled/logs"));
        assertTrue(audit.contains("\"type\":\"death\"") && audit.contains("BAD:standard_bad_final_three"), audit);
    }

    @Test
    void fortuneTellerPicksHerTwoPlayersByClickingTheirSeats() {
        // The line appears only after both chosen seats were sent once the 110-tick wait had
        // passed.
        assertTrue(picked.contains("[Dev] shows: Night | All night choices made"), picked);
    }

    @Test
    void stopEndsARunningMatchForEveryone() {
        assertTrue(stopped.contains("Match stopped.") && stopped.contains("State: WAITING"), stopped);
        assertTrue(stopped.contains("The match was aborted"), stopped);
    }

    /** The audit logs written to the folder, one after the other. */
    private static String read(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            StringBuilder logs = new StringBuilder();
            for (Path file : files.toList()) logs.append(Files.readString(file));
            return logs.toString();
        }
    }
}
