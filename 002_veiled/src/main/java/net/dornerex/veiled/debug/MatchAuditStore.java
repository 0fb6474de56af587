/*
 * Maps audit logs to file names under one directory and hands the writing to MatchAuditLog.save.
 * defaultStore places that directory at veiled/logs inside the Fabric config directory.
 */
package net.dornerex.veiled.debug;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.game.MatchId;

public class MatchAuditStore {
    private final Path directory;

    public MatchAuditStore(Path directory) {
        this.directory = directory;
    }

    public static MatchAuditStore defaultStore() {
        return new MatchAuditStore(FabricLoader.getInstance().getConfigDir()
                .resolve("veiled").resolve("logs"));
    }

    public void save(long seed, MatchAuditLog log) throws IOException {
        // The seed is printed as signed here, so a negative seed yields a name starting with a
        // minus sign.
        save(directory.resolve(seed + ".jsonl"), log);
    }

    public void save(MatchId matchId, long seed, MatchAuditLog log) throws IOException {
        // Unsigned formatting keeps the minus sign out of the name; for example, seed -1 becomes
        // 18446744073709551615.
        save(directory.resolve(matchId + "-" + Long.toUnsignedString(seed) + ".jsonl"), log);
    }

    public void save(Path destination, MatchAuditLog log) throws IOException {
        log.save(destination);
    }
}
