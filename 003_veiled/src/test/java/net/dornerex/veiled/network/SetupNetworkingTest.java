package net.dornerex.veiled.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.dornerex.veiled.HostRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's conversation with its server: release handshake, then the setup dashboard (snapshot, participation, preview, apply). */
class SetupNetworkingTest {
    @TempDir
    static Path dir;
    static String printed;

    @BeforeAll
    static void run() throws Exception {
        printed = HostRun.client(dir, "Dev", "join Dev", "tick 20", "join bob", "tick 5", "as Dev /veiled match setup", "tick 10",
                "click Players", "tick 2", "click bob · undecided", "tick 10", "show", "click Roles", "tick 2", "click +", "tick 20",
                "click Apply", "tick 20", "as Dev /veiled roster show", "tick 110", "show");
    }

    /** N01: the client answers the release contract, so its configuration ends and it plays. */
    @Test
    void clientPassesTheReleaseHandshake() {
        assertTrue(printed.contains("[host] Dev joined") && printed.contains("[Dev] screen: none (in game)"), printed);
    }

    /** N03: the setup snapshot opens the dashboard; a participation change is saved by the server. */
    @Test
    void dashboardChangesParticipation() {
        assertTrue(printed.contains("[Dev] screen: SetupDashboardScreen \"Match setup\""), printed);
        assertTrue(printed.contains("bob · playing"), printed);
        // screen.veiled.room.participation_result.committed
        assertTrue(printed.contains("Your choice was saved"), printed);
    }

    /** N03: an edit is previewed by the server and, once applied, is the waiting configuration. */
    @Test
    void appliedSetupReachesTheServer() {
        assertTrue(printed.contains("Roles: 1 for 2 players"), printed);
        assertTrue(printed.contains("[Dev] Villagers 1, burdeners 0, accomplices 0, instigators 0, neutrals 0"), printed);
    }
}
