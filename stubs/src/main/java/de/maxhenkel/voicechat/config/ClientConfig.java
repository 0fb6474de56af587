// Stand-in for Simple Voice Chat's client settings (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.config;

import de.maxhenkel.voicechat.voice.client.speaker.AudioType;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import net.fabricmc.loader.api.FabricLoader;

/** The client settings, as config/voicechat/voicechat-client.properties gives them (else their defaults). */
public final class ClientConfig {
    private final Properties file = read(FabricLoader.getInstance().getConfigDir().resolve("voicechat").resolve("voicechat-client.properties"));
    public final ConfigEntry<AudioType> audioType = new ConfigEntry<>(AudioType.NORMAL);
    public final ConfigEntry<MicrophoneActivationType> microphoneActivationType =
            new ConfigEntry<>(MicrophoneActivationType.valueOf(file.getProperty("microphone_activation_type", "PTT")));
    public final ConfigEntry<Boolean> onboardingFinished = new ConfigEntry<>(Boolean.parseBoolean(file.getProperty("onboarding_finished", "false")));
    /** Whether a voice server also runs inside a client's own (integrated) server. */
    public final ConfigEntry<Boolean> runLocalServer = new ConfigEntry<>(true);

    private static Properties read(Path path) {
        Properties properties = new Properties();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                properties.load(reader);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        return properties;
    }
}
