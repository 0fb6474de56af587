/*
 * Drives one scripted run of a server with the castle map and five waiting players through the
 * setup console commands, and each test then checks part of that shared output or the files it
 * left in the temporary config folder. The map file and a waiting.json in the older layout are
 * written before the run, so the start-up migration and the later save land in the same folder.
 * Because the run happens once in drive, the tests only read its results and do not depend on each
 * other's order. The last two tests work on their own files instead.
 */
package net.dornerex.veiled.command.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.dornerex.veiled.HostRun;
import net.dornerex.veiled.config.presets.MatchPreset;
import net.dornerex.veiled.config.presets.MatchPresetRepository;
import net.dornerex.veiled.config.settings.ConfigDocumentation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The waiting-room setup as an administrator drives it: console commands, five players, Dev's client. */
class SetupCommandsTest {
    /**
     * A schema 9 map with a circular play area of radius 12. Each of the five %s markers (day
     * spawn, house, meeting seat, the one execution position and the meeting area) is replaced
     * with the same point at y 64 with radius 1. The trailing backslashes of the text block join
     * its lines into one line of JSON.
     */
    private static final String CASTLE = """
            {"schemaVersion":9,"id":"castle","displayName":"Castle","worldTemplateId":"castle","kind":"MATCH","revision":1,\
            "artifactRevision":1,"playArea":{"centerX":0,"centerZ":0,"radius":12,"shape":"circle"},"verticalBounds":{"minY":54,\
            "maxY":74},"daySpawn":%s,"playerSlots":[{"house":%s,"meetingSeat":%s}],"executionPositions":[%s],"meetingArea":%s,\
            "gameDefaults":{},"spatial":{"locations":[],"triggerVolumes":[]}}""".replaceAll("%s", "{\"x\":0,\"y\":64,\"z\":0,\"radius\":1,\"verticalTolerance\":3}");
    /**
     * Static, so the one folder written by drive is the one every test reads.
     */
    @TempDir static Path dir;
    /**
     * The whole printed output of the run, each line tagged with who printed it, such as
     * [console], [p1] or [Dev].
     */
    static String out;

    @BeforeAll
    static void drive() throws Exception {
        // createDirectories returns the castle folder, and two getParent steps give config/veiled,
        // the root for the other files.
        Path config = Files.createDirectories(dir.resolve("config/veiled/maps/castle")).getParent().getParent();
        Files.writeString(config.resolve("maps/castle/map.json"), CASTLE);
        // The earlier layout (no schema envelope, a retired field name): migrated when the server starts.
        Files.writeString(config.resolve("waiting.json"),
                "{\"mapId\":\"castle\",\"gameOverrides\":{\"meetingTicks\":2400,\"nightResolutionPromptTicks\":60}}");
        // Bare commands run on the console and "as p1" or "as Dev" runs one as that player. The
        // order matters: settings show comes first so it prints the migrated values, the players
        // join before the roster commands count them, and the first validate runs before poisoner
        // is reserved.
        out = HostRun.client(dir, "Dev", "/veiled settings show", "join Dev", "join p1", "join p2", "join p3", "join p4", "tick 20",
                "as p1 /veiled help", "/veiled roster preset list", "/veiled roster preset show auto_standard",
                "/veiled roster counts 3 1 0 0 0", "tick 5", "/veiled roster roles enable spy", "tick 5", "/veiled roster show",
                "/veiled roster preset apply auto_standard 2", "/veiled roster preset apply auto_standard", "tick 5", "/veiled roster show",
                "/veiled role show spy", "/veiled role next set p1 spy", "/veiled role next set p3 imp", "/veiled role next validate",
                "/veiled role next set p4 poisoner", "/veiled role next validate", "/veiled role next list",
                "/veiled settings set meetingTicks 1m30s", "tick 5", "/veiled settings set voterTurnMinTicks 10s", "/veiled settings show",
                "as Dev /veiled roster edit", "tick 5", "as Dev /veiled settings edit", "tick 5",
                "/veiled config save", "tick 5", "/veiled config reload", "tick 5", "/veiled config reconcile");
    }

    private static void printed(String... lines) {
        // Each expected text must be followed by a newline, so it has to end a printed line rather
        // than be the start of a longer one. The failure message carries the whole output.
        for (String line : lines) assertTrue(out.contains(line + "\n"), line + " in\n" + out);
    }

    @Test
    void helpListsOnlyWhatAPlayerMayRun() {
        // p1's help lists join, and help with its optional path.
        printed("[p1] /veiled join", "[p1] /veiled help [<path>]");
        // p1 must be offered no roster command.
        assertFalse(out.contains("[p1] /veiled roster"), out);
    }

    @Test
    void rosterCountsAndRolesAreChangedShownAndEditedOnTheClient() {
        // Counts 3 1 0 0 0 map in order to villagers, burdeners, accomplices, instigators and
        // neutrals. After spy is enabled, roster show lists it as the only possible role, and
        // Dev's roster edit opens the client screen.
        printed("[console] Roster counts updated.", "[console] Role spy enabled.",
                "[console] Villagers 3, burdeners 1, accomplices 0, instigators 0, neutrals 0", "[console] Possible roles: [spy]",
                "[Dev] screen: RosterSetupScreen \"Roster\"");
    }

    @Test
    void registeredPresetsAreShownAndAppliedForTheWaitingPlayers() {
        // Applying auto_standard with 2 is refused. Applying it with no count uses the 5 waiting
        // players, makes the preset the roster source and replaces the earlier manual counts with
        // 3, 0, 1, 1, 0.
        printed("[console] Presets: [auto_accomplice_heavy, auto_burdener_heavy, auto_standard, simple_standard]",
                "[console] Preset: auto_standard", "[console] Preset auto_standard does not support 2 players.",
                "[console] Roster source: auto_standard", "[console] Players: 5 of 5",
                "[console] Villagers 3, burdeners 0, accomplices 1, instigators 1, neutrals 0");
        // preset show prints the preset's table by player count; the entry for 5 players appears
        // as the record's toString.
        assertTrue(out.contains("5=RosterCounts[villagers=3, burdeners=0, accomplices=1, instigators=1, neutrals=0]"), out);
    }

    @Test
    void roleReferenceShowsTheRegisteredRoleAndItsAbilities() {
        printed("[console] Role: spy", "[console] Archetype: Accomplice", "[console] Team: Evil", "[console] Abilities: [spy_grimoire]");
    }

    @Test
    void nextMatchReservationsAreCheckedAgainstTheRoster() {
        // One accomplice slot: spy and imp fit, a second accomplice (poisoner) does not.
        int valid = out.indexOf("All role reservations are valid."), infeasible = out.indexOf("cannot all be given out with this roster.");
        // indexOf above 0 means the text was printed. The infeasible message must come later
        // because the second validate follows the poisoner reservation.
        assertTrue(valid > 0 && infeasible > valid, out);
        // (?s) lets .* cross lines; the token in parentheses after p1 is matched as any run of
        // non-space characters.
        assertTrue(out.matches("(?s).*\\[console] p1 \\(\\S+\\) is reserved for spy\n.*"), out);
    }

    @Test
    void settingOverridesAreParsedValidatedShownAndEditedOnTheClient() {
        // 1m30s parses to 90 seconds, which is 1800 ticks at 20 ticks a second, and is marked
        // custom. The 10s for voterTurnMinTicks is rejected with the message, so it still shows
        // the map default of 2s (40 ticks).
        printed("[console] Setting meetingTicks updated.", "[console] The shortest voting turn is longer than the longest.",
                "[console] meetingTicks = 90s (1800 ticks) (custom)", "[console] voterTurnMinTicks = 2s (40 ticks) (map default)",
                "[Dev] screen: SetupGameSettingsScreen \"Game settings\"");
    }

    @Test
    void configurationIsSavedReloadedAndHasNothingToReconcile() {
        // After a save and a reload there is no difference left for reconcile to apply.
        printed("[console] Configuration saved.", "[console] Configuration reloaded.",
                "[console] There is no configuration change to reconcile.");
    }

    @Test
    void earlierWaitingFileIsMigratedAtStartAndChangesArePersisted() throws Exception {
        // The old file's 2400 ticks show as 120s, and its nightResolutionPromptTicks value now
        // appears under triggeredPromptTimeoutTicks; both are marked custom.
        printed("[console] meetingTicks = 120s (2400 ticks) (custom)", "[console] triggeredPromptTimeoutTicks = 3s (60 ticks) (custom)");
        Path config = dir.resolve("config/veiled");
        try (var files = Files.list(config)) {
            // The migration keeps exactly one copy of the old file, named with the
            // waiting.json.legacy- prefix.
            assertEquals(1, files.filter(file -> file.getFileName().toString().startsWith("waiting.json.legacy-")).count());
        }
        // Whitespace is stripped so the check does not depend on how the saved JSON is indented.
        String saved = Files.readString(config.resolve("waiting.json")).replaceAll("\\s", "");
        // The saved file carries the schema envelope, the preset applied during the run, the 1800
        // ticks set from the console and the migrated prompt timeout.
        for (String part : List.of("\"schema\":1", "\"sourcePresetId\":\"auto_standard\"", "\"meetingTicks\":1800", "\"triggeredPromptTimeoutTicks\":60")) {
            assertTrue(saved.contains(part), part + " in " + saved);
        }
    }

    @Test
    void failedPresetReloadKeepsTheLastGoodSet(@TempDir Path temp) throws Exception {
        Path file = temp.resolve("match-presets.json");
        // The constructor loads this valid set with one preset.
        Files.writeString(file, "[{\"id\":\"quick\",\"rosterPresetId\":\"auto_standard\",\"gameOverrides\":{}}]");
        MatchPresetRepository presets = new MatchPresetRepository(file);
        // Both entries share id a, which makes the next reload fail.
        Files.writeString(file, "[{\"id\":\"a\",\"rosterPresetId\":\"r\",\"gameOverrides\":{}},{\"id\":\"a\",\"rosterPresetId\":\"r\",\"gameOverrides\":{}}]");
        assertThrows(IllegalStateException.class, presets::reload);
        // The failed reload leaves the earlier set in place and keeps its error for lastLoadError.
        assertEquals(List.of("quick"), presets.all().stream().map(MatchPreset::id).toList());
        assertTrue(presets.lastLoadError().orElseThrow().contains("Duplicate match preset: a"));
    }

    @Test
    void settingsReferenceIsWrittenFromTheCatalogue(@TempDir Path temp) throws Exception {
        Path file = temp.resolve("settings.md");
        // main takes the output path as its only argument and writes a markdown table of the
        // settings catalogue.
        ConfigDocumentation.main(new String[] {file.toString()});
        String text = Files.readString(file);
        // Each row gives the key, default, scope and translation key. meetingTicks has the
        // catalogue default of 210s, and a role's setting is scoped to that role.
        assertTrue(text.contains("| `meetingTicks` | `210s` | match | `setting.veiled.meeting_ticks` |\n"), text);
        assertTrue(text.contains("| `hitmanTargetListLength` | `0` | role hitman | `setting.veiled.hitman_target_list_length` |\n"), text);
    }
}
