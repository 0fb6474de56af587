/*
 * Runs one scripted client session once before all tests and keeps what it printed, and each test
 * checks its own part of that shared transcript. shown picks the n-th "[Dev] shows:" line, so each
 * index depends on how many show lines come before that moment in the script.
 */
package net.dornerex.veiled.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.dornerex.veiled.HostRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map editor as its admin works it from the client: game menu, editor screen, hud, keys. */
class ClientMapEditorTest {
    @TempDir
    static Path game;
    static String printed;

    @BeforeAll
    static void run() throws Exception {
        // Show lines in order: 0 after Add seat, 1 after Undo, 2 after the panorama capture, 3
        // after the nominate key, 4 after the use click at 3.5 65 0.5, and 5 after typing "seat"
        // in Problems.
        printed = HostRun.client(game, "Dev", "join Dev", "as Dev /veiled map create blank fixmap 20", "tick 20",
                "key 41", "click Map editor", "tick 2", "click Seats", "click Add seat", "tick 3", "show", "click Undo", "tick 3", "show",
                "click Map pages", "tick 2", "click Capture panorama", "tick 100", "show", "click gui.back", "tick 5", "click Preview panorama",
                "tick 20", "key 41", "key 41", "key key.veiled.nominate", "tick 1", "show", "tp Dev 3.5 65 0.5 0 90", "tick 2", "key key.use", "tick 3", "show",
                "key key.veiled.open_map", "tick 2", "key 41",
                "key 41", "click Map editor", "click Problems", "tick 5", "type seat", "tick 5", "show",
                "click Save", "click Save draft and leave", "tick 100", "/veiled map list");
    }

    static String shown(int index) {
        return printed.lines().filter(line -> line.startsWith("[Dev] shows:")).toList().get(index);
    }

    @Test
    void editorScreenEditsTheDraftThroughTheServerAndTheHudFollows() {
        assertTrue(shown(0).contains("fixmap · revision 1 · unsaved changes | Seats: 1 · Execution spots: 0"), shown(0));
        assertTrue(shown(0).contains("Undo: available"), shown(0));
        // Undo removes the one seat just added, so the count drops from 1 to 0 and redo becomes
        // available.
        assertTrue(shown(1).contains("Seats: 0 · Execution spots: 0"), shown(1));
        assertTrue(shown(1).contains("Redo: available"), shown(1));
    }

    @Test
    void panoramaIsCapturedFromWhereTheAdminStandsAndCanBePreviewed() {
        assertTrue(shown(2).contains("Panorama attached"), shown(2));
        assertTrue(printed.contains("[Dev] screen: PanoramaPreviewScreen \"Preview panorama\""), printed);
    }

    @Test
    void nominateKeyPointsAtBlocksWhereAUseClickPlacesTheMarkerAndTheMapKeyOpensTheMapPages() {
        assertTrue(shown(3).contains("Pointing on | Press N to stop pointing"), shown(3));
        // The recorded spot equals the tp target 3.5 65 0.5, which was given with pitch 90.
        assertTrue(shown(4).contains("Day spawn at 3.5, 65.0, 0.5"), shown(4));
        assertTrue(printed.contains("[Dev] screen: MapCanvasEditorScreen \"Map pages\""), printed);
    }

    @Test
    void problemsSearchCountsItsMatchesAgainstAllProblems() {
        assertTrue(shown(5).contains("Showing 1 of 4"), shown(5));
    }

    @Test
    void saveAndLeaveKeepsTheDraft() {
        assertTrue(printed.contains("[Dev] Draft saved and editor closed."), printed);
        // The list command is the script's last line and runs after the save, so the console names
        // fixmap among the drafts.
        assertTrue(printed.contains("[console] Drafts: [fixmap]"), printed);
        assertTrue(Files.exists(game.resolve("config/veiled/maps/fixmap/draft.json")));
    }
}
