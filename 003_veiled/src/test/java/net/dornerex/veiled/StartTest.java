package net.dornerex.veiled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started as the host starts it: a process in its game directory, mixins applied, server running. */
class StartTest {
    @Test
    void answersTheConsoleAndAJoinedPlayer(@TempDir Path gameDir) throws Exception {
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.host.Launch")
                .directory(gameDir.toFile()).redirectError(gameDir.resolve("log.txt").toFile()).start();
        try (OutputStream typed = host.getOutputStream()) {
            typed.write("/veiled help\njoin bob\nas bob /veiled join\ntick 40\nstop\n".getBytes(StandardCharsets.UTF_8));
        }
        String printed = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, host.waitFor(), printed);
        assertTrue(printed.contains("[console] /veiled help [<path>]"), printed);
        // command.veiled.participation.always
        assertTrue(printed.contains("[bob] You will join every match."), printed);
    }
}
