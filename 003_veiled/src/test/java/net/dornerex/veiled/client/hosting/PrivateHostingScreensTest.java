package net.dornerex.veiled.client.hosting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.dornerex.veiled.hosting.HostingConfiguration;
import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.archive.PackageManifest;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.json.VersionedCatalogueJson;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.relay.RelayReservation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.catalogue.CatalogueStandIn;
import standin.relay.RelayStandIn;

/**
 * The title screen's hosting and join-by-code screens with the relay and catalogue stand-ins set
 * in config/veiled/hosting.properties: the catalogue lists a release (K11) that the host flow
 * downloads and refuses (K07: its payload is no compiled map), and a code reserved on the relay is
 * found and joined (K09).
 */
class PrivateHostingScreensTest {
    private static final String DIGEST = "ab".repeat(32);
    @TempDir
    static Path dir;
    static String printed;
    static final List<Integer> hostEvents = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void run() throws Exception {
        Path game = Files.createDirectories(dir.resolve("game/config/veiled")).getParent().getParent();
        try (var relay = new RelayStandIn(0, 0, 0); var catalogue = new CatalogueStandIn(dir.resolve("releases"), 0);
                var room = new RelayReservation(new HostingConfiguration("play.invalid", "127.0.0.1", relay.controlPort(),
                        relay.dataPort(), relay.voicePort(), null, false, false), "Host", "Manor", DIGEST)) {
            Files.writeString(game.resolve("config/veiled/hosting.properties"), "relayHost=127.0.0.1\nrelayControlPort="
                    + relay.controlPort() + "\nrelayDataPort=" + relay.dataPort() + "\nrelayVoicePort=" + relay.voicePort()
                    + "\nrelayTransport=trusted_network\ncatalogueBaseUri=http://127.0.0.1:" + catalogue.port() + "/\n");
            room.handlers(event -> hostEvents.add(event.kind()), () -> { });
            var control = room.control();
            control.request(22, 23, out -> {
                HostingProtocol.session(out, room.session());
                out.writeLong(1);
                HostingProtocol.text(out, "Manor", 128);
                HostingProtocol.text(out, DIGEST, 64);
            });
            control.request(1, 2, out -> HostingProtocol.session(out, room.session()));
            control.request(15, 21, out -> { HostingProtocol.session(out, room.session()); out.writeBoolean(true); });
            Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), "standin.host.Launch", "--client", "Dev")
                    .directory(game.toFile()).redirectError(game.resolve("log.txt").toFile()).start();
            // The release must name this host's build and content, which the host logs as it starts.
            Matcher compatibility = Pattern.compile("Host compatibility: build=(\\S+), content=(\\S+),").matcher("");
            while (!compatibility.reset(Files.exists(game.resolve("log.txt")) ? Files.readString(game.resolve("log.txt")) : "").find()) {
                assertTrue(host.isAlive(), "host stopped before it logged its compatibility");
                Thread.sleep(100);
            }
            export(dir.resolve("releases"), compatibility.group(1), compatibility.group(2));
            try (var typed = host.getOutputStream()) {
                typed.write(String.join("\n", "click Host a game", "click New room", "click Choose or update the map", "tick 30", "show",
                        "click Select", "click Host this version", "tick 40", "show", "click gui.back", "click gui.back",
                        "type " + room.code().value(), "tick 10", "show", "click Join a friend", "tick 20", "show", "stop\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            printed = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, host.waitFor(), printed);
        }
    }

    /** release.json and package.zip under releases/<releaseId>/, with a map.json that is no compiled map. */
    static void export(Path releases, String build, String content) throws IOException {
        var compatibility = new MapCompatibility("26.3", 9, 10, 3, "standing-player-0.6x1.8-v5", build, content,
                List.of("minecraft:overworld"));
        var files = new LinkedHashMap<String, byte[]>();
        files.put("payload/maps/manor/map.json", "{\"schemaVersion\":9,\"revision\":2,\"artifactRevision\":1}".getBytes(StandardCharsets.UTF_8));
        var revision = Base64.getUrlEncoder().withoutPadding().encodeToString("manor_t".getBytes(StandardCharsets.UTF_8)) + "/revisions/1";
        files.put("payload/worlds/acoustics/" + revision + ".bin", new byte[] {1});
        files.put("payload/worlds/navigation/" + revision + ".bin", new byte[] {2});
        for (var kind : List.of("templates", "match-templates")) {
            files.put("payload/worlds/" + kind + "/" + revision + "/stem", "minecraft:overworld".getBytes(StandardCharsets.UTF_8));
            files.put("payload/worlds/" + kind + "/" + revision + "/manifest.json", "{}".getBytes(StandardCharsets.UTF_8));
            files.put("payload/worlds/" + kind + "/" + revision + "/dimension/region/r.0.0.mca", new byte[] {3});
        }
        var inventory = new ArrayList<PackageFile>();
        files.forEach((path, bytes) -> inventory.add(new PackageFile(path, bytes.length, PackageHashes.sha256(bytes))));
        files.put("package.json", StrictJson.GSON.toJson(VersionedCatalogueJson.packageJson(new PackageManifest(PackageManifest.FORMAT,
                "manor", 2, 1, "manor_t", "payload/maps/manor/map.json", PackageManifest.READINESS, compatibility, inventory, null)))
                .getBytes(StandardCharsets.UTF_8));
        var staging = Files.createDirectories(releases.resolve("staging"));
        try (var zip = new ZipOutputStream(Files.newOutputStream(staging.resolve("package.zip")))) {
            for (var file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        var digest = PackageHashes.sha256(staging.resolve("package.zip"));
        var release = new MapRelease(digest, "Manor", "", 8, new InstalledMapSelection(digest, "manor", 2, "manor_t", 1),
                Files.size(staging.resolve("package.zip")), compatibility, null);
        Files.writeString(staging.resolve("release.json"), StrictJson.GSON.toJson(VersionedCatalogueJson.releaseJson(release)));
        Files.move(staging, releases.resolve(digest));
    }

    @Test
    void catalogueListsTheRelease() {
        assertTrue(printed.contains("[Dev] screen: HostCatalogueScreen \"Choose a map\"\n[Dev] shows: gui.back | > Manor · r2.1 / 8 / not installed |"), printed);
    }

    @Test
    void hostingDownloadsThePackageAndRefusesAnUncompiledMap() {
        assertTrue(printed.contains("| Manor | The map could not be installed.\n"), printed);
    }

    @Test
    void codeReservedOnTheRelayIsFoundAndJoined() {
        assertTrue(printed.contains("| Join a friend | Host a game | Host is hosting Manor\n"), printed);
        assertTrue(printed.contains("| Join a friend | Host a game | Joining...\n"), printed);
        assertTrue(hostEvents.contains(8), "the host is told of the guest (OPEN_HOST): " + hostEvents);
    }
}
