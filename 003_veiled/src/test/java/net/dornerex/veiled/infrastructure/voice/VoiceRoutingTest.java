package net.dornerex.veiled.infrastructure.voice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.dornerex.veiled.HostRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Voice packets of waiting players on a dedicated server pass the plugin's events (R15) and are
 * routed by the published snapshots (X02): proximity range, whisper, admin mute, no endpoint yet.
 */
class VoiceRoutingTest {
    @TempDir
    static Path gameDir;
    static String printed;

    @BeforeAll
    static void run() throws Exception {
        printed = HostRun.server(gameDir, "join bob", "join amy", "join cy", "speak bob", "tick 5",
                "tp amy 0 64 10", "tp cy 0 64 30", "speak bob", "speak bob whisper", "tp cy 0 64 200",
                "/kill bob", "tick 5", "speak bob", "/veiled player voice mute bob", "speak bob", "speak amy", "/veiled debug voice");
    }

    @Test
    void pluginIsRegisteredAndCountsProximityDeliveries() {
        assertTrue(printed.contains("[console] voice plugin registered: true"), printed);
        assertTrue(printed.contains("entity proximity events: 5\n") && printed.contains("proximity allowed: 5\n"), printed);
    }

    @Test
    void proximityReachesPlayersInRangeAndWhisperLess() {
        assertTrue(printed.contains("[host] bob is heard by amy, cy\n[host] bob is heard by amy\n"), printed);
        // The respawn makes a new player object for bob; his voice is still heard near his spawn.
        assertTrue(printed.contains("[console] Killed bob\n[host] bob is heard by amy\n"), printed);
    }

    @Test
    void playersWithoutEndpointAndMutedPlayersAreNotHeard() {
        assertTrue(printed.contains("[host] cy joined\n[host] bob is heard by nobody\n"), printed);
        assertTrue(printed.contains("[console] bob muted.\n[host] bob is heard by nobody\n[host] amy is heard by bob\n"), printed);
    }
}
