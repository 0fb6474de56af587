package net.dornerex.veiled.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host as HostRun starts it, typed to a few lines at a time, so that a test can wait for the
 * match and answer what the host printed (HostRun types every line at once).
 */
public final class LiveHost {
    private final Process host;
    private final Writer typed;
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

    public LiveHost(Path gameDir, String... arguments) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.host.Launch"));
        command.addAll(List.of(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).directory(gameDir.toFile()).redirectError(gameDir.resolve("log.txt").toFile());
        builder.environment().put("ALSOFT_DRIVERS", "null"); // the voice stand-in plays on OpenAL Soft's silent output
        host = builder.start();
        typed = new OutputStreamWriter(host.getOutputStream(), UTF_8);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(host.getInputStream(), UTF_8)).lines().forEach(printed::add));
        reader.setDaemon(true);
        reader.start();
    }

    /** Types the lines and returns what was printed until the host read them all (a line it does not know answers last). */
    public String type(String... lines) throws Exception {
        typed.write(String.join("\n", lines) + "\nend of lines\n");
        typed.flush();
        StringBuilder seen = new StringBuilder();
        for (String line; (line = printed.poll(120, TimeUnit.SECONDS)) != null; seen.append(line).append('\n')) {
            if (line.startsWith("[host] lines:")) return seen.toString();
        }
        return fail("The host stopped answering after:\n" + seen);
    }

    /** Types the lines again and again (at most 60 times) until what they print contains the text; returns everything printed. */
    public String until(String text, String... lines) throws Exception {
        StringBuilder seen = new StringBuilder();
        for (int round = 0; round < 60 && seen.indexOf(text) < 0; round++) seen.append(type(lines));
        return seen.toString();
    }

    public void stop() throws Exception {
        typed.write("stop\n");
        typed.close();
        assertEquals(0, host.waitFor());
    }
}
