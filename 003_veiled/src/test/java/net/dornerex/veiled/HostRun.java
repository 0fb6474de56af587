package net.dornerex.veiled;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs the mod as the host starts it: its own process in a game directory, typing the given lines. */
public final class HostRun {
    private HostRun() {
    }

    /** Starts a server, types the lines (a final "stop" is added) and returns what the host printed. */
    public static String server(Path gameDir, String... lines) throws Exception {
        return run(gameDir, List.of(), lines);
    }

    /** The same with this process's client playing as the given player ("join <player>" connects it). */
    public static String client(Path gameDir, String player, String... lines) throws Exception {
        return run(gameDir, List.of("--client", player), lines);
    }

    private static String run(Path gameDir, List<String> arguments, String... lines) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.host.Launch"));
        command.addAll(arguments);
        ProcessBuilder builder = new ProcessBuilder(command).directory(gameDir.toFile()).redirectError(gameDir.resolve("log.txt").toFile());
        builder.environment().put("ALSOFT_DRIVERS", "null"); // the voice stand-in plays on OpenAL Soft's silent output
        Process host = builder.start();
        try (OutputStream typed = host.getOutputStream()) {
            typed.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        String printed = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, host.waitFor(), printed);
        return printed;
    }
}
