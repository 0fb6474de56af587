/*
 * Serializes the public match state that every participant sees, and the private state of a single
 * viewer, into Minecraft network buffers, with one StreamCodec for each. Each record type has a
 * writer and a reader overload that must handle fields in exactly the same order. The readers
 * build records by passing reads as constructor arguments, which Java evaluates left to right.
 * Lists, strings, UUIDs and optionals go through BoundedCodecPrimitives, and enums travel as
 * ordinals through writeEnum and readEnum. Nested pieces come from ParticipantDetailCodec,
 * KnowledgeViewCodec, AbilityTargetCodec and RolePublicViewCodec, so any field change means
 * editing both directions together.
 */
package net.dornerex.veiled.network.codec.gameplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.dornerex.veiled.game.history.action.PublicActionMarker;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.mechanics.resolution.PublicResolutionProgress;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives;
import net.dornerex.veiled.network.codec.reference.RolePublicViewCodec;
import net.dornerex.veiled.network.history.HistoryHead;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.participant.BadTeamMemberView;
import net.dornerex.veiled.network.view.gameplay.participant.ClientTimingView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.dornerex.veiled.network.view.gameplay.participant.LunaticDecisionView;
import net.dornerex.veiled.network.view.gameplay.participant.NominationView;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;
import net.dornerex.veiled.network.view.gameplay.participant.PositionView;
import net.dornerex.veiled.network.view.gameplay.participant.PrivatePlayerView;
import net.dornerex.veiled.network.view.gameplay.participant.PrivateVoteView;
import net.dornerex.veiled.network.view.gameplay.participant.RolePrivateState;
import net.dornerex.veiled.network.view.gameplay.publicview.EarlyEndVoteView;
import net.dornerex.veiled.network.view.gameplay.publicview.MeetingPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionKind;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchParametersView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.TableLayoutView;
import net.dornerex.veiled.network.view.recap.FinalPlayerView;
import net.dornerex.veiled.network.view.recap.GameResultView;
import net.dornerex.veiled.network.view.setup.roster.RosterConfigurationView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class PlayerGameViewCodec {
    private PlayerGameViewCodec() {
    }

    /**
     * Character limit applied to each Hitman target role id when it is read in publicParameters.
     * The number of ids has its own separate bound of 128.
     */
    private static final int MAX_ID_LENGTH = 128;

    /**
     * writePublic and readPublic walk the same sequence, from the match id through to resolution
     * progress. A field added to one must be added at the same position in the other, or every
     * later read shifts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PublicMatchView> PUBLIC_CODEC = StreamCodec.of(PlayerGameViewCodec::writePublic, PlayerGameViewCodec::readPublic);
    /**
     * Codec for one viewer's private snapshot. Besides its own revision it also carries a
     * publicRevision value, and both are written as fixed eight-byte longs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PrivatePlayerView> PRIVATE_CODEC = StreamCodec.of(PlayerGameViewCodec::writePrivate, PlayerGameViewCodec::readPrivate);

    /**
     * Reads a length-prefixed list through BoundedCodecPrimitives.readList, passing this prefix
     * for its size error message. List reads in this class use it, except the Hitman target ids,
     * which have their own loop, and the role rules, which PublicRoleRuleViewCodec reads.
     */
    private static <T> List<T> list(RegistryFriendlyByteBuf buffer, Function<RegistryFriendlyByteBuf, T> reader) {
        return BoundedCodecPrimitives.readList(buffer, reader, "Invalid view list size: ");
    }

    /**
     * The seat index goes out as a VarInt. Small non-negative seats take one byte, while a
     * negative value still round-trips but costs five bytes.
     */
    private static void player(RegistryFriendlyByteBuf buffer, PlayerPublicView value) {
        BoundedCodecPrimitives.uuid(buffer, value.id());
        BoundedCodecPrimitives.string(buffer, value.name());
        buffer.writeBoolean(value.alive());
        // writeEnum sends the HandState ordinal as a VarInt. Reordering HandState constants
        // therefore changes which constant a given number decodes to, and the same holds for every
        // enum in this codec.
        buffer.writeEnum(value.handState());
        buffer.writeVarInt(value.seatIndex());
    }

    /**
     * Reads the five fields in the order the writer overload wrote them: id, name, alive flag,
     * hand state, seat index.
     */
    private static PlayerPublicView player(RegistryFriendlyByteBuf buffer) {
        return new PlayerPublicView(
                BoundedCodecPrimitives.uuid(buffer),
                BoundedCodecPrimitives.string(buffer),
                buffer.readBoolean(),
                buffer.readEnum(HandState.class),
                buffer.readVarInt()
        );
    }

    /**
     * Public, so a single action can be encoded outside the whole-view codecs. The round is a
     * VarInt, the tick is a fixed eight-byte long, and the target layout is left to
     * AbilityTargetCodec.
     */
    public static void publicAction(RegistryFriendlyByteBuf buffer, PublicActionView value) {
        buffer.writeVarInt(value.round());
        buffer.writeLong(value.tick());
        BoundedCodecPrimitives.uuid(buffer, value.actorId());
        BoundedCodecPrimitives.string(buffer, value.presentationId());
        buffer.writeEnum(value.kind());
        AbilityTargetCodec.CODEC.encode(buffer, value.target());
    }

    public static PublicActionView publicAction(RegistryFriendlyByteBuf buffer) {
        return new PublicActionView(
                buffer.readVarInt(),
                buffer.readLong(),
                BoundedCodecPrimitives.uuid(buffer),
                BoundedCodecPrimitives.string(buffer),
                buffer.readEnum(PublicActionKind.class),
                AbilityTargetCodec.CODEC.decode(buffer)
        );
    }

    /**
     * Writes the five team counts as VarInts in a fixed order: villagers, burdeners, accomplices,
     * instigators, neutrals. The reader maps them back by position, so swapping two lines silently
     * swaps the counts instead of failing.
     */
    private static void roster(RegistryFriendlyByteBuf buffer, RosterConfigurationView value) {
        buffer.writeVarInt(value.villagers());
        buffer.writeVarInt(value.burdeners());
        buffer.writeVarInt(value.accomplices());
        buffer.writeVarInt(value.instigators());
        buffer.writeVarInt(value.neutrals());
    }

    private static RosterConfigurationView roster(RegistryFriendlyByteBuf buffer) {
        return new RosterConfigurationView(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt()
        );
    }

    /**
     * Role rules are delegated to PublicRoleRuleViewCodec. The Hitman target ids follow as a
     * VarInt count and then one UTF string per id.
     */
    private static void publicParameters(RegistryFriendlyByteBuf buffer, PublicMatchParametersView value) {
        PublicRoleRuleViewCodec.writeList(buffer, value.roleRules());
        buffer.writeVarInt(value.publicHitmanTargetRoleIds().size());
        value.publicHitmanTargetRoleIds().forEach(buffer::writeUtf);
    }

    private static PublicMatchParametersView publicParameters(RegistryFriendlyByteBuf buffer) {
        var rules = PublicRoleRuleViewCodec.readList(buffer);
        int count = buffer.readVarInt();
        // The count is checked before the ArrayList is sized from it. A count of 129 or -1 throws
        // here, and a count of 0 yields an empty target list.
        if (count < 0 || count > 128) {
            throw new IllegalArgumentException("Invalid Hitman target list size");
        }
        var targets = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            // Each id is read with the MAX_ID_LENGTH limit, and a longer string makes readUtf
            // throw, which aborts decoding of the whole public view.
            targets.add(buffer.readUtf(MAX_ID_LENGTH));
        }
        return new PublicMatchParametersView(rules, targets);
    }

    /**
     * Lays out the required position: the kind ordinal and level id, then x, y, z and radius as
     * eight-byte doubles. The remaining arrival ticks follow as a long, then the flag for already
     * being at the position.
     */
    private static void position(RegistryFriendlyByteBuf buffer, PositionView value) {
        buffer.writeEnum(value.kind());
        BoundedCodecPrimitives.string(buffer, value.levelId());
        buffer.writeDouble(value.x());
        buffer.writeDouble(value.y());
        buffer.writeDouble(value.z());
        buffer.writeDouble(value.radius());
        buffer.writeLong(value.arrivalTicksRemaining());
        buffer.writeBoolean(value.atRequiredPosition());
    }

    private static PositionView position(RegistryFriendlyByteBuf buffer) {
        return new PositionView(
                buffer.readEnum(PositionKind.class),
                BoundedCodecPrimitives.string(buffer),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readLong(),
                buffer.readBoolean()
        );
    }

    /**
     * Seat count and execution slot count, both VarInts, read back in the same order.
     */
    private static void tableLayout(RegistryFriendlyByteBuf buffer, TableLayoutView value) {
        buffer.writeVarInt(value.seatCount());
        buffer.writeVarInt(value.executionSlotCount());
    }

    private static TableLayoutView tableLayout(RegistryFriendlyByteBuf buffer) {
        return new TableLayoutView(
                buffer.readVarInt(),
                buffer.readVarInt()
        );
    }

    /**
     * Writes the availability flag, the remaining nomination count, the target spec from
     * ParticipantDetailCodec, and then the blocked target UUIDs as a list.
     */
    private static void nomination(RegistryFriendlyByteBuf buffer, NominationView value) {
        buffer.writeBoolean(value.available());
        buffer.writeVarInt(value.remainingNominations());
        ParticipantDetailCodec.targetSpec(buffer, value.targetSpec());
        BoundedCodecPrimitives.list(buffer, value.blockedTargets(), BoundedCodecPrimitives::uuid);
    }

    private static NominationView nomination(RegistryFriendlyByteBuf buffer) {
        return new NominationView(
                buffer.readBoolean(),
                buffer.readVarInt(),
                ParticipantDetailCodec.targetSpec(buffer),
                list(buffer, BoundedCodecPrimitives::uuid)
        );
    }

    /**
     * Two flags, then the remaining ticks as a fixed long. The reader takes active before canCall,
     * matching this order.
     */
    private static void earlyEndVote(RegistryFriendlyByteBuf buffer, EarlyEndVoteView value) {
        buffer.writeBoolean(value.active());
        buffer.writeBoolean(value.canCall());
        buffer.writeLong(value.ticksRemaining());
    }

    private static EarlyEndVoteView earlyEndVote(RegistryFriendlyByteBuf buffer) {
        return new EarlyEndVoteView(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readLong()
        );
    }

    /**
     * Writes the meeting state ordinal, an optional current nominee, and the board occupants'
     * UUIDs. Two longs follow: the meeting's remaining ticks and the nomination end tick.
     */
    private static void meeting(RegistryFriendlyByteBuf buffer, MeetingPublicView value) {
        buffer.writeEnum(value.state());
        // The nominee is optional, so the reader must decode it with the matching optional helper
        // rather than a bare uuid read.
        BoundedCodecPrimitives.optional(buffer, value.currentNominee(), BoundedCodecPrimitives::uuid);
        BoundedCodecPrimitives.list(buffer, value.boardOccupants(), BoundedCodecPrimitives::uuid);
        buffer.writeLong(value.meetingRemainingTicks());
        buffer.writeLong(value.nominationEndTick());
    }

    private static MeetingPublicView meeting(RegistryFriendlyByteBuf buffer) {
        return new MeetingPublicView(
                buffer.readEnum(MeetingState.class),
                BoundedCodecPrimitives.optional(buffer, BoundedCodecPrimitives::uuid),
                list(buffer, BoundedCodecPrimitives::uuid),
                buffer.readLong(),
                buffer.readLong()
        );
    }

    /**
     * The locked vote intent is optional and carries a VoteIntent ordinal inside it, which the
     * reader decodes with readEnum(VoteIntent.class).
     */
    private static void vote(RegistryFriendlyByteBuf buffer, PrivateVoteView value) {
        buffer.writeBoolean(value.yourTurn());
        buffer.writeLong(value.ticksRemaining());
        BoundedCodecPrimitives.optional(buffer, value.lockedIntent(), (buf, state) -> buf.writeEnum(state));
    }

    private static PrivateVoteView vote(RegistryFriendlyByteBuf buffer) {
        return new PrivateVoteView(
                buffer.readBoolean(),
                buffer.readLong(),
                BoundedCodecPrimitives.optional(buffer, buf -> buf.readEnum(VoteIntent.class))
        );
    }

    /**
     * One recap entry per player: id, name, starting and final role ids as strings, then the alive
     * flag.
     */
    private static void finalPlayer(RegistryFriendlyByteBuf buffer, FinalPlayerView value) {
        BoundedCodecPrimitives.uuid(buffer, value.id());
        BoundedCodecPrimitives.string(buffer, value.name());
        BoundedCodecPrimitives.string(buffer, value.startingRoleId());
        BoundedCodecPrimitives.string(buffer, value.finalRoleId());
        buffer.writeBoolean(value.alive());
    }

    private static FinalPlayerView finalPlayer(RegistryFriendlyByteBuf buffer) {
        return new FinalPlayerView(
                BoundedCodecPrimitives.uuid(buffer),
                BoundedCodecPrimitives.string(buffer),
                BoundedCodecPrimitives.string(buffer),
                BoundedCodecPrimitives.string(buffer),
                buffer.readBoolean()
        );
    }

    /**
     * Public, like publicAction. The sequence is a VarLong, so its byte size grows with the value.
     * The round and three strings follow: title key, subtitle key and argument.
     */
    public static void publicDeclaration(RegistryFriendlyByteBuf buffer, PublicDeclaration value) {
        buffer.writeVarLong(value.sequence());
        buffer.writeVarInt(value.round());
        BoundedCodecPrimitives.string(buffer, value.titleTranslationKey());
        BoundedCodecPrimitives.string(buffer, value.subtitleTranslationKey());
        BoundedCodecPrimitives.string(buffer, value.argument());
    }

    public static PublicDeclaration publicDeclaration(RegistryFriendlyByteBuf buffer) {
        return new PublicDeclaration(
                buffer.readVarLong(),
                buffer.readVarInt(),
                BoundedCodecPrimitives.string(buffer),
                BoundedCodecPrimitives.string(buffer),
                BoundedCodecPrimitives.string(buffer)
        );
    }

    /**
     * After sequence and round, this layout carries the list of announced player UUIDs and then
     * only a title key and an argument, with no subtitle as in publicDeclaration.
     */
    private static void deathAnnouncement(RegistryFriendlyByteBuf buffer, PublicDeathAnnouncement value) {
        buffer.writeVarLong(value.sequence());
        buffer.writeVarInt(value.round());
        BoundedCodecPrimitives.list(buffer, value.players(), BoundedCodecPrimitives::uuid);
        BoundedCodecPrimitives.string(buffer, value.titleTranslationKey());
        BoundedCodecPrimitives.string(buffer, value.argument());
    }

    private static PublicDeathAnnouncement deathAnnouncement(RegistryFriendlyByteBuf buffer) {
        return new PublicDeathAnnouncement(
                buffer.readVarLong(),
                buffer.readVarInt(),
                list(buffer, BoundedCodecPrimitives::uuid),
                BoundedCodecPrimitives.string(buffer),
                BoundedCodecPrimitives.string(buffer)
        );
    }

    /**
     * Three strings, then the final players, death announcements and declarations as three lists,
     * each element written by the matching helper above.
     */
    private static void result(RegistryFriendlyByteBuf buffer, GameResultView value) {
        BoundedCodecPrimitives.string(buffer, value.winningTeam());
        BoundedCodecPrimitives.string(buffer, value.ruleId());
        BoundedCodecPrimitives.string(buffer, value.descriptionTranslationKey());
        BoundedCodecPrimitives.list(buffer, value.players(), PlayerGameViewCodec::finalPlayer);
        BoundedCodecPrimitives.list(buffer, value.publicDeathAnnouncements(), PlayerGameViewCodec::deathAnnouncement);
        BoundedCodecPrimitives.list(buffer, value.publicDeclarations(), PlayerGameViewCodec::publicDeclaration);
    }

    private static GameResultView result(RegistryFriendlyByteBuf buffer) {
        return new GameResultView(
                BoundedCodecPrimitives.string(buffer),
                BoundedCodecPrimitives.string(buffer),
                BoundedCodecPrimitives.string(buffer),
                list(buffer, PlayerGameViewCodec::finalPlayer),
                list(buffer, PlayerGameViewCodec::deathAnnouncement),
                list(buffer, PlayerGameViewCodec::publicDeclaration)
        );
    }

    /**
     * Client durations for the event splash and the voting popup, both as fixed longs.
     */
    private static void clientTiming(RegistryFriendlyByteBuf buffer, ClientTimingView value) {
        buffer.writeLong(value.eventSplashTicks());
        buffer.writeLong(value.votingPopupTicks());
    }

    private static ClientTimingView clientTiming(RegistryFriendlyByteBuf buffer) {
        return new ClientTimingView(
                buffer.readLong(),
                buffer.readLong()
        );
    }

    /**
     * First section of the private body, in the order readPrivate consumes its sixth to fourteenth
     * arguments. These are role, win conditions, alive and night-ready flags and remaining dead
     * yes votes, then abilities, prompts, knowledge and bad-team members.
     */
    private static void writePrivateIdentity(
            RegistryFriendlyByteBuf buffer,
            RolePublicView role,
            List<String> winConditions,
            boolean alive,
            boolean nightReady,
            int deadYesVotesRemaining,
            List<AbilityView> abilities,
            List<PendingPromptView> prompts,
            List<KnowledgeView> knowledge,
            List<BadTeamMemberView> badTeamMembers
    ) {
        RolePublicViewCodec.write(buffer, role);
        BoundedCodecPrimitives.list(buffer, winConditions, BoundedCodecPrimitives::string);
        buffer.writeBoolean(alive);
        buffer.writeBoolean(nightReady);
        buffer.writeVarInt(deadYesVotesRemaining);
        BoundedCodecPrimitives.list(buffer, abilities, ParticipantDetailCodec::ability);
        BoundedCodecPrimitives.list(buffer, prompts, ParticipantDetailCodec::prompt);
        BoundedCodecPrimitives.list(buffer, knowledge, KnowledgeViewCodec.CODEC::encode);
        BoundedCodecPrimitives.list(buffer, badTeamMembers, ParticipantDetailCodec::badTeamMember);
    }

    /**
     * Writes the six UUID and decision lists that readPrivate feeds into the last six
     * RolePrivateState constructor arguments, in this same order.
     */
    private static void writePrivateHistory(
            RegistryFriendlyByteBuf buffer,
            List<UUID> plaguePlayers,
            List<UUID> hostessNeighbours,
            List<UUID> adderPoisonPlayers,
            List<UUID> adderKillPlayers,
            List<LunaticDecisionView> lunaticDecisions,
            List<UUID> lunaticPlayers
    ) {
        BoundedCodecPrimitives.list(buffer, plaguePlayers, BoundedCodecPrimitives::uuid);
        BoundedCodecPrimitives.list(buffer, hostessNeighbours, BoundedCodecPrimitives::uuid);
        BoundedCodecPrimitives.list(buffer, adderPoisonPlayers, BoundedCodecPrimitives::uuid);
        BoundedCodecPrimitives.list(buffer, adderKillPlayers, BoundedCodecPrimitives::uuid);
        BoundedCodecPrimitives.list(buffer, lunaticDecisions, ParticipantDetailCodec::lunaticDecision);
        BoundedCodecPrimitives.list(buffer, lunaticPlayers, BoundedCodecPrimitives::uuid);
    }

    /**
     * Writes Hitman targets and completed targets as string lists, then the Hunter trophy count as
     * a VarInt. On read these become the first three RolePrivateState arguments.
     */
    private static void writeRoleProgress(RegistryFriendlyByteBuf buffer, RolePrivateState state) {
        BoundedCodecPrimitives.list(buffer, state.hitmanTargets(), BoundedCodecPrimitives::string);
        BoundedCodecPrimitives.list(buffer, state.hitmanCompleted(), BoundedCodecPrimitives::string);
        buffer.writeVarInt(state.hunterTrophies());
    }

    /**
     * Written top to bottom in the order readPrivate's counterpart readPublic passes constructor
     * arguments. The header comes first: match id, revision, sampled tick, phase ordinal, round
     * and remaining ticks.
     */
    private static void writePublic(RegistryFriendlyByteBuf buffer, PublicMatchView view) {
        BoundedCodecPrimitives.uuid(buffer, view.matchId());
        buffer.writeLong(view.revision());
        buffer.writeLong(view.sampledTick());
        buffer.writeEnum(view.phase());
        buffer.writeVarInt(view.round());
        buffer.writeLong(view.ticksRemaining());
        BoundedCodecPrimitives.list(buffer, view.players(), PlayerGameViewCodec::player);
        BoundedCodecPrimitives.list(buffer, view.publicActions(), PlayerGameViewCodec::publicAction);
        roster(buffer, view.publicRoster());
        publicParameters(buffer, view.publicParameters());
        tableLayout(buffer, view.tableLayout());
        meeting(buffer, view.meeting());
        clientTiming(buffer, view.clientTiming());
        // The optional result embeds a full recap, including a declaration list that is separate
        // from the one written next.
        BoundedCodecPrimitives.optional(buffer, view.result(), PlayerGameViewCodec::result);
        BoundedCodecPrimitives.list(buffer, view.publicDeclarations(), PlayerGameViewCodec::publicDeclaration);
        buffer.writeBoolean(view.paused());
        // Two optional history heads, actions then declarations. Each is written by HistoryHead
        // itself and read back with HistoryHead::read in the same order.
        BoundedCodecPrimitives.optional(buffer, view.actionsHead(), (stream, head) -> head.write(stream));
        BoundedCodecPrimitives.optional(buffer, view.declarationsHead(), (stream, head) -> head.write(stream));
        // Each marker becomes a presentation id followed by its player UUIDs. The reader rebuilds
        // the players as an unordered Set with Set.copyOf, which collapses any duplicates.
        BoundedCodecPrimitives.list(buffer, view.publicActionMarkers(), (stream, marker) -> {
            BoundedCodecPrimitives.string(stream, marker.presentationId());
            // Players are sorted by UUID natural order before writing, so the same set gives
            // identical bytes whatever its iteration order. For example, a set iterated as {b, a}
            // and one iterated as {a, b} both encode as a then b.
            BoundedCodecPrimitives.list(stream, marker.players().stream().sorted().toList(), BoundedCodecPrimitives::uuid);
        });
        // writeEnum emits the state ordinal as a VarInt, which is exactly what resolutionProgress
        // reads back by hand.
        buffer.writeEnum(view.progress().state());
        // This null check and the reader's FAILED check must agree. The writer has to leave
        // incidentId non-null for FAILED states and null for all others, or later reads lose
        // alignment.
        if (view.progress().incidentId() != null) {
            BoundedCodecPrimitives.uuid(buffer, view.progress().incidentId());
        }
    }

    /**
     * Decodes by reading each constructor argument in turn. Each marker element reads a nested
     * UUID list, and progress comes last through resolutionProgress.
     */
    private static PublicMatchView readPublic(RegistryFriendlyByteBuf buffer) {
        return new PublicMatchView(
                BoundedCodecPrimitives.uuid(buffer),
                buffer.readLong(),
                buffer.readLong(),
                buffer.readEnum(MatchPhase.class),
                buffer.readVarInt(),
                buffer.readLong(),
                list(buffer, PlayerGameViewCodec::player),
                list(buffer, PlayerGameViewCodec::publicAction),
                roster(buffer),
                publicParameters(buffer),
                tableLayout(buffer),
                meeting(buffer),
                clientTiming(buffer),
                BoundedCodecPrimitives.optional(buffer, PlayerGameViewCodec::result),
                list(buffer, PlayerGameViewCodec::publicDeclaration),
                buffer.readBoolean(),
                BoundedCodecPrimitives.optional(buffer, HistoryHead::read),
                BoundedCodecPrimitives.optional(buffer, HistoryHead::read),
                list(buffer, stream -> new PublicActionMarker(BoundedCodecPrimitives.string(stream), Set.copyOf(list(stream, BoundedCodecPrimitives::uuid)))),
                resolutionProgress(buffer)
        );
    }

    // Only a failed resolution carries an incident id on the wire.
    private static PublicResolutionProgress resolutionProgress(RegistryFriendlyByteBuf buffer) {
        // The ordinal is read manually instead of with readEnum, so an out-of-range value raises a
        // plain IllegalArgumentException. Indices such as -1 or values().length are rejected
        // before the array access.
        var states = PublicResolutionProgress.State.values();
        int index = buffer.readVarInt();
        if (index < 0 || index >= states.length) {
            throw new IllegalArgumentException("Invalid resolution progress");
        }
        var state = states[index];
        // For any state other than FAILED, no further bytes are consumed and the incident id is
        // null.
        return new PublicResolutionProgress(state, state == PublicResolutionProgress.State.FAILED ? BoundedCodecPrimitives.uuid(buffer) : null);
    }

    /**
     * Writes match id, own revision, public revision, sampled tick and viewer id. Identity,
     * position, nomination, early-end and vote sections, role progress, history and the knowledge
     * head follow, mirroring readPrivate argument by argument.
     */
    private static void writePrivate(RegistryFriendlyByteBuf buffer, PrivatePlayerView view) {
        BoundedCodecPrimitives.uuid(buffer, view.matchId());
        buffer.writeLong(view.revision());
        buffer.writeLong(view.publicRevision());
        buffer.writeLong(view.sampledTick());
        BoundedCodecPrimitives.uuid(buffer, view.viewerId());
        writePrivateIdentity(
                buffer,
                view.ownRole(),
                view.ownWinConditions(),
                view.alive(),
                view.nightReady(),
                view.deadYesVotesRemaining(),
                view.abilities(),
                view.prompts(),
                view.knowledge(),
                view.badTeamMembers()
        );
        // The required position is optional, and when present it is laid out by the position
        // writer.
        BoundedCodecPrimitives.optional(buffer, view.requiredPosition(), PlayerGameViewCodec::position);
        nomination(buffer, view.nomination());
        earlyEndVote(buffer, view.earlyEndVote());
        vote(buffer, view.vote());
        // Role progress must come before the history lists: readPrivate builds RolePrivateState
        // from nine consecutive reads, with the three progress fields first.
        writeRoleProgress(buffer, view.roleState());
        writePrivateHistory(
                buffer,
                view.roleState().plaguePlayers(),
                view.roleState().hostessNeighbours(),
                view.roleState().adderPoisonPlayers(),
                view.roleState().adderKillPlayers(),
                view.roleState().observedLunaticDecisions(),
                view.roleState().knownLunaticPlayers()
        );
        // The knowledge history head closes the private view and is the last thing readPrivate
        // reads.
        BoundedCodecPrimitives.optional(buffer, view.knowledgeHead(), (stream, head) -> head.write(stream));
    }

    /**
     * Rebuilds the private view in a single constructor call, relying on left-to-right argument
     * evaluation. The nested RolePrivateState is built inline from reads that mirror
     * writeRoleProgress followed by writePrivateHistory.
     */
    private static PrivatePlayerView readPrivate(RegistryFriendlyByteBuf buffer) {
        return new PrivatePlayerView(
                BoundedCodecPrimitives.uuid(buffer),
                buffer.readLong(),
                buffer.readLong(),
                buffer.readLong(),
                BoundedCodecPrimitives.uuid(buffer),
                RolePublicViewCodec.read(buffer),
                list(buffer, BoundedCodecPrimitives::string),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                list(buffer, ParticipantDetailCodec::ability),
                list(buffer, ParticipantDetailCodec::prompt),
                list(buffer, KnowledgeViewCodec.CODEC::decode),
                list(buffer, ParticipantDetailCodec::badTeamMember),
                BoundedCodecPrimitives.optional(buffer, PlayerGameViewCodec::position),
                nomination(buffer),
                earlyEndVote(buffer),
                vote(buffer),
                new RolePrivateState(
                        list(buffer, BoundedCodecPrimitives::string),
                        list(buffer, BoundedCodecPrimitives::string),
                        buffer.readVarInt(),
                        list(buffer, BoundedCodecPrimitives::uuid),
                        list(buffer, BoundedCodecPrimitives::uuid),
                        list(buffer, BoundedCodecPrimitives::uuid),
                        list(buffer, BoundedCodecPrimitives::uuid),
                        list(buffer, ParticipantDetailCodec::lunaticDecision),
                        list(buffer, BoundedCodecPrimitives::uuid)
                ),
                BoundedCodecPrimitives.optional(buffer, HistoryHead::read)
        );
    }
}
