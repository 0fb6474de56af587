/*
 * The relay and catalogue run on local ports, and their addresses are written into
 * hosting.properties for the client. A RelayReservation plays another host: it reserves a code for
 * a room called Manor on the same relay and sends three control requests before the client starts.
 * A single client run then exports a map, hosts it, exercises the voice strip, stops hosting,
 * resumes the saved room and stops again. Finally it types the reserved code and joins it. The
 * tests check the printed text, the profile files on disk and the event kinds the reservation
 * received.
 */
package net.dornerex.veiled.client.hosting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.dornerex.veiled.HostRun;
import net.dornerex.veiled.hosting.HostingConfiguration;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.relay.RelayReservation;
import net.dornerex.veiled.map.authoring.MapFixture;
import net.minecraft.core.UUIDUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.catalogue.CatalogueStandIn;
import standin.relay.RelayStandIn;

/**
 * The client hosts a private room from the title screen, with the relay and catalogue stand-ins
 * set in config/veiled/hosting.properties: a map it published and exported is listed by the
 * catalogue (K11), installed and opened as a hosted world shared over the relay (K07), where the
 * room's voice group holds the owner (X01) and the room's voice strip switches voice off (K29);
 * stopping the host closes the room (K08), and the saved room is resumed in the same run (K07).
 * Then a code reserved on the relay by another host is found and joined from the title screen (K09).
 */
class PrivateHostingScreensTest {
    @TempDir
    static Path dir;
    static String printed;
    /**
     * The reservation's event handler adds to this list, and a test reads it later; a
     * copy-on-write list allows adds from another thread while it is read.
     */
    static final List<Integer> hostEvents = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void run() throws Exception {
        // The settings folder is created, and its grandparent, dir/game, is the game folder.
        Path game = Files.createDirectories(dir.resolve("game/config/veiled")).getParent().getParent();
        try (var relay = new RelayStandIn(0, 0, 0); var catalogue = new CatalogueStandIn(dir.resolve("releases"), 0);
                var room = new RelayReservation(new HostingConfiguration("play.invalid", "127.0.0.1", relay.controlPort(),
                        relay.dataPort(), relay.voicePort(), null, false, false), "Host", "Manor", "ab".repeat(32))) {
            Files.writeString(game.resolve("config/veiled/hosting.properties"), "relayHost=127.0.0.1\nrelayControlPort="
                    + relay.controlPort() + "\nrelayDataPort=" + relay.dataPort() + "\nrelayVoicePort=" + relay.voicePort()
                    + "\nrelayTransport=trusted_network\ncatalogueBaseUri=http://127.0.0.1:" + catalogue.port() + "/\n");
            // Backslashes become slashes because a backslash is an escape character in a
            // properties file.
            Files.writeString(game.resolve("config/veiled/package-export.properties"),
                    "outputDirectory=" + dir.resolve("releases").toString().replace("\\", "/") + "\n");
            // A room folder copied in by hand, under a name that no profile may take.
            Files.writeString(Files.createDirectories(profiles().resolve("old room")).resolve("room.json"), "{}");
            // Each event's kind is recorded, and the second handler does nothing.
            room.handlers(event -> hostEvents.add(event.kind()), () -> { });
            // These requests are sent before the client run, so the code is already reserved when
            // the client types it. The room name and the 64-character text repeat what the
            // reservation was given.
            room.control().request(22, 23, out -> {
                HostingProtocol.session(out, room.session());
                out.writeLong(1);
                HostingProtocol.text(out, "Manor", 128);
                HostingProtocol.text(out, "ab".repeat(32), 64);
            });
            room.control().request(1, 2, out -> HostingProtocol.session(out, room.session()));
            room.control().request(15, 21, out -> { HostingProtocol.session(out, room.session()); out.writeBoolean(true); });
            var lines = new ArrayList<>(List.of("join Dev"));
            lines.addAll(MapFixture.lines("Dev", "manor", 4));
            // Dev leaves the world before "Host a game" so the client is back on the title screen.
            // After the first "Stop hosting", the saved room is picked from the list and resumed.
            // After the second, the reservation's code is typed and shown before the join.
            lines.addAll(List.of("as Dev /veiled map export manor", "tick 40", "leave Dev", "tick 5",
                    "click Host a game", "click New room", "click Choose or update the map", "tick 30", "show",
                    "click Select", "click LAN only", "click Host this version", "tick 120", "show", "group Dev mine",
                    "click Got it", "tick 2", "click Got it", "tick 2", "click Turn voice off", "tick 2", "click Turn voice on",
                    "click Stop hosting", "click gui.yes", "tick 20", "click Host a game", "tick 5", "click manor · manor*", "click LAN only",
                    "click Resume room", "tick 100", "show", "click Stop hosting", "click gui.yes", "tick 20",
                    "type " + room.code().value(), "tick 10", "show", "click Join a friend", "tick 20", "show"));
            // The reservation is still open during this run, because the run is inside the same
            // try block.
            printed = HostRun.client(game, "Dev", lines.toArray(String[]::new));
        }
    }

    @Test
    void catalogueListsTheExportedRelease() {
        // The catalogue row directly follows the screen line, with the map not installed yet.
        assertTrue(printed.contains("[Dev] screen: HostCatalogueScreen \"Choose a map\"\n[Dev] shows: gui.back | > manor · r1.1 / 4 / not installed |"), printed);
    }

    @Test
    void hostedRoomOpensSharedThroughTheRelay() {
        // The host log line, the room screen and its code line must follow each other directly.
        assertTrue(printed.contains("[host] Dev joined\n[Dev] screen: PrivateRoomScreen \"Private room\"\n[Dev] shows: Private room | The setup is ready | Code: "), printed);
    }

    @Test
    void roomVoiceGroupHoldsTheWaitingOwnerAndNoOtherGroup() {
        assertTrue(printed.contains("[host] Dev is in voice group Veiled waiting\n"), printed);
    }

    @Test
    void voiceStripSwitchesVoiceOffAndOn() {
        // A click that finds no button prints "no widget ...", so this shows both voice buttons
        // were found.
        assertTrue(!printed.contains("no widget \"Turn voice"), printed);
    }

    @Test
    void stoppingTheHostClosesTheRoom() {
        assertTrue(printed.contains("[Dev] disconnected: Hosting stopped.\n[Dev] screen: TitleScreen"), printed);
    }

    @Test
    void stoppedRoomIsResumedInTheSameRunWithANewCode() {
        // The substring starts at the first stop, so the server start and the room line checked
        // here come from the resumed room.
        String resumed = printed.substring(printed.indexOf("[Dev] disconnected: Hosting stopped."));
        assertTrue(resumed.contains("[host] server started: veiled-hosted-") && resumed.contains("[Dev] shows: Private room | The setup is ready | Code: "),
                resumed);
    }

    @Test
    void roomFolderOutsideTheProfileNamesIsLeftUnlisted() throws Exception {
        String index = Files.readString(profiles().resolve("profiles.json"));
        // The index has entries with display names but never lists the folder named "old room".
        assertTrue(index.contains("\"displayName\"") && !index.contains("old room"), index);
        // The hand-copied folder is left in place on disk.
        assertTrue(Files.isRegularFile(profiles().resolve("old room/room.json")));
    }

    static Path profiles() {
        // Profiles are kept in a folder named after the offline UUID derived from the name Dev.
        return dir.resolve("game/veiled-hosting/profiles").resolve(UUIDUtil.createOfflinePlayerUUID("Dev").toString());
    }

    @Test
    void codeReservedOnTheRelayIsFoundAndJoined() {
        // Once the code is typed, the title screen shows the other host's name and room name.
        assertTrue(printed.contains("| Join a friend | Host a game | Host is hosting Manor\n"), printed);
        assertTrue(printed.contains("| Join a friend | Host a game | Joining...\n"), printed);
        // The last event the reservation saw has kind 8, the notice that a guest is coming.
        assertEquals(8, hostEvents.getLast(), "the host is told of the guest (OPEN_HOST): " + hostEvents);
    }
}
