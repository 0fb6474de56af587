/*
 * Plays a six-player match once in @BeforeAll through LiveHost, with every player online, and
 * keeps each stage's output in a static string. Dev knocks on two houses by day, nominates p1, and
 * everyone's raised hand executes him. The next night p2 kills Dev, and Dev answers the resulting
 * prompt by clicking p2's seat in the chooser. Later stages use values parsed from earlier output,
 * such as seat numbers and the decision token, so the order of steps matters. The tests check
 * substrings of the captures and the audit files under config/veiled/logs.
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
 * A match with all six players online from the start: the client Dev and five stand-in players
 * whose clients answer the loading request and raise their hands. By day Dev knocks on p3's door
 * and, a few seconds later, on p4's. Dev nominates p1 (a villager) and the vote executes him; an
 * admin then asks for the acoustic route between two players. On the
 * next night the Imp p2 kills Dev, the Ravenkeeper, who picks p2's seat on the client.
 */
class MatchVoteTest {
    @TempDir static Path gameDir;
    /**
     * Each field is the printed output of one stage, prefixed by its source such as "[console]" or
     * a player name.
     */
    static String started, knocked, vote, executed, acoustic, prompt, raven;

    @BeforeAll
    static void play() throws Exception {
        LiveHost host = new LiveHost(gameDir, "--client", "Dev");
        List<String> setup = new ArrayList<>(List.of("join Dev", "tick 5"));
        setup.addAll(MapFixture.lines("Dev", "fixmap", 6));
        setup.addAll(List.of("/veiled map select fixmap", "tick 5"));
        // None of the five leaves, so all six are online when the match starts.
        for (String player : List.of("p1", "p2", "p3", "p4", "p5")) setup.addAll(List.of("join " + player, "tick 2", "as " + player + " /veiled join"));
        // The preset is applied first, then every seat's role is fixed, so the Imp, the
        // ravenkeeper and the nominee are known.
        setup.addAll(List.of("as Dev /veiled join", "tick 3", "/veiled roster preset apply auto_standard", "tick 10",
                "/veiled role next set p1 fortune_teller", "/veiled role next set p2 imp", "/veiled role next set Dev ravenkeeper",
                "/veiled role next set p3 empath", "/veiled role next set p4 scapegoat", "/veiled role next set p5 misdirector", "/veiled match start"));
        host.type(setup.toArray(String[]::new));
        started = host.until("Phase: NIGHT_SELECTION", "tick 10", "/veiled match status");
        // Forcing the night and waiting 60 ticks puts everyone in a house; player show prints the
        // seats of p3 and p4.
        String houses = host.type("/veiled match night force", "tick 60", "/veiled player show p3", "/veiled player show p4");
        // Each player is in the house of their seat; MapFixture puts house n's door at x -10 + 6 (n % 4), z 8 (from house 4 on: z -8).
        List<String> knocks = new ArrayList<>();
        // Finds p3's seat first, then p4's, so the knocks come in that order.
        for (Matcher house = Pattern.compile("Seat: (\\d+)").matcher(houses); house.find(); ) {
            int n = Integer.parseInt(house.group(1));
            // For seat 2, x is -9.5 + 6 * 2 = 2.5 and Dev stands at z 6.5 facing +z toward the
            // door at z 8. For seat 5, x is -9.5 + 6 * 1 = -3.5 at z -6.5 facing -z. The 60-tick
            // wait spaces the knocks three seconds apart.
            knocks.addAll(List.of("tp Dev " + (-9.5 + 6 * (n % 4)) + (n < 4 ? " 64 6.5 0 0" : " 64 -6.5 180 0"), "tick 2", "key key.attack", "tick 60"));
        }
        knocked = host.type(knocks.toArray(String[]::new));
        // Two skips reach the meeting; p1 is placed at z 3.5, straight ahead of Dev who faces +z,
        // so attack after nominate targets him.
        host.type("/veiled match phase skip", "tick 40", "/veiled match phase skip", "tick 40",
                "tp p1 0.5 64 3.5", "tp Dev 0.5 64 0.5 0 0", "tick 2", "key key.veiled.nominate", "tick 5", "key key.attack", "tick 10");
        // Dev's vote starts as NO.
        host.until("Your vote: NO on p1", "tick 20", "show");
        // The other four raise their hands, and Dev toggles his own to YES.
        vote = host.type("hand p2", "hand p3", "hand p4", "hand p5", "key key.veiled.toggle_hand", "tick 5", "show");
        host.until("board_update", "tick 20", "/veiled audit tail 1");
        // Waits until one death leaves five alive.
        executed = host.type("/veiled match phase skip") + host.until("Alive: 5", "tick 20", "/veiled match status") + host.type("show");
        acoustic = host.type("/veiled debug acoustic p2 p3");
        host.until("Phase: NIGHT_SELECTION", "/veiled match phase skip", "tick 20", "/veiled match status");
        String pending = host.type("/veiled match decision pending", "/veiled player show p2");
        // seat reads the first Seat line, printed with p2's details.
        Matcher token = Pattern.compile("p2 - imp_kill \\(token ([-0-9a-f]+)").matcher(pending), seat = Pattern.compile("Seat: (\\d+)").matcher(pending);
        assertTrue(token.find() && seat.find(), pending);
        // The Imp's choice kills Dev; night status lists his ravenkeeper prompt, and the Last look
        // chooser is opened on his client.
        prompt = host.type("/veiled match decision choose p2 " + token.group(1) + " Dev", "/veiled match night force", "tick 20", "/veiled match night status",
                "key key.inventory", "tick 5", "click Actions", "tick 3", "click Last look, 0 / 1 chosen", "tick 3", "show images");
        // The seats are drawn in seat order; Dev clicks p2's.
        List<String> seats = Pattern.compile("seats/seat\\.png at (\\d+ \\d+)").matcher(prompt).results().map(found -> found.group(1)).toList();
        // One seat image per player.
        assertEquals(6, seats.size(), prompt);
        // Indexing the list with p2's seat number treats seats as counted from 0 in drawing order.
        raven = host.type("click right at " + seats.get(Integer.parseInt(seat.group(1))), "tick 5", "key key.veiled.open_book_and_letter", "tick 5", "show");
        host.stop();
    }

    @Test
    void matchStartsWithEveryStandInPlayerOnline() {
        assertTrue(started.contains("State: PLAYING") && started.contains("Participants: 6\n[console] Online: 6"), started);
    }

    @Test
    void knocksByDayAreHeardByThePlayerInside() {
        assertTrue(knocked.contains("[p3] sound veiled:door_knock") && knocked.contains("[p4] sound veiled:door_knock"), knocked);
    }

    @Test
    void raisedHandsExecuteTheNominee() throws Exception {
        // Request 1 is p2's raised hand.
        assertTrue(vote.contains("[p2] (request 1: ACCEPTED)") && vote.contains("Your vote: YES on p1"), vote);
        assertTrue(executed.contains("p1 has died"), executed);
        try (Stream<Path> files = Files.list(gameDir.resolve("config/veiled/logs"))) {
            StringBuilder audit = new StringBuilder();
            for (Path file : files.toList()) audit.append(Files.readString(file));
            assertTrue(audit.toString().contains("\"type\":\"execution\""), audit.toString());
        }
    }

    @Test
    void ravenkeeperKilledAtNightPicksASeatOnTheClientAndReadsTheRole() throws Exception {
        assertTrue(prompt.contains("- Dev [connected] ravenkeeper_info"), prompt);
        assertTrue(raven.contains("BookAndLetterScreen") && raven.contains("p2 |  is the  | Imp"), raven);
        try (Stream<Path> files = Files.list(gameDir.resolve("config/veiled/logs"))) {
            StringBuilder audit = new StringBuilder();
            for (Path file : files.toList()) audit.append(Files.readString(file));
            // No prompt_timeout event means the seat click answered the prompt in time.
            assertTrue(!audit.toString().contains("\"type\":\"prompt_timeout\""), audit.toString());
        }
    }

    @Test
    void acousticDebugAnswersWithTheRouteInAMatch() {
        assertTrue(acoustic.contains("\ncost: "), acoustic);
    }
}
