package net.dornerex.veiled;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started as the host starts it: a process in its game directory, mixins applied, server running. */
class StartTest {
    @Test
    void answersTheConsoleAndAJoinedPlayer(@TempDir Path gameDir) throws Exception {
        String printed = HostRun.server(gameDir, "/veiled help", "join bob", "as bob /veiled join", "tick 40");
        assertTrue(printed.contains("[console] /veiled help [<path>]"), printed);
        // command.veiled.participation.always
        assertTrue(printed.contains("[bob] You will join every match."), printed);
    }
}
