/*
 * One client run, started once before the tests, walks the title menu, the match setup dashboard
 * and the tutorial settings screen through a scripted list of inputs. The tests then check the
 * text that run printed and the files it left in the temporary game folder. The options file is
 * written before the run starts, so the client sees the key conflicts when it launches. Every test
 * depends on run() having finished, but no test depends on another, because each one only reads
 * the shared output or the files on disk.
 */
package net.dornerex.veiled.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.dornerex.veiled.HostRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client before and outside a match, driven by keys and clicks in one start of the host. */
class ClientOutsideMatchTest {
    @TempDir
    static Path game;
    /**
     * Holds everything the run printed, each line tagged with its source, such as "[Dev]" or
     * "[console]".
     */
    static String printed;

    @BeforeAll
    static void run() throws Exception {
        // The map editor's teleport shares G with the map key; voice chat's "disable" moved off N by hand.
        Files.writeString(game.resolve("options.txt"), "key_key.veiled.editor_teleport:KEYBOARD:10\nkey_key.disable_voice_chat:KEYBOARD:30\n");
        // The title screen is shown, then shown again after "ab" (too short) and again after "!"
        // (an invalid character). "as Dev /veiled match setup" opens the dashboard, and "/veiled
        // roster show" prints the roster that was applied.
        printed = HostRun.client(game, "Dev",
                "show", "show blit", "click Join a game", "click gui.cancel", "type ab", "show", "type !", "show",
                "join Dev", "tick 2", "key key.inventory", "tick 2", "key 41",
                "as Dev /veiled match setup", "tick 2", "click Roles", "click + #4", "tick 20", "click Apply", "tick 5", "/veiled roster show",
                "key 41", "key key.veiled.onboarding_settings", "tick 1", "click Tutorial tips: options.on", "key 41", "tick 5");
    }

    @Test
    void keysThatShareAKeyWithAVeiledKeyAreUnboundAtStartAndSaved() throws Exception {
        // The options file is read after the run, so it holds what the client saved.
        String options = Files.readString(game.resolve("options.txt"));
        assertTrue(options.contains("key_key.veiled.editor_teleport:KEYBOARD:-1"), options);
        // hide_icons is never written by run(), so this checks a default binding that was unbound
        // because it shared a key with a Veiled key.
        assertTrue(options.contains("key_key.hide_icons:KEYBOARD:-1"), options);
        assertTrue(options.contains("key_key.disable_voice_chat:KEYBOARD:30"), options);
        // The map key keeps the value 10 that editor_teleport was given, which is why
        // editor_teleport had to be unbound.
        assertTrue(options.contains("key_key.veiled.open_map:KEYBOARD:10"), options);
    }

    @Test
    void titleMenuJoinsThePublicServerWithoutACodeAndChecksTypedCodes() {
        // The first "[Dev] shows:" line comes from the first "show", before any click or typing.
        String title = printed.lines().filter(line -> line.startsWith("[Dev] shows:")).findFirst().orElseThrow();
        assertTrue(title.contains("Join a game | Host a game"), title);
        assertFalse(title.contains("menu.singleplayer") || title.contains("menu.multiplayer"), title);
        assertTrue(printed.contains("[Dev] shows: veiled:textures/gui/title/background.png"), printed);
        assertTrue(printed.contains("[Dev] screen: ConnectScreen"), printed);
        // After "type ab" the field's text comes first, followed by the buttons and the message
        // about the incomplete code.
        assertTrue(printed.contains("ab | Join a friend | Host a game | The code is incomplete"), printed);
        assertTrue(printed.contains("The code has invalid characters"), printed);
    }

    @Test
    void setupDashboardOpensForTheOwnerAndAppliesTheRoster() {
        // Splitting on the marker and subtracting one counts how many times the dashboard opened.
        assertEquals(2, printed.split("screen: SetupDashboardScreen \"Match setup\"").length - 1, printed);
        // One instigator follows from "click + #4": instigators are the fourth count in the order
        // the console prints them.
        assertTrue(printed.contains("[console] Villagers 0, burdeners 0, accomplices 0, instigators 1, neutrals 0"), printed);
    }

    @Test
    void tutorialSettingsKeyOpensTheSettingsWhoseChangeIsSaved() throws Exception {
        assertTrue(printed.contains("screen: OnboardingSettingsScreen \"Tutorial settings\""), printed);
        // The click on "Tutorial tips: options.on" turned tips off, and the file shows that change
        // was saved.
        assertTrue(Files.readString(game.resolve("config/veiled/onboarding.json")).contains("\"enabled\": false"));
    }
}
