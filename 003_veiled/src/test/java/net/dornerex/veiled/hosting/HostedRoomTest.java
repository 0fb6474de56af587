/*
 * Runs the game twice against one temporary game folder. The first run authors the maps manor and
 * keep and exports both as packages into releases. The second run has CatalogueStandIn serving
 * that folder and RelayStandIn on free local ports, and clicks through the host screens to install
 * keep, open the room and then switch it to manor. The tests read both transcripts and the files
 * the second run leaves under veiled-hosting.
 */
package net.dornerex.veiled.hosting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.dornerex.veiled.HostRun;
import net.dornerex.veiled.map.authoring.MapFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.catalogue.CatalogueStandIn;
import standin.relay.RelayStandIn;

/**
 * A private room from published maps: two maps are exported as packages into the catalogue
 * stand-in's folder; the title screen's host flow installs one from the catalogue, opens the room
 * and shares it over the relay stand-in (Internet only: nothing is sent beyond this machine), and
 * the owner switches the room to the other map, which the room downloads.
 */
class HostedRoomTest {
    /**
     * Static, so the folder filled by run is shared by every test.
     */
    @TempDir
    static Path game;
    static String exported, hosted;

    @BeforeAll
    static void run() throws Exception {
        Path config = Files.createDirectories(game.resolve("config/veiled"));
        // The exporter writes its release folders under releases, the folder the catalogue serves
        // in the second run.
        Files.writeString(config.resolve("package-export.properties"), "outputDirectory=" + game.resolve("releases") + "\n");
        List<String> lines = new ArrayList<>(List.of("join Dev"));
        lines.addAll(MapFixture.lines("Dev", "manor", 1));
        lines.addAll(MapFixture.lines("Dev", "keep", 1));
        // The game advances 40 ticks after each export before the next command.
        lines.addAll(List.of("/veiled map export manor", "tick 40", "/veiled map export keep", "tick 40"));
        exported = HostRun.client(game, "Dev", lines.toArray(String[]::new));
        // Port 0 gives free ports, and both servers stay open only for the second run.
        try (var relay = new RelayStandIn(0, 0, 0); var catalogue = new CatalogueStandIn(game.resolve("releases"), 0)) {
            // Written once the ports are known, this file points the client at both local servers.
            Files.writeString(config.resolve("hosting.properties"), "relayHost=127.0.0.1\nrelayControlPort=" + relay.controlPort()
                    + "\nrelayDataPort=" + relay.dataPort() + "\nrelayVoicePort=" + relay.voicePort()
                    + "\nrelayTransport=trusted_network\ncatalogueBaseUri=http://127.0.0.1:" + catalogue.port() + "/\n");
            // The catalogue lists the releases in digest order: each map is picked wherever it stands.
            hosted = HostRun.client(game, "Dev", "click Host a game", "click New room", "click Choose or update the map", "tick 40",
                    "click keep · r1.1 / 1 / not installed", "click Select", "click LAN only", "click Host this version", "tick 100",
                    "show", "click Section: Players", "tick 60", "click manor", "click >", "click manor", "click Download and select",
                    "tick 100", "show");
        }
    }

    @Test
    void publishedMapsAreExportedAsPackages() throws Exception {
        // Each export prints one line naming the folder it wrote.
        Matcher export = Pattern.compile("\\[console] Map package exported to (.+)").matcher(exported);
        // Both exports must be found, each with a release.json in its folder.
        for (int count = 0; count < 2; count++) {
            assertTrue(export.find(), exported);
            assertTrue(Files.isRegularFile(Path.of(export.group(1), "release.json")), export.group(1));
        }
    }

    @Test
    void hostInstallsTheReleaseFromTheCatalogueAndOpensTheRoom() throws Exception {
        assertTrue(hosted.contains("[Dev] screen: HostLaunchReviewScreen"), hosted);
        assertTrue(hosted.contains("[host] server started: veiled-hosted-"), hosted);
        try (Stream<Path> installed = Files.list(game.resolve("veiled-hosting/packages"))) {
            // An installed package sits in a folder named by a 64-hex-digit release digest.
            assertTrue(installed.anyMatch(path -> path.getFileName().toString().matches("\\p{XDigit}{64}")));
        }
    }

    @Test
    void relayConfirmsTheRoomCode() {
        // The room line shows a map name and a four-character code of digits and capital letters.
        assertTrue(Pattern.compile("\\[Dev] shows: Private room \\| [^|]+ \\| Code: [0-9A-Z]{4} \\|").matcher(hosted).find(), hosted);
    }

    @Test
    void ownerSwitchesTheRoomToTheOtherMap() throws Exception {
        // After the switch the room line names manor, and a later status reads Map selected.
        assertTrue(hosted.contains("[Dev] shows: Private room | manor | Code: ") && hosted.contains("| ... | Map selected.\n"), hosted);
        // room.json is looked for at most three levels below profiles.
        try (Stream<Path> rooms = Files.find(game.resolve("veiled-hosting/profiles"), 3, (path, attributes) -> path.endsWith("room.json"))) {
            String room = Files.readString(rooms.findFirst().orElseThrow());
            // The saved room names manor at metadata revision 1, with selectionRevision 2 after
            // the switch.
            assertTrue(room.contains("\"mapId\":\"manor\",\"metadataRevision\":1") && room.contains("\"selectionRevision\":2"), room);
        }
    }
}
