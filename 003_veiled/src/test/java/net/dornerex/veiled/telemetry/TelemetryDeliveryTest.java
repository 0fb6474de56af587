/*
 * Launches the host as a separate JVM with development controls, and points the diagnostics DSN at
 * a local SentryStandIn reached over TLS through its trust store. The script is written to the
 * host's stdin, and its stdout is read to the end. Then every envelope the SentryStandIn received
 * is read into a list. Tests find the file paths Dev printed, check that those files exist, and
 * match a report's id against the envelopes.
 */
package net.dornerex.veiled.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.sentry.SentryStandIn;

/**
 * The client with development controls, its DSN pointing at the Sentry stand-in through a
 * veiled-diagnostics-build.properties placed first on the classpath: the mod joins TelemetryHub at
 * start and its diagnostics commands report locally and to the stand-in.
 */
class TelemetryDeliveryTest {
    /**
     * The build and game folders and the SentryStandIn's storage all live under it.
     */
    @TempDir
    static Path dir;
    /**
     * Everything the host printed to stdout.
     */
    static String printed;
    /**
     * The text of each envelope file the SentryStandIn stored.
     */
    static List<String> envelopes;

    @BeforeAll
    static void run() throws Exception {
        // Port 0 lets the system choose; port() puts the actual port into the DSN. The server
        // stays open until the envelopes are read.
        try (var sentry = new SentryStandIn(0, dir.resolve("sentry"))) {
            Path build = Files.createDirectories(dir.resolve("build")), game = Files.createDirectories(dir.resolve("game"));
            Files.writeString(build.resolve("veiled-diagnostics-build.properties"), "schema=1\nversion=1.0.0\nbuild=development\n"
                    + "profile=development\nenvironment=development\ndsn=https://key1@127.0.0.1:" + sentry.port() + "/1\n");
            Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dfabric.development=true", "-Dveiled.developmentControls=true", "-Djavax.net.ssl.trustStore=" + sentry.trustStore(),
                    "-Djavax.net.ssl.trustStorePassword=" + SentryStandIn.PASSWORD, "-Djavax.net.ssl.trustStoreType=PKCS12",
                    "-cp", build + File.pathSeparator + System.getProperty("java.class.path"), "standin.host.Launch", "--client", "Dev")
                    .directory(game.toFile()).redirectError(game.resolve("log.txt").toFile()).start();
            // Closing stdin after the script ends the input, and the trailing stop shuts the host
            // down.
            try (var typed = host.getOutputStream()) {
                typed.write(String.join("\n", "join Dev", "as Dev /veiled-diagnostics status", "as Dev /veiled-diagnostics report-snapshot",
                        "tick 40", "as Dev /veiled-diagnostics export", "as Dev /veiled-diagnostics profile start", "tick 2",
                        "as Dev /veiled-diagnostics profile stop", "as Dev /veiled-client-performance export", "tick 10", "stop\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            printed = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The host must exit with 0.
            assertEquals(0, host.waitFor(), printed);
            // Checked IOException is wrapped, since the lambda cannot throw it.
            envelopes = sentry.envelopes().stream().map(path -> {
                try {
                    return Files.readString(path);
                } catch (java.io.IOException failure) {
                    throw new java.io.UncheckedIOException(failure);
                }
            }).toList();
        }
    }

    /** The file named by the first line matching the pattern (its group 1), which must exist. */
    static String saved(String line) {
        // The caller's text is a regular expression, prefixed so only Dev's lines match.
        Matcher report = Pattern.compile("\\[Dev] " + line).matcher(printed);
        assertTrue(report.find(), printed);
        assertTrue(Files.isRegularFile(Path.of(report.group(1))), report.group(1));
        return report.group(1);
    }

    @Test
    void reportedIncidentReachesTheSentryStandIn() {
        String report = saved("Diagnostic report saved locally: (\\S+) Submitted to telemetry\\.");
        // Takes the 36-character id from a name like diagnostic-<digits>-<id>.json and drops its
        // four hyphens, leaving the 32 characters used as event_id.
        String id = report.replaceAll(".*diagnostic-\\d+-([0-9a-f-]{36})\\.json", "$1").replace("-", "");
        assertTrue(envelopes.stream().anyMatch(envelope -> envelope.startsWith("{\"event_id\":\"" + id + "\"")
                && envelope.contains("\"type\":\"event\"")), envelopes.toString());
    }

    @Test
    void diagnosticsCommandsReportStatusAndKeepLocalFiles() throws Exception {
        assertTrue(printed.contains("[Dev] Diagnostics: development; remote destination: 127.0.0.1;"), printed);
        // The "No upload submitted" report must record the voice client as connected.
        String report = Files.readString(Path.of(saved("Diagnostic report saved locally: (\\S+) No upload submitted\\.")));
        // X03: the voice client's initialization event handed its API to the status bridge.
        assertTrue(report.contains("\"voice_state\":\"CONNECTED\""), report);
        // The profile start and stop must leave a JFR file.
        saved("Local JFR saved: (\\S+)\\. Review");
    }

    @Test
    void clientPerformanceExportWritesAReport() {
        // The newline ends the captured path.
        assertTrue(saved("Performance report saved to (\\S+)\n").contains("debug/veiled/performance-client/"));
    }
}
