// Stand-in for the dedicated server's settings file (Minecraft's server.properties; no registry serves the game).
package standin.host;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The settings a dedicated server reads from server.properties in its game directory. */
final class ServerProperties {
    private ServerProperties() {
    }

    /** The port the server listens on: "server-port", 25565 when the file or the setting is missing. */
    static int port(Path gameDir) {
        return Integer.parseInt(read(gameDir).getProperty("server-port", "25565").trim());
    }

    /** The settings, none when the file is missing. */
    static Properties read(Path gameDir) {
        Path file = gameDir.resolve("server.properties");
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        return properties;
    }
}
