/*
 * Tutorial progress is saved to config/veiled/onboarding.json under the game folder, and it is
 * loaded and written in the background while the client ticks. Each test therefore builds a fresh
 * client in a new temporary folder and points fabric.gameDir at it, and settle() ticks that client
 * until a condition holds. The tests cover progress that lasts from one load to the next, a file
 * with an unknown schema that stays untouched until reset, practice that covers only some topics,
 * and the rule for which topics may show while a vote is owed.
 */
package net.dornerex.veiled.client.onboarding;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.PrivateVoteView;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tutorial progress as the client loads it at start and the triggers record it. */
class OnboardingProgressTest {
    /**
     * Read once when the class loads, so restore() can put back whatever value was there before
     * the tests.
     */
    static final String GAME_DIR = System.getProperty("fabric.gameDir");
    Minecraft client;
    Path file;

    @AfterAll
    static void restore() {
        // If the property was unset before, it is cleared again instead of being set to null.
        if (GAME_DIR == null) System.clearProperty("fabric.gameDir");
        else System.setProperty("fabric.gameDir", GAME_DIR);
    }

    @BeforeEach
    void start() throws Exception {
        Path dir = Files.createTempDirectory("onboarding");
        // Set before the client is built, so the progress file resolves inside this test's folder.
        System.setProperty("fabric.gameDir", dir.toString());
        client = new Minecraft(dir.toFile(), new User("p", UUID.randomUUID()), null);
        file = dir.resolve("config/veiled/onboarding.json");
    }

    /**
     * Ticks the client up to 500 times, sleeping 5 ms between ticks, then fails if the condition
     * still does not hold.
     */
    void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            client.runTick(false);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * load() only starts the work; this waits until it has finished.
     */
    OnboardingProgress load() throws InterruptedException {
        OnboardingProgress progress = new OnboardingProgress();
        progress.load(client);
        settle(progress::loaded);
        return progress;
    }

    @Test
    void progressAndPreferencesRecordedInOneSessionAreThereAtTheNextStart() throws Exception {
        OnboardingProgress first = load();
        assertEquals(OnboardingProgress.Status.READY, first.status());
        assertFalse(first.covered("book.roster"));
        assertFalse(first.preference("narrationEnabled"));
        first.presented("book.roster");
        first.preference("narrationEnabled", true);
        // The write happens while the client ticks, so this waits until the file holds the new
        // preference.
        settle(() -> Files.exists(file) && read().contains("narrationEnabled\": true"));

        OnboardingProgress next = load();
        assertTrue(next.covered("book.roster"));
        assertTrue(next.preference("narrationEnabled"));
        // enabled was never set in the first session, so it keeps its default of true.
        assertTrue(next.preference("enabled"));
        assertFalse(next.covered("book.links"));
    }

    @Test
    void unreadableProgressStaysUntouchedUntilAReset() throws Exception {
        Files.createDirectories(file.getParent());
        // An unknown schemaVersion makes the file unreadable, and the progress becomes READ_ONLY.
        Files.writeString(file, "{\"schemaVersion\": 9}");
        OnboardingProgress progress = load();
        assertEquals(OnboardingProgress.Status.READ_ONLY, progress.status());
        progress.presented("book.roster");
        progress.preference("enabled", false);
        // One tick is enough for any pending write to run, and the file is still exactly the same
        // afterwards.
        client.runTick(false);
        assertEquals("{\"schemaVersion\": 9}", read());

        // The reset rewrites the file with schemaVersion 1 and clears what was covered.
        progress.reset(client);
        settle(() -> progress.status() == OnboardingProgress.Status.READY);
        assertFalse(progress.covered("book.roster"));
        assertTrue(read().contains("\"schemaVersion\": 1"));
        // The enabled=false set while read-only is part of what the reset wrote, so a fresh load
        // reads it back.
        assertFalse(load().preference("enabled"));
    }

    @Test
    void practiceCoversOnlyTopicsWhoseNavigationMaySuppressThem() throws Exception {
        // Registration throws IllegalStateException if tracks are already registered, which
        // happens when another test registered them first.
        try {
            OnboardingTracks.register();
        } catch (IllegalStateException alreadyRegistered) {
            // Another test of this run loaded the tracks already.
        }
        // The client resources are reloaded from the classpath under the "veiled" namespace, so
        // the track catalogue gets its clips.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(
                new ClasspathResourceManager(PackType.CLIENT_RESOURCES, "veiled", getClass().getClassLoader()));
        // Waits until the catalogue maps the clip "book.open" to a topic.
        settle(() -> OnboardingTracks.catalog().topicForClip("book.open") != null);
        OnboardingProgress progress = load();
        progress.practise("book.open");
        progress.practise("book.roster");
        // book.roster is recorded as practised but not as covered, while practising book.open also
        // covers it.
        assertTrue(progress.practised("book.roster"));
        assertTrue(progress.covered("book.open"));
        assertFalse(progress.covered("book.roster"));
    }

    /**
     * Builds a meeting view whose only filled part is the private vote: whether it is the player's
     * turn and how many ticks are left.
     */
    static PlayerGameView vote(boolean yourTurn, long ticks) {
        return new PlayerGameView(UUID.randomUUID(), UUID.randomUUID(), MatchPhase.MEETING, 1, 0, null, List.of(), true, false, 0,
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), null, null, null, null, null,
                new PrivateVoteView(yourTurn, ticks, null), null);
    }

    @Test
    void aDecisionOwedNowHoldsBackAllButTheTopicsExplainingIt() {
        // Input is required only when it is the player's turn and ticks are left: with 0 ticks, or
        // with no turn, it is not.
        assertTrue(OnboardingPolicy.requiredInput(vote(true, 40)));
        assertFalse(OnboardingPolicy.requiredInput(vote(true, 0)));
        assertFalse(OnboardingPolicy.requiredInput(vote(false, 40)));
        assertTrue(OnboardingPolicy.allowedDuringRequiredInput("vote.turn"));
        assertTrue(OnboardingPolicy.allowedDuringRequiredInput("target.player"));
        assertFalse(OnboardingPolicy.allowedDuringRequiredInput("book.open"));
    }

    /**
     * IOException is wrapped so that read() can be used inside the BooleanSupplier lambdas.
     */
    String read() {
        try {
            return Files.readString(file);
        } catch (java.io.IOException failure) {
            throw new java.io.UncheckedIOException(failure);
        }
    }
}
