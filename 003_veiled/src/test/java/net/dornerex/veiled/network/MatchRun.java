package net.dornerex.veiled.network;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.HostRun;
import net.dornerex.veiled.map.authoring.MapFixture;

/**
 * One host run, shared by the test classes that read it: a match on the fixture map with the
 * client Dev (fortune teller) as the only online participant, who buys a camera and film, holds the camera in use without and with the film loaded; p1 and p2 come back during it.
 */
public final class MatchRun {
    private static Path dir;
    private static String printed;

    private MatchRun() {
    }

    /** What the host printed; the game directory is {@link #dir()}. */
    public static synchronized String printed() throws Exception {
        if (printed == null) {
            dir = Files.createTempDirectory("veiled-match");
            List<String> lines = new ArrayList<>(List.of("join Dev"));
            lines.addAll(MapFixture.lines("Dev", "fixmap", 5));
            for (String name : List.of("p1", "p2", "p3", "p4")) {
                lines.addAll(List.of("join " + name, "tick 2", "as " + name + " /veiled join", "tick 3", "leave " + name));
            }
            lines.addAll(List.of("/veiled map select fixmap", "tick 10", "/veiled roster preset apply auto_standard 5", "tick 10",
                    "/veiled role next set Dev fortune_teller", "tick 5", "as Dev /veiled match start", "tick 20", "show",
                    "key key.veiled.open_shop", "tick 3", "click Notebook · 25 coins", "tick 5", "show", "click Camera*", "tick 5", "click Black and White Film*", "tick 5", "click Back",
                    "/veiled match phase skip", "tick 10", "/veiled match phase skip", "tick 10", "show",
                    "key key.drop", "tick 5", "key key.inventory", "tick 5", "show", "key 41", "tick 2", "key key.hotbar.3", "tick 2", "key key.use down",
                    "tick 5", "show", "key key.attack", "tick 5", "key key.use up", "tick 5", "show",
                    "key key.inventory", "tick 5", "click right item 1 veiled:camera", "tick 5", "click item 20 veiled:film_bw", "tick 5",
                    "click at 173 206", "tick 5", "key 41", "tick 2", "key key.use down", "tick 5", "key key.attack", "tick 10", "show", "key key.use up", "tick 5",
                    "/veiled match phase skip", "tick 10", "/veiled match phase skip", "tick 10", "/veiled match phase skip", "tick 10",
                    "tp Dev 0 64 0 0 -90", "key key.hotbar.1", "tick 2", "key key.use", "tick 20",
                    "join p1", "join p2", "tick 10", "as p1 /teammsg hello", "as Dev /teammsg hi all", "leave p1", "tick 5"));
            printed = HostRun.client(dir, "Dev", lines.toArray(String[]::new));
        }
        return printed;
    }

    public static synchronized Path dir() throws Exception {
        printed();
        return dir;
    }
}
