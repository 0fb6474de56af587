/*
 * Wraps a match recap with its encoded bytes for the live result screen, kept within a byte budget
 * and an entry budget. prepare drops the oldest subtitles until the encoding fits and marks the
 * plan complete only when nothing was dropped. fallback replaces the story with a
 * details-unavailable message. The byte array is cloned on the way in and on the way out, so
 * callers can't change the stored content.
 */
package net.dornerex.veiled.presentation.recap.ending;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.network.recap.RecapCodec;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;
import net.dornerex.veiled.presentation.recap.model.RecapSubtitle;
import net.dornerex.veiled.presentation.recap.model.VictoryStory;

public record MatchEndPlan(MatchRecap recap, byte[] content, boolean complete) {
    public static final int MAX_ENTRIES = 32;
    public static final int MAX_BYTES = 24576;

    /**
     * Rejects empty content, content above 24576 bytes, or more than 32 subtitles; rows, roles and
     * the rest of the recap are not counted here.
     */
    public MatchEndPlan {
        content = content.clone();
        if (content.length == 0 || content.length > MAX_BYTES
                || recap.story().subtitles().size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid live result plan");
        }
    }

    @Override
    public byte[] content() {
        return content.clone();
    }

    /**
     * Hex SHA-256 of the encoded content; every Java platform must provide SHA-256, so the checked
     * exception is treated as unreachable.
     */
    public String contentHash() {
        try {
            return HexFormat.of().formatHex(MessageDigest
                    .getInstance("SHA-256")
                    .digest(content));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Keeps identity, bounds, outcome and players but drops rows, roles, settings and public
     * history; the plan is always marked incomplete.
     */
    public static MatchEndPlan fallback(MatchRecap source) {
        VictoryStory story = new VictoryStory(
                RecapMessage.of("result.veiled.details_unavailable"),
                List.of(),
                List.of()
        );
        MatchRecap recap = new MatchRecap(
                source.matchId(),
                source.revision(),
                source.bounds(),
                source.winningTeam(),
                source.aborted(),
                source.players(),
                story,
                List.of(),
                List.of(),
                Map.of()
        );
        return new MatchEndPlan(recap, RecapCodec.encode(recap), false);
    }

    /**
     * Tries each start index, from the newest 32 subtitles down to an empty list, and returns the
     * first encoding that fits. With 40 subtitles the first try starts at index 8, so the plan is
     * incomplete even if it fits. Rows, settings and public history are dropped and roles are
     * kept.
     */
    public static MatchEndPlan prepare(MatchRecap source) {
        List<RecapSubtitle> entries = source.story().subtitles();
        int firstAllowed = Math.max(0, entries.size() - MAX_ENTRIES);
        for (int first = firstAllowed; first <= entries.size(); first++) {
            VictoryStory story = new VictoryStory(
                    source.story().title(),
                    entries.subList(first, entries.size()),
                    List.of()
            );
            MatchRecap recap = new MatchRecap(
                    source.matchId(),
                    source.revision(),
                    source.bounds(),
                    source.winningTeam(),
                    source.aborted(),
                    source.players(),
                    story,
                    List.of(),
                    source.roles(),
                    Map.of()
            );
            // An IllegalArgumentException from encoding or from building the plan is treated like
            // an encoding that is too large.
            try {
                byte[] content = RecapCodec.encode(recap);
                if (content.length <= MAX_BYTES) {
                    return new MatchEndPlan(recap, content, first == 0);
                }
            } catch (IllegalArgumentException ignored) {
                // Continue removing older entries.
            }
        }
        // Reached only when even an empty subtitle list does not fit.
        throw new IllegalArgumentException("Live result does not fit the content limit");
    }
}
