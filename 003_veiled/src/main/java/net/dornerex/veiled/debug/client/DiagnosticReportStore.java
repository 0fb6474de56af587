package net.dornerex.veiled.debug.client;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Bounded folder of local diagnostic reports, one JSON file per report. Only files named like a
 * report are counted or removed, so other content of the folder (saved profiles) is left alone.
 */
public final class DiagnosticReportStore {
    private static final String PREFIX = "diagnostic-";
    private static final String SUFFIX = ".json";

    private final Path directory;
    private final int maxReports;

    public DiagnosticReportStore(Path directory, int maxReports) {
        this.directory = directory;
        this.maxReports = maxReports;
    }

    /**
     * Writes through a temporary file and a move, so a report file is never seen half written.
     * Afterwards the oldest reports beyond maxReports are deleted; the new one is always kept.
     */
    public synchronized Path write(DiagnosticReport report, byte[] bytes) throws IOException {
        Files.createDirectories(directory);
        // The millisecond timestamp first makes name order the age order.
        Path target = directory.resolve(PREFIX + report.unixMillis() + "-" + report.id() + SUFFIX);
        Path temporary = directory.resolve(target.getFileName() + ".tmp");
        Files.write(temporary, bytes);
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        List<Path> reports = reports();
        for (int index = 0; index < reports.size() - maxReports; index++) {
            if (!reports.get(index).equals(target)) Files.deleteIfExists(reports.get(index));
        }
        return target;
    }

    /** Deletes every retained report; a missing folder means there is nothing to clear. */
    public synchronized void clear() throws IOException {
        if (!Files.isDirectory(directory)) return;
        for (Path report : reports()) Files.deleteIfExists(report);
    }

    /** Reports oldest first. */
    private List<Path> reports() throws IOException {
        List<Path> reports = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, PREFIX + "*" + SUFFIX)) {
            for (Path path : stream) reports.add(path);
        }
        reports.sort(Comparator.comparing(path -> path.getFileName().toString()));
        return reports;
    }
}
