/*
 * Runs one HostRun server session in a temporary directory, in which two players join and the
 * console issues voice, memory and performance commands. The whole printed output is captured once
 * before any test. Each test then searches that output, and two also read files the session wrote
 * under the directory.
 */
package net.dornerex.veiled.command.diagnostics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.dornerex.veiled.HostRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Voice moderation and the diagnostics an administrator reads on a running server with two players. */
class DiagnosticsCommandsTest {
    @TempDir static Path dir;
    static String out;

    @BeforeAll
    static void drive() throws Exception {
        // The order matters for the assertions. Mute and gain come before the first show, so show
        // reports them, and gain-reset is followed by a second show that reports 1.0.
        out = HostRun.server(dir, "join bob", "join amy", "tick 2", "/veiled player voice mute bob", "/veiled player voice gain bob 1.5",
                "/veiled player voice show bob", "/veiled player voice gain-reset bob", "/veiled player voice show bob",
                "/veiled maintenance memory status", "/veiled maintenance memory mark before start", "/veiled debug voice",
                "/veiled debug acoustic bob amy", "/veiled debug performance summary", "/veiled debug performance export", "tick 20",
                "/veiled debug performance reset");
    }

    private static void printed(String... lines) {
        // Each expected line must be followed by a newline, so a longer line that only starts with
        // the same text does not count as a match.
        for (String line : lines) assertTrue(out.contains(line + "\n"), line + " in\n" + out);
    }

    @Test
    void administratorMutesAndSetsTheGainOfAPlayer() {
        printed("[console] bob muted.", "[console] Voice gain for bob set to 1.5.", "[console] Muted: true",
                "[console] Effective voice gain: 1.5", "[console] Voice gain for bob reset.", "[console] Effective voice gain: 1.0");
    }

    @Test
    void memoryStatusIsShownAndAMarkIsLogged() throws Exception {
        assertTrue(out.contains("[console] heap used="), out);
        printed("[console] Memory snapshot recorded: before start");
        // A memory mark is printed to the console and also written to log.txt with a "[MEM]"
        // prefix.
        assertTrue(Files.readString(dir.resolve("log.txt")).contains("[MEM] before start heap used="));
    }

    @Test
    void voiceRoutingIsShownAndAcousticDistanceNeedsAMatch() {
        // With no match running there is no acoustics state, so the acoustic query prints that
        // none is running.
        printed("[console] voice plugin registered: true", "participants: 2", "[console] No acoustics are running.");
    }

    @Test
    void performanceIsSummarisedExportedAndReset() {
        assertTrue(out.contains("[console] SERVER_TICK count="), out);
        // The capture takes everything after "Performance report: " up to the line end as the
        // export path. The file must exist under debug/veiled/performance inside the temporary
        // directory.
        Matcher report = Pattern.compile("\\[console] Performance report: (.+)\n").matcher(out);
        assertTrue(report.find(), out);
        Path file = Path.of(report.group(1));
        assertTrue(file.startsWith(dir.resolve("debug/veiled/performance")) && Files.isRegularFile(file), file::toString);
        printed("[console] Performance observations reset.");
    }
}
