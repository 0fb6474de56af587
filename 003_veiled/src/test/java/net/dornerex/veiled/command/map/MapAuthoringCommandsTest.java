/*
 * Runs two HostRun client sessions on one temporary game directory, each driven as the player Dev,
 * and keeps their printed output in first and second. The second run depends on what the first
 * leaves in config/veiled/maps: the published fixmap and its draft. Between the runs, a copy of
 * fixmap's map.json is rewritten into a "legacy" map for migration. Each test only searches the
 * captured output of one run or the other.
 */
package net.dornerex.veiled.command.map;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.dornerex.veiled.HostRun;
import net.dornerex.veiled.map.authoring.MapFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Map authoring through "/veiled map" and "/veiled editor" as the client's own (administering)
 * player: one run authors, inspects, edits, previews and clones; a second run on the same game
 * directory migrates a legacy map, finds the last unsaved edit and deletes the map.
 */
class MapAuthoringCommandsTest {
    @TempDir
    static Path gameDir;
    static String first;
    static String second;

    @BeforeAll
    static void author() throws Exception {
        // The run opens with a blank map of 20 and a save attempt, which yields the
        // publish-refusal lines that refusesToPublishAnIncompleteOrOpenMap checks.
        // MapFixture.lines then builds and publishes fixmap for 2 players.
        List<String> lines = new ArrayList<>(List.of("join Dev", "as Dev /veiled map create blank broken 20", "tick 20",
                "as Dev /veiled editor save", "as Dev /veiled editor cancel", "tick 10"));
        lines.addAll(MapFixture.lines("Dev", "fixmap", 2));
        // Validation runs for the fixture's size and again for 3 players. Inside the editor, a
        // house is cleared and undone, and later edits are saved, with two block fills each
        // followed by a save. The run ends by renaming fixmap to "Unsaved" without saving, which
        // the second run expects to find kept as a draft.
        lines.addAll(List.of("as Dev /veiled map validate fixmap", "as Dev /veiled map validate fixmap 3",
                "as Dev /veiled map edit fixmap", "tick 40", "as Dev /veiled editor status", "as Dev /veiled editor slot list",
                "as Dev /veiled editor goto house 1", "as Dev /veiled editor nearest",
                "as Dev /veiled editor slot house clear 1", "as Dev /veiled editor validate", "as Dev /veiled editor undo",
                "as Dev /veiled editor set name Renamed", "as Dev /veiled editor save-draft", "tick 40",
                "fill Dev -10 64 8 -10 65 8 minecraft:air", "as Dev /veiled editor save", "tick 150",
                "fill Dev -4 64 8 -4 64 8 minecraft:stone", "as Dev /veiled editor save", "tick 150",
                "as Dev /veiled editor cancel", "tick 20", "as Dev /veiled map list",
                "as Dev /veiled map preview fixmap", "tick 40", "as Dev /veiled map preview exit", "tick 20",
                "as Dev /veiled map clone fixmap forked", "tick 60", "as Dev /veiled editor status", "as Dev /veiled editor cancel",
                "tick 20", "as Dev /veiled map edit fixmap", "tick 40", "as Dev /veiled editor set name Unsaved"));
        // The first session must finish before its map.json is read below.
        first = HostRun.client(gameDir, "Dev", lines.toArray(String[]::new));
        // A map of the earlier edition: its world is a live dimension, not a template.
        Path maps = gameDir.resolve("config/veiled/maps");
        // Only the id and the world template are changed, so the copy otherwise matches fixmap's
        // saved definition.
        JsonObject legacy = JsonParser.parseString(Files.readString(maps.resolve("fixmap/map.json"))).getAsJsonObject();
        legacy.addProperty("id", "legacy");
        legacy.addProperty("worldTemplateId", "minecraft:overworld");
        Files.createDirectories(maps.resolve("legacy"));
        Files.writeString(maps.resolve("legacy/map.json"), legacy.toString());
        // The console lists maps before Dev joins. The stone fill at y 63 is the ground the later
        // dimension map spawns Dev onto. After fixmap is deleted and runtimes are cleaned up, the
        // list is empty, and creating a map in an unloaded dimension is refused.
        lines = new ArrayList<>(List.of("/veiled map list", "join Dev", "fill Dev -2 63 -2 2 63 2 minecraft:stone",
                "as Dev /veiled maintenance map migrate legacy", "tick 60", "as Dev /veiled map edit fixmap", "tick 40",
                "as Dev /veiled editor status", "as Dev /veiled editor cancel", "tick 20",
                "as Dev /veiled map delete fixmap confirm", "tick 20", "as Dev /veiled maintenance map cleanup-runtimes",
                "as Dev /veiled map list", "as Dev /veiled map create dimension nowhere minecraft:nowhere 30"));
        // A map made from the loaded overworld, named as the dimension suggestions name it.
        List<String> dimension = new ArrayList<>(MapFixture.lines("Dev", "dimmap", 1));
        // The fixture's first line is swapped for a create command on the loaded overworld. "where
        // Dev" is inserted as the third line so it runs after the first two lines and prints Dev's
        // position.
        dimension.set(0, "as Dev /veiled map create dimension dimmap minecraft:overworld 30");
        dimension.add(2, "where Dev");
        lines.addAll(dimension);
        lines.add("as Dev /veiled map list");
        second = HostRun.client(gameDir, "Dev", lines.toArray(String[]::new));
    }

    @Test
    void createsEditsAndPublishesAMap() {
        assertTrue(first.contains("[Dev] " + MapFixture.PUBLISHED), first);
        assertTrue(first.contains("[Dev] Map fixmap is valid for up to 2 players."), first);
        // This is the console listing from the start of the second run, before fixmap is deleted
        // there.
        assertTrue(second.contains("[console] Maps: [fixmap]"), second);
    }

    @Test
    void refusesToPublishAnIncompleteOrOpenMap() {
        assertTrue(first.contains("[Dev] Save map failed.\n[Dev] The map can't be published until its errors are fixed.\n[Dev] The meeting area is not placed."), first);
        assertTrue(first.contains("[Dev] The map does not have enough seats for all players."), first);
        assertTrue(first.contains("[Dev] The room of house 0 is not closed off."), first);
        assertTrue(first.contains("[Dev] This door is built incorrectly."), first);
    }

    @Test
    void inspectsAndEditsTheDraftOfAPublishedMap() {
        assertTrue(first.contains("[Dev] Draft fixmap (fixmap)\n[Dev] World template: fixmap"), first);
        // The slot's house and seat positions and radii come from the fixture's placement for slot
        // 1.
        assertTrue(first.contains("[Dev] Slot 1: house -3.5, 64.0, 10.5 (radius 1.0), seat -2.5, 64.0, 0.5 (radius 0.5)"), first);
        assertTrue(first.contains("[Dev] playerSlots[1].house at -3.5, 64.0, 10.5"), first);
        // Clearing slot 1's house leaves a seat without a house until undo restores it.
        assertTrue(first.contains("[Dev] A seat has no house.\n[Dev] Undone."), first);
        assertTrue(first.contains("[Dev] Draft saved."), first);
        assertTrue(first.contains("[Dev] Maps: [fixmap]\n[Dev] Drafts: [fixmap]"), first);
    }

    @Test
    void previewsAndClonesAMap() {
        assertTrue(first.contains("[Dev] Map preview closed."), first);
        assertTrue(first.contains("[Dev] Draft forked (fixmap)\n[Dev] World template: forked"), first);
    }

    @Test
    void createsAndPublishesAMapFromALoadedDimension() {
        assertTrue(second.contains("[Dev] World minecraft:nowhere is not loaded."), second);
        // The publish message is directly followed by a listing that holds only dimmap, since
        // fixmap was already deleted in this run.
        assertTrue(second.contains("[Dev] " + MapFixture.PUBLISHED + "\n[Dev] Maps: [dimmap]"), second);
    }

    @Test
    void newMapFromALoadedDimensionPutsTheAdminOnItsSurface() {
        // The column under the spawn has stone at 63 (filled above), so the admin stands at 64.
        assertTrue(second.contains("[host] Dev is at 0.50 64.00 0.50"), second);
    }

    @Test
    void keepsTheLastUnsavedEditAsADraftWhenTheServerStops() {
        assertTrue(second.contains("[Dev] Draft fixmap (Unsaved)"), second);
    }

    @Test
    void migratesALegacyMapAndDeletesAMap() {
        assertTrue(second.contains("[Dev] Migrated map legacy."), second);
        assertTrue(second.contains("[Dev] Map deleted."), second);
        // Runtime cleanup releases nothing, and the listing right after deleting fixmap is empty.
        assertTrue(second.contains("[Dev] Released: 0\n[Dev] Maps: []"), second);
    }
}
