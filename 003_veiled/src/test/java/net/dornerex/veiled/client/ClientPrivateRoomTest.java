/*
 * A first client run authors the manor map and exports it into a releases folder. Then, with a
 * relay and a catalogue listening on local ports, a second run hosts that map as a private room.
 * After that, three long-lived runs (Dev, dave and carol) meet in a room through the join code.
 * Output is kept in separate strings: printed for the second run, owner and guest for Dev and
 * carol in the last phase, and turnedAway for dave. Each test reads only one or two of these
 * strings.
 */
package net.dornerex.veiled.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.HostRun;
import net.dornerex.veiled.map.authoring.MapFixture;
import net.dornerex.veiled.server.LiveHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.catalogue.CatalogueStandIn;
import standin.relay.RelayStandIn;

/** The owner's private room, hosted from a published map over the stand-ins on this machine. */
class ClientPrivateRoomTest {
    @TempDir
    static Path game;
    /**
     * These start empty because they are built up with += across polling loops, and the tests
     * search the whole accumulated text.
     */
    static String printed, owner = "", guest = "";
    static String turnedAway = "";

    @BeforeAll
    static void run() throws Exception {
        // The directory is created first so that both properties files land in the folder the
        // client reads its settings from.
        Path config = Files.createDirectories(game.resolve("config/veiled"));
        // The export goes to the releases folder, which is the same folder the catalogue is built
        // on below.
        Files.writeString(config.resolve("package-export.properties"), "outputDirectory=" + game.resolve("releases") + "\n");
        List<String> lines = new ArrayList<>(List.of("join Dev"));
        lines.addAll(MapFixture.lines("Dev", "manor", 1));
        // "tick 40" gives the export time to run before this first run ends.
        lines.addAll(List.of("/veiled map export manor", "tick 40"));
        HostRun.client(game, "Dev", lines.toArray(String[]::new));
        // try-with-resources keeps the relay and catalogue open until joinByCode has returned, so
        // every later run can still reach them.
        try (var relay = new RelayStandIn(0, 0, 0); var catalogue = new CatalogueStandIn(game.resolve("releases"), 0)) {
            // This is written only after the relay is constructed, because its ports are read back
            // from it here.
            Files.writeString(config.resolve("hosting.properties"), "relayHost=127.0.0.1\nrelayControlPort=" + relay.controlPort()
                    + "\nrelayDataPort=" + relay.dataPort() + "\nrelayVoicePort=" + relay.voicePort()
                    + "\nrelayTransport=trusted_network\ncatalogueBaseUri=http://127.0.0.1:" + catalogue.port() + "/\n");
            // The three "show" inputs come after hosting, after "Sit out" and after "Play", and
            // shown(0) to shown(2) read them in that order.
            printed = HostRun.client(game, "Dev", "click Host a game", "click New room", "click Choose or update the map", "tick 40",
                    "click Select", "click LAN only", "click Host this version", "tick 100", "show", "click Sit out", "tick 10", "show",
                    "click Play", "tick 10", "show", "key key.veiled.open_book_and_letter", "tick 5", "key 41", "tick 2");
            joinByCode(config);
        }
    }

    /** Dev hosts again (asking for each join, offline accounts let in); carol, in a second run, joins by the code and is let in. */
    static void joinByCode(Path config) throws Exception {
        // carol gets her own game folder, with a copy of the hosting settings, so she reaches the
        // same relay and catalogue as Dev.
        Path carolConfig = Files.createDirectories(game.resolve("carol/config/veiled"));
        Files.copy(config.resolve("hosting.properties"), carolConfig.resolve("hosting.properties"));
        // Each type call returns the output printed during that batch of input, which is then
        // appended to owner or guest.
        LiveHost dev = new LiveHost(game, "--client", "Dev"), carol = new LiveHost(game.resolve("carol"), "--client", "carol");
        owner += dev.type("click Host a game", "click New room", "click Choose or update the map", "tick 40", "click Select", "click LAN only",
                "click Allow offline accounts*", "click Host this version", "tick 100", "show");
        // dave's attempt happens here, before the code is read for carol; the owner output already
        // holds the room code from the final "show".
        turnAway(config, dev);
        // The code is four digits or capital letters. If no code is found, carol types nothing and
        // the assertions fail instead of this setup.
        Matcher code = Pattern.compile("Code: ([0-9A-Z]{4})").matcher(owner);
        if (code.find()) guest += carol.type("type " + code.group(1), "tick 20", "click Join a friend");
        // Polls for up to 30 rounds. Each round ticks both runs by 10, so Dev's server and carol's
        // client both make progress until the request shows.
        for (int round = 0; round < 30 && !owner.contains("Join requests (1)"); round++) {
            owner += dev.type("tick 10", "show");
            guest += carol.type("tick 10");
        }
        // The requests list is opened and carol is let in, then the loop below waits until her
        // client shows the room.
        owner += dev.type("click Join requests (1)", "click Let carol in");
        for (int round = 0; round < 30 && !guest.contains("screen: PrivateRoomScreen"); round++) {
            owner += dev.type("tick 10");
            guest += carol.type("tick 10");
        }
        // The room is sent to each player again within 100 ticks; the rows are shown a few at a time (carol's first).
        owner += dev.type("tick 100", "click Back", "scroll 3", "show");
        guest += carol.type("tick 20", "show", "scroll -1", "show", "scroll -1", "show");
        // Public ("!") chat crosses the runs both ways; ordinary chat in the waiting room stays with its sender.
        guest += carol.type("chat carol !hi", "chat carol just me", "tick 10");
        owner += dev.type("tick 10", "chat Dev !hello", "tick 10");
        guest += carol.type("tick 10");
        // carol is stopped before Dev, so the host is still running while she leaves.
        carol.stop();
        dev.stop();
    }

    /** Before carol asks, dave, in a third run, joins by the code and Dev turns him away. */
    static void turnAway(Path config, LiveHost dev) throws Exception {
        Path daveConfig = Files.createDirectories(game.resolve("dave/config/veiled"));
        Files.copy(config.resolve("hosting.properties"), daveConfig.resolve("hosting.properties"));
        LiveHost dave = new LiveHost(game.resolve("dave"), "--client", "dave");
        // Reads the same code from Dev's latest "show" output.
        Matcher code = Pattern.compile("Code: ([0-9A-Z]{4})").matcher(owner);
        if (code.find()) turnedAway += dave.type("type " + code.group(1), "tick 20", "click Join a friend");
        // The requests are kept apart from owner; otherwise the "Join requests (1)" line caused by
        // dave would end carol's loop in joinByCode at once.
        String requests = "";
        for (int round = 0; round < 30 && !requests.contains("Join requests (1)"); round++) {
            requests += dev.type("tick 10", "show");
            turnedAway += dave.type("tick 10");
        }
        // Dev's output here is dropped, because only dave's side is checked.
        dev.type("click Join requests (1)", "click Turn away");
        // dave's run ticks first, so that Dev's server, as in a game, does not tick again at once.
        for (int round = 0; round < 10 && !turnedAway.contains("[dave] screen: DisconnectedScreen"); round++) {
            turnedAway += dave.type("tick 10");
            dev.type("tick 10");
        }
        // A final "show" prints the disconnect screen, including the reason the host gave.
        turnedAway += dave.type("show");
        dave.stop();
    }

    /**
     * Takes the index-th "[Dev] shows:" line from the second run only; the joinByCode output lives
     * in owner, not printed.
     */
    static String shown(int index) {
        return printed.lines().filter(line -> line.startsWith("[Dev] shows:")).toList().get(index);
    }

    @Test
    void roomShowsTheOwnerWhoseParticipationChoiceTheServerKeeps() {
        // The first show comes right after hosting, when the owner is playing and counted as
        // ready.
        assertTrue(shown(0).contains("Dev · online · playing · ready"), shown(0));
        // After "Sit out" the server reports the owner as sitting out, and no ready check is
        // needed.
        assertTrue(shown(1).contains("Dev · online · sitting out · no ready check needed"), shown(1));
        assertTrue(shown(2).contains("Dev · online · playing · ready"), shown(2));
    }

    @Test
    void bookKeyOpensTheRoomBookAndLeavingItReturnsToTheRoom() {
        // The two screen lines must follow each other, so leaving the book goes straight back to
        // the room.
        assertTrue(printed.contains("[Dev] screen: LocalBookAndLetterScreen \"Book and letters\"\n[Dev] screen: PrivateRoomScreen \"Private room\""),
                printed);
    }

    @Test
    void guestJoinsByCodeOnceTheOwnerLetsHerIn() {
        assertTrue(owner.contains("[Dev] shows: Private room") && owner.contains("| Join requests (1) |"), owner);
        // The host log shows carol joining, and the room row for her reaches Dev's screen.
        assertTrue(owner.contains("[host] carol joined") && owner.contains("| carol · online · playing · not ready |"), owner);
        assertTrue(guest.contains("[carol] screen: PrivateRoomScreen \"Private room\""), guest);
        assertTrue(guest.contains("| carol · online · playing · not ready |") && guest.contains("| Dev · online · playing · ready |"), guest);
    }

    @Test
    void guestsPublicChatCrossesTheRunsAndOrdinaryChatStaysWithItsSender() {
        assertTrue(owner.contains("[Dev] <carol> !hi") && guest.contains("[carol] <Dev> !hello"), owner + guest);
        // carol's plain chat reaches her own screen but never Dev's.
        assertTrue(guest.contains("[carol] <carol> just me") && !owner.contains("[Dev] <carol> just me"), owner + guest);
    }

    @Test
    void guestTurnedAwayOverTheRelayIsToldWhy() {
        assertTrue(turnedAway.contains("[dave] screen: DisconnectedScreen") && turnedAway.contains("| The host turned you away."), turnedAway);
    }

    @Test
    void roomTeachesVoiceSetupOnItsFirstVisit() {
        // The voice hint appears on the first show, the room's first visit.
        assertTrue(shown(0).contains("Set up voice chat to talk with other players."), shown(0));
    }
}
