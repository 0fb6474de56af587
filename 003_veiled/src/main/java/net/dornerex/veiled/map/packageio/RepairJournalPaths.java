/*
 * Validates the paths stored in repair journals and turns every rejection into an IOException. A
 * staging path must be exactly ".install-<id>/payload", and a quarantine name must be
 * ".repair-<hash>-<uuid>" ending in a canonical UUID.
 */
package net.dornerex.veiled.map.packageio;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;

final class RepairJournalPaths {
    static final int CURRENT_SCHEMA = 2;
    /**
     * Schema-1 entries may use either a forward slash or a backslash before payload.
     */
    private static final Pattern LEGACY_STAGING = Pattern.compile("(\\.install-[A-Za-z0-9_-]+)[/\\\\]payload");

    private RepairJournalPaths() {}

    static String canonicalStaging(String value) throws IOException {
        try { PackagePaths.requireCanonical(value); }
        catch (IllegalArgumentException exception) { throw new IOException("Unsafe repair staging", exception); }
        // The whole value must match, with a forward slash only.
        if (!value.matches("\\.install-[A-Za-z0-9_-]+/payload")) throw new IOException("Unsafe repair staging");
        return value;
    }

    static String readStaging(int schema, String value) throws IOException {
        if (schema == CURRENT_SCHEMA) return canonicalStaging(value);
        // A null schema-1 value and any other schema number fall through to "Unsupported repair
        // journal".
        if (schema == 1 && value != null) {
            Matcher matcher = LEGACY_STAGING.matcher(value);
            if (!matcher.matches()) throw new IOException("Unsafe legacy staging");
            // Legacy values are rebuilt with a forward slash and then rechecked. For example,
            // ".install-ab\payload" becomes ".install-ab/payload".
            return canonicalStaging(matcher.group(1) + "/payload");
        }
        throw new IOException("Unsupported repair journal");
    }

    static String quarantine(String value, String releaseHash) throws IOException {
        try { PackagePaths.requireHash(releaseHash); PackagePaths.requireCanonical(value); }
        catch (IllegalArgumentException exception) { throw new IOException("Unsafe repair quarantine", exception); }
        String prefix = ".repair-" + releaseHash + "-";
        if (!value.startsWith(prefix)) throw new IOException("Unsafe repair quarantine");
        String random = value.substring(prefix.length());
        try {
            // UUID.fromString accepts uppercase hex, but toString always produces lowercase. The
            // round trip therefore rejects any form other than the canonical lowercase one.
            if (!UUID.fromString(random).toString().equals(random)) {
                throw new IOException("Noncanonical repair quarantine");
            }
            return value;
        } catch (IllegalArgumentException exception) { throw new IOException("Invalid repair quarantine", exception); }
    }
}
