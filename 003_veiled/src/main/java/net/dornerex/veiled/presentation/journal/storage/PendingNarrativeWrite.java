/*
 * Holds what is needed to write a match's narrative file and an optional recap file later through
 * save. It carries either finished text or a dossier with a name map that is rendered at save
 * time. capture builds the dossier form from the final history and recap, placing the narrative
 * beside the journal path.
 */
package net.dornerex.veiled.presentation.journal.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.history.output.DetachedHistoryWork;
import net.dornerex.veiled.game.history.output.FinalHistorySnapshot;
import net.dornerex.veiled.presentation.journal.analysis.NarrativeDossierBuilder;
import net.dornerex.veiled.presentation.journal.model.NarrativeDossier;
import net.dornerex.veiled.presentation.journal.render.JournalFormatter;
import net.dornerex.veiled.presentation.journal.render.NarrativeDossierRenderer;
import net.dornerex.veiled.presentation.journal.render.RecapJournalRenderer;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;

/**
 * When dossier is null, text is written as is; a non-null recap adds a second file.
 */
public record PendingNarrativeWrite(
        Path path,
        String text,
        NarrativeDossier dossier,
        Map<UUID, String> names,
        MatchRecap recap
) implements DetachedHistoryWork {
    /**
     * Plain-text form with no dossier, empty names and no recap, so save writes exactly text to
     * path.
     */
    public PendingNarrativeWrite(final Path path, final String text) {
        this(path, text, null, Map.of(), null);
    }

    /**
     * Copies names into an unmodifiable map; Map.copyOf throws NullPointerException for a null
     * map, key or value.
     */
    public PendingNarrativeWrite {
        names = Map.copyOf(names);
    }

    public static PendingNarrativeWrite capture(
            final FinalHistorySnapshot history,
            final ContentCatalog content,
            final MatchRecap recap,
            final Path journalPath
    ) {
        final LinkedHashMap<UUID, String> names = new LinkedHashMap<>();
        // Names are keyed by the recap players' ids, and a repeated id keeps the last name.
        recap.players().forEach(player -> names.put(player.id(), player.name()));
        return new PendingNarrativeWrite(
                JournalPaths.narrativeBeside(journalPath),
                null,
                new NarrativeDossierBuilder(content, history).build(),
                names,
                recap);
    }

    /**
     * Writes the narrative first, creating or replacing the file in UTF-8, then the recap beside
     * it; if the first write throws, no recap file is written.
     */
    public void save() throws IOException {
        final String narrative = this.dossier == null
                ? this.text
                : new NarrativeDossierRenderer().render(this.dossier, new JournalFormatter(this.names));
        Files.writeString(path, narrative, StandardCharsets.UTF_8);
        if (this.recap != null) {
            // Strips one trailing '.md' and appends '.recap.md', so match.md gives match.recap.md,
            // while a name without '.md' just gains the suffix.
            final Path recapPath = this.path.resolveSibling(this.path.getFileName().toString()
                    .replaceFirst("\\.md$", "") + ".recap.md");
            Files.writeString(
                    recapPath,
                    new RecapJournalRenderer().render(this.recap),
                    StandardCharsets.UTF_8);
        }
    }
}
