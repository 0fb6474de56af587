/*
 * Builds the file path for a new match journal inside the game directory's "journals" folder and
 * derives the narrative file that sits beside a journal.
 */
package net.dornerex.veiled.journal;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.game.MatchId;

public final class JournalPaths {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss-SSS");

    private JournalPaths() {
    }

    public static Path newMatch(MatchId matchId, long seed) {
        // Gives "<local time to ms>_<matchId>_seed-<seed>.md". The seed is printed unsigned, so -1
        // becomes 18446744073709551615 and the name never holds a minus sign.
        String filename = LocalDateTime.now().format(TIMESTAMP) + "_" + matchId
                + "_seed-" + Long.toUnsignedString(seed) + ".md";
        return FabricLoader.getInstance().getGameDir().resolve("journals").resolve(filename);
    }

    public static Path narrativeBeside(Path journal) {
        String name = journal.getFileName().toString();
        // "x.md" becomes "x.narrative.md", and "x.txt" becomes "x.txt.narrative.md"; the suffix
        // check is case-sensitive.
        String narrative = name.endsWith(".md")
                ? name.substring(0, name.length() - 3) + ".narrative.md"
                : name + ".narrative.md";
        return journal.resolveSibling(narrative);
    }
}
