/*
 * Builds journal file paths in the game directory's journals folder, and derives each journal's
 * narrative sidecar path.
 */
package net.dornerex.veiled.presentation.journal.storage;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.game.session.state.MatchId;

public final class JournalPaths {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss-SSS");

    private JournalPaths() {}

    /**
     * The name joins a millisecond timestamp, the match id and the seed. The seed is printed
     * unsigned, so -1 appears as 18446744073709551615. Two calls for the same match and seed in
     * the same millisecond give the same path.
     */
    public static Path newMatch(MatchId matchId, long seed) {
        String filename = LocalDateTime.now().format(TIMESTAMP)
                + "_" + matchId
                + "_seed-" + Long.toUnsignedString(seed)
                + ".md";

        return FabricLoader.getInstance().getGameDir().resolve("journals").resolve(filename);
    }

    /**
     * Returns the narrative sidecar next to the journal, replacing a {@code .md} suffix
     * or appending to any other name.
     */
    public static Path narrativeBeside(Path journal) {
        String name = journal.getFileName().toString();
        // The three characters removed are exactly ".md", so "x.md" becomes "x.narrative.md".
        String sidecar = name.endsWith(".md")
                ? name.substring(0, name.length() - 3) + ".narrative.md"
                : name + ".narrative.md";
        return journal.resolveSibling(sidecar);
    }
}
