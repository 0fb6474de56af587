/*
 * Follows a lobby through several host runs and stopped-save tools that share one game directory.
 * The first run authors and seals a lobby map and selects the release for the next restart.
 * Between runs, tool processes enrol the save and later decommission it, using the digest that an
 * inspection run printed. The runs after that show the lobby installed and ready, and finally
 * disabled. The tests check the captured output and the save's owner.json.
 */
package net.dornerex.veiled.server.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.dornerex.veiled.HostRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The public lobby from authoring to a running lobby: the client's owner builds a lobby map, seals
 * it as a release and selects it; the stopped save is enrolled offline; the next start installs the
 * release before the levels open, players arrive in it and the owner reviews it in the release
 * browser; the offline tool then decommissions the save and the next start runs without the lobby.
 */
class PublicLobbyTest {
    /**
     * The id passed to the tutorial reset command and expected back in its refusal.
     */
    private static final String BOB = "8e289159-2034-3a16-96b9-9fa637848b3b";
    /**
     * Shared by all runs and the tool processes, which use it as their working directory.
     */
    @TempDir
    static Path game;
    /**
     * The save the offline tools enrol and decommission.
     */
    static Path save;
    static String authored, enrolled, lobby, inspected, stale, decommissioned, after;

    /**
     * The options file is written before any client run, so the map editor key the script presses
     * is bound.
     */
    @BeforeAll
    static void run() throws Exception {
        // The editor's Places screen names a spot "hall" where the owner stands, on a floor reachable from the spawn.
        Files.writeString(game.resolve("options.txt"), "key_key.veiled.open_map_editor:KEYBOARD:27\n");
        // Builds a stone floor, names the spot Dev stands on "hall", saves and exits the editor,
        // seals revision 1 as rel1, sets a 1000 ms stability window and selects rel1.
        authored = HostRun.client(game, "Dev", "join Dev", "as Dev /veiled lobby create lobbya 16", "tick 60",
                "fill Dev -8 63 -8 8 63 8 minecraft:stone", "tp Dev 6.5 64 6.5", "key key.veiled.open_map_editor", "tick 2", "click Places",
                "type hall", "click Label", "type Hall", "scroll -20", "click Apply", "tick 10",
                "as Dev /veiled editor save-exit", "tick 100", "/veiled lobby seal lobbya 1 rel1", "tick 20",
                "/veiled lobby inventory", "/veiled lobby stability 1000", "tick 5", "/veiled lobby select rel1", "tick 20",
                "/veiled lobby status");
        save = game.resolve("saves/world");
        // Enrols the save while no host is running.
        enrolled = tool("PrimaryLobbyOwnership", save.toString());
        // The status is read before anyone joins, while the lobby is still preparing. After that,
        // bob tries a named place and an unknown one, the disable, retry and reset commands are
        // refused, and Dev inspects rel1 in the release browser.
        lobby = HostRun.client(game, "Dev", "/veiled lobby status", "join Dev", "join bob", "tick 40", "as bob /veiled lobby status",
                "as bob /veiled lobby tutorial start", "tick 20", "as bob /veiled lobby go hall", "as bob /veiled lobby go nowhere",
                "/veiled lobby disable", "/veiled lobby retry \"a,b\"",
                "/veiled lobby tutorial reset " + BOB + " skipped", "key key.veiled.open_book_and_letter", "tick 5",
                "click Lobby status", "tick 5", "scroll -20", "click Lobby releases", "tick 20", "click rel1",
                "click Inspect", "tick 20", "show", "/veiled lobby status");
        // Without a digest, the tool only prints the plan and its digest.
        inspected = tool("PrimaryLobbyOfflineTool", "decommission-keep-current", save.toString());
        Matcher digest = Pattern.compile("Reviewed plan digest for decommission-keep-current: (\\w+)").matcher(inspected);
        assertTrue(digest.find(), inspected);
        // The tool must refuse this digest as stale.
        stale = tool("PrimaryLobbyOfflineTool", "decommission-keep-current", save.toString(), "0".repeat(64));
        // With the reviewed digest, it decommissions silently; the test expects empty output.
        decommissioned = tool("PrimaryLobbyOfflineTool", "decommission-keep-current", save.toString(), digest.group(1));
        // Runs after the decommission, so the lobby must be disabled.
        after = HostRun.client(game, "Dev", "/veiled lobby status", "/veiled lobby disable", "tick 5");
    }

    /** Runs a stopped-save tool of the bootstrap package in the game directory, as an operator would. */
    private static String tool(String name, String... arguments) throws Exception {
        // Launches the running JVM's java binary on the test classpath, naming a class in the
        // bootstrap package.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.dornerex.veiled.server.lobby.bootstrap." + name));
        command.addAll(List.of(arguments));
        // stderr is merged into stdout, so the returned text contains both.
        Process process = new ProcessBuilder(command).directory(game.toFile()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the tool cannot block on a full pipe.
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return printed;
    }

    @Test
    void lobbyMapIsSealedListedAndSelectedForTheNextRestart() {
        assertTrue(authored.contains("[console] Sealed release rel1."), authored);
        // The release line must follow the inventory line, with a 64-hex-digit digest.
        assertTrue(Pattern.compile("Lobby inventory \\(generation \\d+\\): 1 releases, complete\n\\[console] rel1 \\(\\p{XDigit}{64}\\)")
                .matcher(authored).find(), authored);
        assertTrue(authored.contains("[console] Selected release rel1 for the next restart."), authored);
        assertTrue(authored.contains("[console] Next restart uses release rel1.\n[console] Stability window: 1000 ms"), authored);
    }

    @Test
    void enrolledSaveGetsTheReleaseInstalledAndTheLobbyTurnsStable() throws Exception {
        assertTrue(enrolled.startsWith("Original terrain will be retained at " + save.resolve(".veiled-lobby/migration-original")),
                enrolled);
        assertTrue(lobby.contains("[console] Lobby PREPARING, installed=rel1, ready=null, last stable=null"), lobby);
        assertTrue(lobby.contains("[bob] The lobby is ready."), lobby);
        assertTrue(lobby.contains("[console] Lobby READY, installed=rel1, ready=rel1, last stable=rel1"), lobby);
    }

    @Test
    void releaseBrowserListsAndVerifiesTheInstalledRelease() {
        assertTrue(lobby.contains("[Dev] screen: LobbyReleaseBrowserScreen \"Lobby releases\""), lobby);
        assertTrue(lobby.contains("| Release checked: compatible. | Template lobbya, revisions 1/1 [selected] [installed] [ready]"), lobby);
    }

    @Test
    void playerIsGuidedToANamedPlaceOnly() {
        String failed = "[bob] Lobby guidance failed.";
        // Exactly one failure, from "go nowhere", shows that "go hall" succeeded.
        assertTrue(lobby.contains(failed) && lobby.indexOf(failed) == lobby.lastIndexOf(failed), lobby);
    }

    @Test
    void tutorialCompletesAtTheArrivalAndAKnownCheckpointIsNotReset() {
        assertTrue(lobby.contains("[bob] Tutorial complete!"), lobby);
        assertTrue(lobby.contains("[console] Could not reset the tutorial progress for " + BOB + "."), lobby);
    }

    @Test
    void enrolledLobbyRefusesDisablingAndMalformedRecoveryTokens() {
        // Disabling is refused while the lobby is enrolled.
        assertTrue(lobby.contains("[console] Change lobby restart selection failed.\n"
                + "[console] The release must be retired while the server is offline."), lobby);
        // The malformed retry token "a,b" is refused.
        assertTrue(lobby.contains("[console] Lobby recovery failed.\n[console] The lobby changed. Look again and retry."), lobby);
    }

    @Test
    void offlineToolDecommissionsOnlyWithTheReviewedDigest() throws Exception {
        assertTrue(inspected.contains("Selected: rel1"), inspected);
        assertTrue(stale.contains("Stopped-save plan is stale"), stale);
        assertEquals("", decommissioned);
        assertTrue(Files.readString(save.resolve(".veiled-lobby/owner.json")).contains("\"enrollment\":\"DECOMMISSIONED\""));
        assertTrue(after.contains("[console] Lobby DISABLED, installed=null"), after);
        assertTrue(after.contains("[console] Lobby map selection disabled."), after);
    }
}
