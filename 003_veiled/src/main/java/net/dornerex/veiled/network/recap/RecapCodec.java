/*
 * Serializes a MatchRecap into a big-endian binary form of counts and fields, and parses it back
 * while checking it. encode walks the recap in a fixed order: header, players, roles, settings
 * sorted by key, victory story, rows, then public history. decode reads the same fields in the
 * same order, so a field added to one must be added at the same position in the other. Both
 * directions share helpers for counts, text, UUIDs, enums and nested messages, and each count is
 * capped. decode also rejects duplicates, dangling contribution references, out-of-range evidence
 * IDs and trailing bytes. Helper and stream failures surface as IllegalArgumentException.
 */
package net.dornerex.veiled.network.recap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;
import net.dornerex.veiled.game.mechanics.ability.target.PlayerRoleGuess;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.EffectiveVoteState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionKind;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionView;
import net.dornerex.veiled.presentation.recap.RecapPresentationRegistry;
import net.dornerex.veiled.presentation.recap.model.BallotEntryStatus;
import net.dornerex.veiled.presentation.recap.model.BallotTooltipView;
import net.dornerex.veiled.presentation.recap.model.BallotVoterView;
import net.dornerex.veiled.presentation.recap.model.FinalPublicHistory;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.PersonalResult;
import net.dornerex.veiled.presentation.recap.model.RecapBounds;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;
import net.dornerex.veiled.presentation.recap.model.RecapPlayer;
import net.dornerex.veiled.presentation.recap.model.RecapRole;
import net.dornerex.veiled.presentation.recap.model.RecapRow;
import net.dornerex.veiled.presentation.recap.model.RecapSectionId;
import net.dornerex.veiled.presentation.recap.model.RecapSectionKind;
import net.dornerex.veiled.presentation.recap.model.RecapSubtitle;
import net.dornerex.veiled.presentation.recap.model.ResultContribution;
import net.dornerex.veiled.presentation.recap.model.ResultEdge;
import net.dornerex.veiled.presentation.recap.model.VictoryStory;
import net.dornerex.veiled.presentation.recap.model.VictoryTitlePlan;

// Bounds and canonicalizes the recap.
public final class RecapCodec {
    /**
     * Written as the first int and compared on decode; any other leading value is rejected before
     * anything else is read.
     */
    private static final int MAGIC = 0x56524350;

    private RecapCodec() {}

    /**
     * Builds the bytes in an in-memory buffer through a counting wrapper, so an oversized recap
     * fails partway through instead of producing output that decode would refuse. Nullable parts
     * (contribution actor, title plan, ballot vote) are preceded by a boolean presence flag; other
     * fields are dereferenced directly.
     */
    public static byte[] encode(MatchRecap recap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Counts every byte passed through either write method against maxTotalBytes, the same
        // ceiling decode enforces on input length.
        try (DataOutputStream out = new DataOutputStream(new OutputStream() {
            private int written;

            @Override public void write(int value) throws IOException {
                // The pre-increment makes the byte that would be number maxTotalBytes + 1 the
                // first one refused.
                if (++written > RecapProtocol.LIMITS.maxTotalBytes()) {
                    throw new IOException("Recap exceeds byte limit");
                }
                bytes.write(value);
            }

            @Override public void write(byte[] value, int offset, int length) throws IOException {
                // Comparing length with the remaining room, rather than written + length with the
                // limit, keeps the check from overflowing int for large lengths.
                if (length > RecapProtocol.LIMITS.maxTotalBytes() - written) {
                    throw new IOException("Recap exceeds byte limit");
                }
                written += length;
                bytes.write(value, offset, length);
            }
        })) {
            // Header: magic, then the format number 4, which decode requires exactly.
            out.writeInt(MAGIC);
            out.writeInt(4);
            uuid(out, recap.matchId());
            out.writeLong(recap.revision());
            out.writeLong(recap.bounds().outcomeEvaluatedAfterFactId());
            out.writeLong(recap.bounds().historyThroughFactId());
            // Enums are written as a single ordinal byte, so reordering the constants of any of
            // these enum types changes the meaning of recaps encoded earlier.
            enumeration(out, recap.winningTeam());
            out.writeBoolean(recap.aborted());
            // Players are capped at 256, and roles and settings at 512. decode applies the same
            // caps, so a recap over them fails here rather than being produced and rejected later.
            count(out, recap.players().size(), 256);
            for (RecapPlayer player : recap.players()) {
                uuid(out, player.id());
                text(out, player.name());
                out.writeInt(player.seat());
                text(out, player.startingRoleId());
                text(out, player.finalRoleId());
                enumeration(out, player.finalTeam());
                out.writeBoolean(player.alive());
                enumeration(out, player.result());
            }
            count(out, recap.roles().size(), 512);
            for (RecapRole role : recap.roles()) {
                text(out, role.id());
                text(out, role.nameKey());
                text(out, role.timingKey());
                text(out, role.descriptionKey());
                text(out, role.afterDeathKey());
                enumeration(out, role.defaultTeam());
                enumeration(out, role.archetype());
                text(out, role.displayArchetype());
            }
            count(out, recap.settings().size(), 512);
            // Settings are written in TreeMap key order, so two maps with the same contents yield
            // identical bytes whatever their own iteration order; the count comes from the
            // original map.
            for (var entry : new TreeMap<>(recap.settings()).entrySet()) {
                text(out, entry.getKey());
                text(out, entry.getValue());
            }
            // Depth zero marks a top-level message, the level at which presentation validation
            // runs.
            message(out, recap.story().title(), 0);
            count(out, recap.story().subtitles().size(), RecapProtocol.LIMITS.maxRows());
            for (RecapSubtitle subtitle : recap.story().subtitles()) {
                message(out, subtitle.message(), 0);
                ids(out, subtitle.supportingFactIds());
            }
            count(out, recap.story().endingRuleIds().size(), 256);
            for (String id : recap.story().endingRuleIds()) text(out, id);
            count(out, recap.story().contributions().size(), RecapProtocol.LIMITS.maxRows());
            for (ResultContribution contribution : recap.story().contributions()) {
                out.writeLong(contribution.eventId());
                text(out, contribution.presentationId());
                enumeration(out, contribution.kind());
                // Presence flag for the nullable actor; decode reads the flag first and yields
                // null when it is false.
                out.writeBoolean(contribution.actor() != null);
                if (contribution.actor() != null) identity(out, contribution.actor());
                count(out, contribution.subjects().size(), 256);
                for (HistoricalIdentity subject : contribution.subjects()) identity(out, subject);
                ids(out, contribution.evidenceFactIds());
            }
            count(out, recap.story().edges().size(), RecapProtocol.LIMITS.maxListEntries());
            for (ResultEdge edge : recap.story().edges()) {
                out.writeLong(edge.fromEvent());
                out.writeLong(edge.toEvent());
                enumeration(out, edge.relationship());
            }
            VictoryTitlePlan plan = recap.story().titlePlan();
            // A missing title plan is written as a single false byte with nothing after it.
            out.writeBoolean(plan != null);
            if (plan != null) {
                text(out, plan.templateId());
                // Written through the shared ids helper, but decode reads this list with its own
                // loop. That loop checks each entry against the known contribution event IDs
                // instead of the evidence ceiling.
                ids(out, plan.orderedContributionIds());
                count(out, plan.selectedEndingRuleIds().size(), 256);
                for (String ending : plan.selectedEndingRuleIds()) text(out, ending);
                ids(out, plan.supportingFactIds());
            }
            count(out, recap.rows().size(), RecapProtocol.LIMITS.maxRows());
            for (RecapRow row : recap.rows()) {
                out.writeLong(row.rowId());
                out.writeInt(row.section().round());
                enumeration(out, row.section().kind());
                out.writeLong(row.section().occurrence());
                message(out, row.sentence(), 0);
                messages(out, row.details(), 0);
                // Ballot presence is flagged as a boolean; nomination and voters follow only when
                // it is true.
                out.writeBoolean(row.ballot().isPresent());
                if (row.ballot().isPresent()) {
                    var ballot = row.ballot().orElseThrow();
                    out.writeLong(ballot.nominationId());
                    count(out, ballot.voters().size(), 256);
                    for (BallotVoterView voter : ballot.voters()) {
                        uuid(out, voter.player());
                        enumeration(out, voter.status());
                        // counted is written only alongside shown. When shown is null, neither is
                        // written and decode rebuilds both as null.
                        out.writeBoolean(voter.shown() != null);
                        if (voter.shown() != null) {
                            enumeration(out, voter.shown());
                            enumeration(out, voter.counted());
                        }
                        messages(out, voter.reasons(), 0);
                    }
                }
                ids(out, row.supportingFactIds());
            }
            publicHistory(out, recap.publicHistory());
        } catch (IOException exception) {
            throw new IllegalArgumentException("Cannot encode recap", exception);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads fields in exactly the order encode writes them and validates as it goes. Short or
     * undecodable input becomes Malformed recap, while semantic checks throw their own messages.
     * Java evaluates constructor arguments left to right, which is what lets the inline reads
     * inside the record constructors below consume fields in encoding order.
     */
    public static MatchRecap decode(byte[] bytes) {
        // Rejects null, empty and oversized input before any parsing, so the same maxTotalBytes
        // ceiling bounds both directions.
        if (bytes == null || bytes.length == 0 || bytes.length > RecapProtocol.LIMITS.maxTotalBytes()) {
            throw new IllegalArgumentException("Invalid recap length");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The || short-circuits, so the format number is read only once the magic matches.
            if (in.readInt() != MAGIC || in.readInt() != 4) {
                throw new IllegalArgumentException("Unsupported recap schema");
            }
            UUID matchId = uuid(in);
            long revision = in.readLong();
            RecapProtocol.revision(revision);
            // Bounds are read before any evidence list because historyThroughFactId is the upper
            // limit that ids() checks each evidence ID against.
            RecapBounds bounds = new RecapBounds(in.readLong(), in.readLong());
            Team winner = enumeration(in, Team.values());
            boolean aborted = in.readBoolean();
            List<RecapPlayer> players = new ArrayList<>();
            Set<UUID> playerIds = new HashSet<>();
            for (int count = count(in, 256); count > 0; count--) {
                RecapPlayer player = new RecapPlayer(uuid(in), text(in), in.readInt(), text(in),
                        text(in), enumeration(in, Team.values()), in.readBoolean(),
                        enumeration(in, PersonalResult.values()));
                // Player IDs must be unique; a second player with the same UUID fails the whole
                // decode rather than being merged.
                if (!playerIds.add(player.id())) {
                    throw new IllegalArgumentException("Duplicate recap player");
                }
                players.add(player);
            }
            List<RecapRole> roles = new ArrayList<>();
            Set<String> roleIds = new HashSet<>();
            for (int count = count(in, 512); count > 0; count--) {
                RecapRole role = new RecapRole(text(in), text(in), text(in), text(in), text(in),
                        enumeration(in, Team.values()), enumeration(in, RoleArchetype.values()),
                        text(in));
                if (!roleIds.add(role.id())) {
                    throw new IllegalArgumentException("Duplicate recap role");
                }
                roles.add(role);
            }
            Map<String, String> settings = new LinkedHashMap<>();
            for (int count = count(in, 512); count > 0; count--) {
                // put returns the previous value, which is how a repeated key is detected.
                // Left-to-right argument evaluation makes the key read before the value.
                if (settings.put(text(in), text(in)) != null) {
                    throw new IllegalArgumentException("Duplicate recap setting");
                }
            }
            RecapMessage title = message(in, 0);
            List<RecapSubtitle> subtitles = new ArrayList<>();
            for (int count = count(in, RecapProtocol.LIMITS.maxRows()); count > 0; count--) {
                subtitles.add(new RecapSubtitle(message(in, 0), ids(in, bounds.historyThroughFactId())));
            }
            List<String> endings = new ArrayList<>();
            for (int count = count(in, 256); count > 0; count--) endings.add(text(in));
            List<ResultContribution> contributions = new ArrayList<>();
            Set<Long> events = new HashSet<>();
            for (int count = count(in, RecapProtocol.LIMITS.maxRows()); count > 0; count--) {
                long eventId = in.readLong();
                // Contribution event IDs must be nonzero and unique. This set is the reference
                // table for edges and the title plan, so contributions have to be decoded before
                // either of them.
                if (eventId == 0 || !events.add(eventId)) {
                    throw new IllegalArgumentException("Invalid result contribution ID");
                }
                String presentationId = text(in);
                ResultContribution.Kind kind = enumeration(in, ResultContribution.Kind.values());
                HistoricalIdentity actor = in.readBoolean() ? identity(in) : null;
                List<HistoricalIdentity> subjects = new ArrayList<>();
                for (int subjectCount = count(in, 256); subjectCount > 0; subjectCount--) {
                    subjects.add(identity(in));
                }
                contributions.add(new ResultContribution(eventId, presentationId, kind, actor, subjects,
                        ids(in, bounds.historyThroughFactId())));
            }
            List<ResultEdge> edges = new ArrayList<>();
            for (int count = count(in, RecapProtocol.LIMITS.maxListEntries()); count > 0; count--) {
                ResultEdge edge = new ResultEdge(in.readLong(), in.readLong(),
                        enumeration(in, ResultEdge.Relationship.values()));
                // Both endpoints must name decoded contributions, and an edge may not point to
                // itself. For example, with events {5, 9}, the edges 5->9 and 9->5 pass, while
                // 5->5 or 5->7 are rejected.
                if (!events.contains(edge.fromEvent()) || !events.contains(edge.toEvent())
                        || edge.fromEvent() == edge.toEvent()) {
                    throw new IllegalArgumentException("Invalid result relationship");
                }
                edges.add(edge);
            }
            VictoryTitlePlan titlePlan = null;
            if (in.readBoolean()) {
                String template = text(in);
                List<Long> order = new ArrayList<>();
                for (int count = count(in, RecapProtocol.LIMITS.maxListEntries()); count > 0; count--) {
                    long eventId = in.readLong();
                    // Order entries need only be known events; repeats and omissions are accepted.
                    if (!events.contains(eventId)) {
                        throw new IllegalArgumentException("Invalid title contribution");
                    }
                    order.add(eventId);
                }
                List<String> selectedEndings = new ArrayList<>();
                for (int count = count(in, 256); count > 0; count--) selectedEndings.add(text(in));
                // List.equals compares element by element in order, so the plan's endings must
                // match the story's ending IDs exactly, including order: [a, b] against [b, a]
                // fails.
                if (!selectedEndings.equals(endings)) {
                    throw new IllegalArgumentException("Inconsistent selected endings");
                }
                titlePlan = new VictoryTitlePlan(template, order, selectedEndings,
                        ids(in, bounds.historyThroughFactId()));
            }
            List<RecapRow> rows = new ArrayList<>();
            Set<Long> rowIds = new HashSet<>();
            for (int count = count(in, RecapProtocol.LIMITS.maxRows()); count > 0; count--) {
                long rowId = in.readLong();
                // Row IDs must be positive, unlike event IDs, which only exclude zero, and unique
                // within the recap.
                if (rowId <= 0L || !rowIds.add(rowId)) {
                    throw new IllegalArgumentException("Invalid recap row ID");
                }
                RecapSectionId section = new RecapSectionId(in.readInt(),
                        enumeration(in, RecapSectionKind.values()), in.readLong());
                // Round and occurrence are read as signed values, so negatives can arrive and are
                // refused here.
                if (section.round() < 0 || section.occurrence() < 0) {
                    throw new IllegalArgumentException("Invalid recap section");
                }
                RecapMessage sentence = message(in, 0);
                List<RecapMessage> details = messages(in, 0);
                Optional<BallotTooltipView> ballot = Optional.empty();
                if (in.readBoolean()) {
                    long nominationId = in.readLong();
                    List<BallotVoterView> voters = new ArrayList<>();
                    Set<UUID> votingPlayers = new HashSet<>();
                    for (int voterCount = count(in, 256); voterCount > 0; voterCount--) {
                        UUID playerId = uuid(in);
                        BallotEntryStatus status = enumeration(in, BallotEntryStatus.values());
                        // Both ternaries test the same flag, so either both vote enum bytes are
                        // consumed or neither is.
                        boolean hasVote = in.readBoolean();
                        BallotVoterView voter = new BallotVoterView(playerId, status,
                                hasVote ? enumeration(in, VoteIntent.values()) : null,
                                hasVote ? enumeration(in, EffectiveVoteState.values()) : null,
                                messages(in, 0));
                        // Each player may appear once per ballot. The set is fresh for each
                        // ballot, so the same UUID may still appear in other rows' ballots.
                        if (!votingPlayers.add(playerId)) {
                            throw new IllegalArgumentException("Duplicate ballot voter");
                        }
                        voters.add(voter);
                    }
                    ballot = Optional.of(new BallotTooltipView(nominationId, voters));
                }
                List<Long> supporting = ids(in, bounds.historyThroughFactId());
                rows.add(new RecapRow(rowId, section, sentence, details, ballot, supporting));
            }
            FinalPublicHistory publicHistory = publicHistory(in);
            // available() on the wrapped byte array reports the unread remainder, so any bytes
            // after public history make the input invalid rather than being ignored.
            if (in.available() != 0) throw new IllegalArgumentException("Trailing recap bytes");
            return new MatchRecap(matchId, revision, bounds, winner, aborted, players,
                    new VictoryStory(title, subtitles, endings, contributions, edges, titlePlan),
                    rows, roles, settings, publicHistory);
        } catch (IOException exception) {
            // Covers input that ends early (EOFException), the length check in text(), and
            // malformed UTF-8 reported by the decoder.
            throw new IllegalArgumentException("Malformed recap", exception);
        }
    }

    /**
     * Writes actions, declarations and death announcements in that order, each list capped at
     * maxRows. The reading overload follows the same sequence and per-field order.
     */
    private static void publicHistory(DataOutputStream out, FinalPublicHistory history)
            throws IOException {
        count(out, history.actions().size(), RecapProtocol.LIMITS.maxRows());
        for (PublicActionView action : history.actions()) {
            out.writeInt(action.round());
            out.writeLong(action.tick());
            uuid(out, action.actorId());
            text(out, action.presentationId());
            enumeration(out, action.kind());
            AbilityTargetData target = action.target();
            enumeration(out, target.kind());
            count(out, target.players().size(), 256);
            for (UUID player : target.players()) uuid(out, player);
            // The target's role ID and free text are optional and carry a presence flag. Player
            // and guess lists are always written, possibly with a zero count.
            optionalText(out, target.roleId());
            count(out, target.guesses().size(), 256);
            for (var guess : target.guesses()) { uuid(out, guess.player()); text(out, guess.roleId()); }
            optionalText(out, target.text());
        }
        count(out, history.declarations().size(), RecapProtocol.LIMITS.maxRows());
        for (PublicDeclaration declaration : history.declarations()) {
            out.writeLong(declaration.sequence());
            out.writeInt(declaration.round());
            text(out, declaration.titleTranslationKey());
            text(out, declaration.subtitleTranslationKey());
            text(out, declaration.argument());
        }
        count(out, history.deathAnnouncements().size(), RecapProtocol.LIMITS.maxRows());
        for (PublicDeathAnnouncement announcement : history.deathAnnouncements()) {
            deathAnnouncement(out, announcement);
        }
    }

    /**
     * Reading counterpart of the method above. It performs no cross-reference checks, so actor and
     * target UUIDs are not matched against the recap's players.
     */
    private static FinalPublicHistory publicHistory(DataInputStream in) throws IOException {
        List<PublicActionView> actions = new ArrayList<>();
        for (int count = count(in, RecapProtocol.LIMITS.maxRows()); count > 0; count--) {
            int round = in.readInt();
            long tick = in.readLong();
            UUID actor = uuid(in);
            String id = text(in);
            PublicActionKind kind = enumeration(in, PublicActionKind.values());
            TargetInputKind targetKind = enumeration(in, TargetInputKind.values());
            List<UUID> players = new ArrayList<>();
            for (int targetCount = count(in, 256); targetCount > 0; targetCount--) players.add(uuid(in));
            String roleId = optionalText(in);
            List<PlayerRoleGuess> guesses = new ArrayList<>();
            for (int guessCount = count(in, 256); guessCount > 0; guessCount--) {
                guesses.add(new PlayerRoleGuess(uuid(in), text(in)));
            }
            // optionalText(in) for the free text is evaluated after the guesses loop, matching its
            // position after the guesses in the encoding.
            AbilityTargetData target = new AbilityTargetData(targetKind, players, roleId, guesses,
                    optionalText(in));
            actions.add(new PublicActionView(round, tick, actor, id, kind, target));
        }
        List<PublicDeclaration> declarations = new ArrayList<>();
        for (int count = count(in, RecapProtocol.LIMITS.maxRows()); count > 0; count--) {
            declarations.add(new PublicDeclaration(in.readLong(), in.readInt(), text(in), text(in), text(in)));
        }
        List<PublicDeathAnnouncement> announcements = new ArrayList<>();
        for (int count = count(in, RecapProtocol.LIMITS.maxRows()); count > 0; count--) {
            announcements.add(deathAnnouncement(in));
        }
        return new FinalPublicHistory(actions, declarations, announcements);
    }

    private static void deathAnnouncement(DataOutputStream out, PublicDeathAnnouncement value)
            throws IOException {
        out.writeLong(value.sequence());
        out.writeInt(value.round());
        count(out, value.players().size(), 256);
        for (UUID player : value.players()) uuid(out, player);
        text(out, value.titleTranslationKey());
        text(out, value.argument());
    }

    /**
     * sequence and round are read into locals so they are consumed ahead of the player list; the
     * two trailing texts are then read as constructor arguments, in order.
     */
    private static PublicDeathAnnouncement deathAnnouncement(DataInputStream in)
            throws IOException {
        long sequence = in.readLong();
        int round = in.readInt();
        List<UUID> players = new ArrayList<>();
        for (int count = count(in, 256); count > 0; count--) players.add(uuid(in));
        return new PublicDeathAnnouncement(sequence, round, players, text(in), text(in));
    }

    /**
     * Encodes null as a single false byte. An empty string becomes true followed by a zero length,
     * so null and empty stay distinct after decoding.
     */
    private static void optionalText(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) text(out, value);
    }

    private static String optionalText(DataInputStream in) throws IOException {
        return in.readBoolean() ? text(in) : null;
    }

    /**
     * Writes the key, then up to 32 arguments, each prefixed by a tag byte 0 to 8 that the reading
     * overload switches on. Nested and Sequence arguments recurse with depth + 1, and depth()
     * stops the recursion once it passes maxTextDepth.
     */
    private static void message(DataOutputStream out, RecapMessage message, int depth)
            throws IOException {
        depth(depth);
        // Only the top-level call validates, passing the whole message with its nested arguments;
        // recursive calls skip it.
        if (depth == 0) RecapPresentationRegistry.validate(message);
        text(out, message.key());
        count(out, message.arguments().size(), 32);
        // Tag numbers here must stay in step with the cases of the reading overload; for example,
        // a Role argument is the byte 1 followed by its ID text.
        for (RecapMessage.Argument argument : message.arguments()) switch (argument) {
            case RecapMessage.Player value -> { out.writeByte(0); uuid(out, value.id()); }
            case RecapMessage.Role value -> { out.writeByte(1); text(out, value.id()); }
            case RecapMessage.Text value -> { out.writeByte(2); text(out, value.value()); }
            case RecapMessage.Number value -> { out.writeByte(3); out.writeLong(value.value()); }
            case RecapMessage.Nested value -> { out.writeByte(4); message(out, value.value(), depth + 1); }
            case RecapMessage.Sequence value -> { out.writeByte(5); messages(out, value.values(), depth + 1); }
            case RecapMessage.TeamRef value -> { out.writeByte(6); enumeration(out, value.value()); }
            case RecapMessage.ArchetypeRef value -> { out.writeByte(7); enumeration(out, value.value()); }
            case RecapMessage.TermRef value -> { out.writeByte(8); text(out, value.id()); }
        }
    }

    private static RecapMessage message(DataInputStream in, int depth) throws IOException {
        depth(depth);
        String key = text(in);
        List<RecapMessage.Argument> arguments = new ArrayList<>();
        // Tag bytes are read unsigned, so values 9 through 255 all reach the default branch and
        // fail.
        for (int count = count(in, 32); count > 0; count--) arguments.add(switch (in.readUnsignedByte()) {
            case 0 -> new RecapMessage.Player(uuid(in));
            case 1 -> new RecapMessage.Role(text(in));
            case 2 -> new RecapMessage.Text(text(in));
            case 3 -> new RecapMessage.Number(in.readLong());
            case 4 -> new RecapMessage.Nested(message(in, depth + 1));
            case 5 -> new RecapMessage.Sequence(messages(in, depth + 1));
            case 6 -> new RecapMessage.TeamRef(enumeration(in, Team.values()));
            case 7 -> new RecapMessage.ArchetypeRef(enumeration(in, RoleArchetype.values()));
            case 8 -> new RecapMessage.TermRef(text(in));
            default -> throw new IllegalArgumentException("Unknown recap argument");
        });
        RecapMessage message = new RecapMessage(key, arguments);
        // Validation runs after the whole tree is built, so nested messages are decoded and
        // depth-checked before the top-level message is validated.
        if (depth == 0) RecapPresentationRegistry.validate(message);
        return message;
    }

    private static void messages(DataOutputStream out, List<RecapMessage> values, int depth)
            throws IOException {
        // Message lists share the maxListEntries cap with the ID lists. Each element gets the same
        // depth, so a list adds no nesting level by itself; only the Sequence argument that holds
        // it does.
        count(out, values.size(), RecapProtocol.LIMITS.maxListEntries());
        for (RecapMessage value : values) message(out, value, depth);
    }

    private static List<RecapMessage> messages(DataInputStream in, int depth) throws IOException {
        List<RecapMessage> result = new ArrayList<>();
        for (int count = count(in, RecapProtocol.LIMITS.maxListEntries()); count > 0; count--) {
            result.add(message(in, depth));
        }
        // Returns an unmodifiable copy, so callers cannot alter the decoded list.
        return List.copyOf(result);
    }

    private static void ids(DataOutputStream out, List<Long> values) throws IOException {
        count(out, values.size(), RecapProtocol.LIMITS.maxListEntries());
        for (long value : values) out.writeLong(value);
    }

    /**
     * Evidence IDs must lie in 1..historyCeiling: with a ceiling of 40, IDs 1 and 40 pass while 0,
     * -3 and 41 are rejected. Duplicates are allowed.
     */
    private static List<Long> ids(DataInputStream in, long historyCeiling) throws IOException {
        List<Long> result = new ArrayList<>();
        for (int count = count(in, RecapProtocol.LIMITS.maxListEntries()); count > 0; count--) {
            long id = in.readLong();
            if (id <= 0L || id > historyCeiling) {
                throw new IllegalArgumentException("Invalid evidence ID");
            }
            result.add(id);
        }
        return List.copyOf(result);
    }

    /**
     * The 16384 cap applies to UTF-8 bytes, not characters. 6000 three-byte characters make 18000
     * bytes and fail, even though the string length is 6000.
     */
    private static void text(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        count(out, bytes.length, 16384);
        out.write(bytes);
    }

    private static String text(DataInputStream in) throws IOException {
        int length = count(in, 16384);
        // readNBytes returns fewer bytes instead of throwing at end of input, so this check turns
        // a truncated string into EOFException rather than a silently short value.
        if (length > in.available()) throw new EOFException();
        // A fresh decoder set to REPORT makes invalid UTF-8 throw CharacterCodingException, an
        // IOException, instead of substituting replacement characters.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(in.readNBytes(length)))
                .toString();
    }

    /**
     * Sixteen bytes: the most significant half first, then the least significant, matching the
     * argument order of the reading overload.
     */
    private static void uuid(DataOutputStream out, UUID value) throws IOException {
        out.writeLong(value.getMostSignificantBits());
        out.writeLong(value.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static void identity(DataOutputStream out, HistoricalIdentity value) throws IOException {
        uuid(out, value.player());
        out.writeInt(value.roleGeneration());
        text(out, value.actualRoleId());
        text(out, value.functionalRoleId());
        text(out, value.apparentRoleId());
        enumeration(out, value.effectiveTeam());
    }

    /**
     * The three role IDs are read in actual, functional, apparent order. The generation is a
     * signed int and must not be negative.
     */
    private static HistoricalIdentity identity(DataInputStream in) throws IOException {
        HistoricalIdentity value = new HistoricalIdentity(uuid(in), in.readInt(), text(in),
                text(in), text(in), enumeration(in, Team.values()));
        if (value.roleGeneration() < 0) {
            throw new IllegalArgumentException("Invalid historical generation");
        }
        return value;
    }

    /**
     * Writes only the low byte of the ordinal. The reader accepts 0..255 and then checks it
     * against the number of constants.
     */
    private static void enumeration(DataOutputStream out, Enum<?> value) throws IOException {
        out.writeByte(value.ordinal());
    }

    /**
     * Generic over the values array, so one helper serves every enum type. For an enum with three
     * constants, bytes 0 to 2 map to constants and 3 or above is rejected.
     */
    private static <T> T enumeration(DataInputStream in, T[] values) throws IOException {
        int ordinal = in.readUnsignedByte();
        if (ordinal >= values.length) throw new IllegalArgumentException("Invalid recap enum");
        return values[ordinal];
    }

    private static void count(DataOutputStream out, int value, int maximum)
            throws IOException {
        checkedCount(value, maximum);
        out.writeInt(value);
    }

    /**
     * Counts are signed ints in the encoding. checkedCount rejects negatives and anything above
     * the caller's maximum before a loop runs, which bounds how many elements malformed input can
     * make decode build.
     */
    private static int count(DataInputStream in, int maximum) throws IOException {
        int value = in.readInt();
        checkedCount(value, maximum);
        return value;
    }

    private static void checkedCount(int value, int maximum) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Invalid recap count");
        }
    }

    /**
     * Depth starts at 0 for top-level messages and rises by one per Nested or Sequence argument.
     * The check is inclusive, so a depth equal to maxTextDepth is still allowed.
     */
    private static void depth(int depth) {
        if (depth > RecapProtocol.LIMITS.maxTextDepth()) {
            throw new IllegalArgumentException("Recap text nesting exceeds limit");
        }
    }
}
