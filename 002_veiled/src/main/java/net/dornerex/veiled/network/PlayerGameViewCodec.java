/*
 * Converts the game-state views sent to clients to and from a network buffer, through three stream
 * codecs: one for the combined per-player view, one for the view shared by every participant, and
 * one for the viewer-only part. Each top-level writer emits its fields in a fixed sequence, and
 * the matching reader consumes them in that same sequence by building the record directly from
 * nested read calls. Java evaluates constructor arguments left to right, so the argument order in
 * each reader is the wire order. The nested record helpers and the list, optional, string and UUID
 * primitives are shared by all three codecs, so changing one changes the format of every codec
 * that uses it.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.PromptVisibility;
import net.dornerex.veiled.game.ability.TargetExclusion;
import net.dornerex.veiled.game.ability.TargetInputKind;
import net.dornerex.veiled.game.ability.TargetLifeRequirement;
import net.dornerex.veiled.game.ability.TargetLifeView;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.action.NightDecisionState;
import net.dornerex.veiled.game.information.ObservationType;
import net.dornerex.veiled.game.meeting.HandState;
import net.dornerex.veiled.game.meeting.MeetingState;
import net.dornerex.veiled.game.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.presentation.PublicDeclaration;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.network.view.AbilityView;
import net.dornerex.veiled.network.view.BadTeamMemberView;
import net.dornerex.veiled.network.view.ClientTimingView;
import net.dornerex.veiled.network.view.EarlyEndVoteView;
import net.dornerex.veiled.network.view.FinalPlayerView;
import net.dornerex.veiled.network.view.GameResultView;
import net.dornerex.veiled.network.view.KnowledgeView;
import net.dornerex.veiled.network.view.MeetingPublicView;
import net.dornerex.veiled.network.view.NominationView;
import net.dornerex.veiled.network.view.PendingPromptView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PlayerPublicView;
import net.dornerex.veiled.network.view.PositionView;
import net.dornerex.veiled.network.view.PrivatePlayerView;
import net.dornerex.veiled.network.view.PrivateVoteView;
import net.dornerex.veiled.network.view.PublicActionKind;
import net.dornerex.veiled.network.view.PublicActionView;
import net.dornerex.veiled.network.view.PublicMatchParametersView;
import net.dornerex.veiled.network.view.PublicMatchView;
import net.dornerex.veiled.network.view.PublicRoleRuleView;
import net.dornerex.veiled.network.view.RosterConfigurationView;
import net.dornerex.veiled.network.view.TableLayoutView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Stateless holder: every member is static, and the codecs below are the only public entry points.
 */
public final class PlayerGameViewCodec {

    /**
     * Blocks instantiation, because there is no per-instance state.
     */
    private PlayerGameViewCodec() {
    }

    /**
     * Full view: matches, player list and private data in one payload, encoded by write and
     * decoded by read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerGameView> CODEC =
            StreamCodec.of(PlayerGameViewCodec::write, PlayerGameViewCodec::read);
    /**
     * Public-only view: carries revision and sampledTick, which the full view lacks, and omits
     * every viewer-specific field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PublicMatchView> PUBLIC_CODEC =
            StreamCodec.of(PlayerGameViewCodec::writePublic, PlayerGameViewCodec::readPublic);
    /**
     * Viewer-only view: carries both its own revision and a publicRevision, and leaves out the
     * player list, roster and other public data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PrivatePlayerView> PRIVATE_CODEC =
            StreamCodec.of(PlayerGameViewCodec::writePrivate, PlayerGameViewCodec::readPrivate);

    /**
     * Writes a varint element count and then each element through the supplied writer. The write
     * side has no size cap, so a list of more than 4096 elements encodes without error but is
     * rejected by the matching reader. A null list fails on size().
     */
    private static <T> void list(RegistryFriendlyByteBuf buffer, List<T> values, BiConsumer<RegistryFriendlyByteBuf, T> write) {
        buffer.writeVarInt(values.size());
        values.forEach(value -> write.accept(buffer, value));
    }

    /**
     * Reads a count-prefixed list and returns it through List.copyOf, so the result is immutable
     * and an element reader that returns null throws. Use this only with readers that never yield
     * null.
     */
    private static <T> List<T> list(RegistryFriendlyByteBuf buffer, Function<RegistryFriendlyByteBuf, T> read) {
        int count = buffer.readVarInt();
        // readVarInt can decode a negative int from malformed bytes, so both ends of the range are
        // checked. A count of 4096 is accepted, while 4097 or -1 throws before any element is
        // read.
        if (count < 0 || count > 4096) {
            throw new IllegalArgumentException("Invalid view list size: " + count);
        }
        // The capacity comes from the count only after the bound check, so a hostile count cannot
        // force a huge allocation.
        List<T> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(read.apply(buffer));
        }
        return List.copyOf(values);
    }

    /**
     * A presence flag comes first, and the value bytes follow only when the value is non-null, so
     * null costs a single boolean.
     */
    private static <T> void optional(RegistryFriendlyByteBuf buffer, T value, BiConsumer<RegistryFriendlyByteBuf, T> write) {
        buffer.writeBoolean(value != null);
        if (value != null) {
            write.accept(buffer, value);
        }
    }

    /**
     * When the flag is false, no further bytes are consumed and null is returned. This keeps the
     * buffer aligned with the writer, which wrote nothing more.
     */
    private static <T> T optional(RegistryFriendlyByteBuf buffer, Function<RegistryFriendlyByteBuf, T> read) {
        return buffer.readBoolean() ? read.apply(buffer) : null;
    }

    /**
     * Thin wrappers over the buffer's UTF-8 string methods, which use the buffer's default length
     * limit on both sides. They exist so that string and uuid can be passed as method references
     * to list and optional.
     */
    private static void string(RegistryFriendlyByteBuf buffer, String value) {
        buffer.writeUtf(value);
    }

    private static String string(RegistryFriendlyByteBuf buffer) {
        return buffer.readUtf();
    }

    /**
     * UUIDs are written as two fixed-width longs, 16 bytes, with no length prefix.
     */
    private static void uuid(RegistryFriendlyByteBuf buffer, UUID value) {
        buffer.writeUUID(value);
    }

    private static UUID uuid(RegistryFriendlyByteBuf buffer) {
        return buffer.readUUID();
    }

    /**
     * writeEnum sends the constant's ordinal, so reordering or inserting constants in these enums
     * changes what older peers decode. Each exclusion is written inline as a UUID followed by its
     * reason key, inside a count-prefixed list.
     */
    private static void targetSpec(RegistryFriendlyByteBuf buffer, TargetSpec value) {
        buffer.writeEnum(value.kind());
        buffer.writeVarInt(value.minimumPlayers());
        buffer.writeVarInt(value.maximumPlayers());
        buffer.writeEnum(value.life());
        buffer.writeBoolean(value.allowSelf());
        buffer.writeEnum(value.lifeView());
        list(buffer, value.exclusions(), (out, exclusion) -> {
            uuid(out, exclusion.player());
            string(out, exclusion.reasonTranslationKey());
        });
    }

    /**
     * The argument order must stay kind, minimum, maximum, life, allowSelf, lifeView, exclusions,
     * because it both mirrors the write order and fills the TargetSpec constructor positionally.
     */
    private static TargetSpec targetSpec(RegistryFriendlyByteBuf buffer) {
        return new TargetSpec(buffer.readEnum(TargetInputKind.class), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readEnum(TargetLifeRequirement.class), buffer.readBoolean(), buffer.readEnum(TargetLifeView.class),
                list(buffer, in -> new TargetExclusion(uuid(in), string(in))));
    }

    /**
     * Nests a full target spec and an optional selected target inside each ability. Its size
     * therefore grows with the exclusion list, and it is counted once per ability in the outer
     * list.
     */
    private static void ability(RegistryFriendlyByteBuf buffer, AbilityView value) {
        uuid(buffer, value.instanceId());
        string(buffer, value.id());
        string(buffer, value.name());
        string(buffer, value.description());
        string(buffer, value.presentationId());
        buffer.writeVarInt(value.usesRemaining());
        targetSpec(buffer, value.targetSpec());
        // The lambda adapts the encode call to the BiConsumer shape that optional expects. A null
        // selected target is written as a single false.
        optional(buffer, value.selectedTarget(), (out, target) -> AbilityTargetCodec.CODEC.encode(out, target));
        buffer.writeEnum(value.choiceRequirement());
        buffer.writeEnum(value.nightDecisionState());
        buffer.writeBoolean(value.selectionLocked());
        buffer.writeBoolean(value.manual());
        buffer.writeBoolean(value.availableNow());
        buffer.writeVarInt(value.autoPassSecondsRemaining());
    }

    /**
     * The four strings are id, name, description and presentationId in that order, and the three
     * trailing booleans are selectionLocked, manual and availableNow. Swapping any two of them on
     * one side only would silently mix up fields of the same type.
     */
    private static AbilityView ability(RegistryFriendlyByteBuf buffer) {
        return new AbilityView(uuid(buffer), string(buffer), string(buffer), string(buffer), string(buffer),
                buffer.readVarInt(), targetSpec(buffer), optional(buffer, AbilityTargetCodec.CODEC::decode),
                buffer.readEnum(ChoiceRequirement.class), buffer.readEnum(NightDecisionState.class), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt());
    }

    /**
     * Each of the four optional strings has its own presence flag, so a prompt without an ability
     * sends four false bytes in place of the strings.
     */
    private static void prompt(RegistryFriendlyByteBuf buffer, PendingPromptView value) {
        uuid(buffer, value.promptId());
        uuid(buffer, value.ownerId());
        optional(buffer, value.abilityId(), PlayerGameViewCodec::string);
        optional(buffer, value.abilityName(), PlayerGameViewCodec::string);
        optional(buffer, value.abilityDescription(), PlayerGameViewCodec::string);
        optional(buffer, value.presentationId(), PlayerGameViewCodec::string);
        targetSpec(buffer, value.targetSpec());
        buffer.writeEnum(value.visibility());
        buffer.writeEnum(value.choiceRequirement());
        // The timeout tick is written as a fixed eight-byte long rather than a varint, and the
        // reader must use readLong to match.
        buffer.writeLong(value.timeoutTick());
        buffer.writeBoolean(value.canAnswer());
    }

    /**
     * The two leading UUIDs are promptId then ownerId, followed by the four optional strings in
     * the same order as written.
     */
    private static PendingPromptView prompt(RegistryFriendlyByteBuf buffer) {
        return new PendingPromptView(uuid(buffer), uuid(buffer), optional(buffer, PlayerGameViewCodec::string),
                optional(buffer, PlayerGameViewCodec::string), optional(buffer, PlayerGameViewCodec::string),
                optional(buffer, PlayerGameViewCodec::string), targetSpec(buffer),
                buffer.readEnum(PromptVisibility.class), buffer.readEnum(ChoiceRequirement.class),
                buffer.readLong(), buffer.readBoolean());
    }

    /**
     * The subject and value are delegated to their own codecs and sit between the type enum and
     * the source string. Their encoding must be self-delimiting so that source is read from the
     * right offset.
     */
    private static void knowledge(RegistryFriendlyByteBuf buffer, KnowledgeView value) {
        buffer.writeEnum(value.type());
        InformationSubjectCodec.CODEC.encode(buffer, value.subject());
        InformationValueCodec.CODEC.encode(buffer, value.value());
        string(buffer, value.source());
        buffer.writeVarInt(value.round());
        buffer.writeEnum(value.phase());
    }

    /**
     * Decodes the observation type first, because the write side emits it before the nested
     * subject and value.
     */
    private static KnowledgeView knowledge(RegistryFriendlyByteBuf buffer) {
        return new KnowledgeView(buffer.readEnum(ObservationType.class), InformationSubjectCodec.CODEC.decode(buffer),
                InformationValueCodec.CODEC.decode(buffer), string(buffer), buffer.readVarInt(), buffer.readEnum(MatchPhase.class));
    }

    /**
     * A member is sent as a player UUID and an archetype ordinal.
     */
    private static void badTeamMember(RegistryFriendlyByteBuf buffer, BadTeamMemberView value) {
        uuid(buffer, value.playerId());
        buffer.writeEnum(value.archetype());
    }

    private static BadTeamMemberView badTeamMember(RegistryFriendlyByteBuf buffer) {
        return new BadTeamMemberView(uuid(buffer), buffer.readEnum(RoleArchetype.class));
    }

    /**
     * The seat index is a varint, so small seat numbers take one byte.
     */
    private static void player(RegistryFriendlyByteBuf buffer, PlayerPublicView value) {
        uuid(buffer, value.id());
        string(buffer, value.name());
        buffer.writeBoolean(value.alive());
        buffer.writeEnum(value.handState());
        buffer.writeVarInt(value.seatIndex());
    }

    private static PlayerPublicView player(RegistryFriendlyByteBuf buffer) {
        return new PlayerPublicView(uuid(buffer), string(buffer), buffer.readBoolean(),
                buffer.readEnum(HandState.class), buffer.readVarInt());
    }

    /**
     * Unlike the ability's selected target, the action target is mandatory here and has no
     * presence flag, so it must be non-null when written.
     */
    private static void publicAction(RegistryFriendlyByteBuf buffer, PublicActionView value) {
        buffer.writeVarInt(value.round());
        buffer.writeLong(value.tick());
        uuid(buffer, value.actorId());
        string(buffer, value.presentationId());
        buffer.writeEnum(value.kind());
        AbilityTargetCodec.CODEC.encode(buffer, value.target());
    }

    /**
     * Decodes round as a varint and tick as a fixed long, mirroring the write side.
     */
    private static PublicActionView publicAction(RegistryFriendlyByteBuf buffer) {
        return new PublicActionView(buffer.readVarInt(), buffer.readLong(), uuid(buffer), string(buffer),
                buffer.readEnum(PublicActionKind.class), AbilityTargetCodec.CODEC.decode(buffer));
    }

    /**
     * Four counts in a fixed order: villagers, burdeners, accomplices, instigators. The reader
     * fills the record positionally in that same order.
     */
    private static void roster(RegistryFriendlyByteBuf buffer, RosterConfigurationView value) {
        buffer.writeVarInt(value.villagers());
        buffer.writeVarInt(value.burdeners());
        buffer.writeVarInt(value.accomplices());
        buffer.writeVarInt(value.instigators());
    }

    private static RosterConfigurationView roster(RegistryFriendlyByteBuf buffer) {
        return new RosterConfigurationView(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    /**
     * Role rules go through the separate rule codec's list methods, and the target role ids are
     * written as a raw varint count plus strings, without the shared list helper.
     */
    private static void publicParameters(RegistryFriendlyByteBuf buffer, PublicMatchParametersView value) {
        PublicRoleRuleViewCodec.writeList(buffer, value.roleRules());
        buffer.writeVarInt(value.publicHitmanTargetRoleIds().size());
        value.publicHitmanTargetRoleIds().forEach(buffer::writeUtf);
    }

    private static PublicMatchParametersView publicParameters(RegistryFriendlyByteBuf buffer) {
        // Reads the rules first, because the writer emits them before the target id list.
        List<PublicRoleRuleView> rules = PublicRoleRuleViewCodec.readList(buffer);
        int count = buffer.readVarInt();
        // This list has its own tighter limit. More than 128 ids fails here, even though the
        // generic list helper allows 4096.
        if (count < 0 || count > 128) {
            throw new IllegalArgumentException("Invalid Hitman target list size");
        }
        List<String> targets = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Each id is read with a 128-character cap, while the writer uses the default string
            // limit, so a longer id encodes but fails to decode.
            targets.add(buffer.readUtf(128));
        }
        // The target list is handed over as the ArrayList built here, rather than through the
        // List.copyOf that the shared list helper applies.
        return new PublicMatchParametersView(rules, targets);
    }

    /**
     * Coordinates and radius are fixed eight-byte doubles, and the arrival countdown is a fixed
     * long, so each position costs a constant size apart from the level id.
     */
    private static void position(RegistryFriendlyByteBuf buffer, PositionView value) {
        buffer.writeEnum(value.kind());
        string(buffer, value.levelId());
        buffer.writeDouble(value.x());
        buffer.writeDouble(value.y());
        buffer.writeDouble(value.z());
        buffer.writeDouble(value.radius());
        buffer.writeLong(value.arrivalTicksRemaining());
        buffer.writeBoolean(value.atRequiredPosition());
    }

    private static PositionView position(RegistryFriendlyByteBuf buffer) {
        return new PositionView(buffer.readEnum(PositionKind.class), string(buffer), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readLong(), buffer.readBoolean());
    }

    /**
     * Sends only two counts, seats and execution slots, in that order.
     */
    private static void tableLayout(RegistryFriendlyByteBuf buffer, TableLayoutView value) {
        buffer.writeVarInt(value.seatCount());
        buffer.writeVarInt(value.executionSlotCount());
    }

    private static TableLayoutView tableLayout(RegistryFriendlyByteBuf buffer) {
        return new TableLayoutView(buffer.readVarInt(), buffer.readVarInt());
    }

    /**
     * The availability flag and remaining count are followed by a full target spec and then the
     * blocked player UUIDs as a count-prefixed list.
     */
    private static void nomination(RegistryFriendlyByteBuf buffer, NominationView value) {
        buffer.writeBoolean(value.available());
        buffer.writeVarInt(value.remainingNominations());
        targetSpec(buffer, value.targetSpec());
        list(buffer, value.blockedTargets(), PlayerGameViewCodec::uuid);
    }

    private static NominationView nomination(RegistryFriendlyByteBuf buffer) {
        return new NominationView(buffer.readBoolean(), buffer.readVarInt(), targetSpec(buffer),
                list(buffer, PlayerGameViewCodec::uuid));
    }

    /**
     * The two booleans are active then canCall. The reader depends on that order, because both
     * fields share a type.
     */
    private static void earlyEndVote(RegistryFriendlyByteBuf buffer, EarlyEndVoteView value) {
        buffer.writeBoolean(value.active());
        buffer.writeBoolean(value.canCall());
        buffer.writeLong(value.ticksRemaining());
    }

    private static EarlyEndVoteView earlyEndVote(RegistryFriendlyByteBuf buffer) {
        return new EarlyEndVoteView(buffer.readBoolean(), buffer.readBoolean(), buffer.readLong());
    }

    /**
     * The current nominee may be absent and carries a presence flag. Board occupants are always
     * written as a list, possibly empty.
     */
    private static void meeting(RegistryFriendlyByteBuf buffer, MeetingPublicView value) {
        buffer.writeEnum(value.state());
        optional(buffer, value.currentNominee(), PlayerGameViewCodec::uuid);
        list(buffer, value.boardOccupants(), PlayerGameViewCodec::uuid);
        // Both tick values are fixed longs, with the remaining ticks first and the nomination end
        // tick second.
        buffer.writeLong(value.meetingRemainingTicks());
        buffer.writeLong(value.nominationEndTick());
    }

    private static MeetingPublicView meeting(RegistryFriendlyByteBuf buffer) {
        return new MeetingPublicView(buffer.readEnum(MeetingState.class), optional(buffer, PlayerGameViewCodec::uuid),
                list(buffer, PlayerGameViewCodec::uuid), buffer.readLong(), buffer.readLong());
    }

    /**
     * Viewer-specific voting state: whether it is this viewer's turn, and the ticks left as a
     * fixed long.
     */
    private static void vote(RegistryFriendlyByteBuf buffer, PrivateVoteView value) {
        buffer.writeBoolean(value.yourTurn());
        buffer.writeLong(value.ticksRemaining());
    }

    private static PrivateVoteView vote(RegistryFriendlyByteBuf buffer) {
        return new PrivateVoteView(buffer.readBoolean(), buffer.readLong());
    }

    /**
     * Written in the order id, name, starting role id, final role id, alive. The two role ids are
     * both strings, so their order matters.
     */
    private static void finalPlayer(RegistryFriendlyByteBuf buffer, FinalPlayerView value) {
        uuid(buffer, value.id());
        string(buffer, value.name());
        string(buffer, value.startingRoleId());
        string(buffer, value.finalRoleId());
        buffer.writeBoolean(value.alive());
    }

    private static FinalPlayerView finalPlayer(RegistryFriendlyByteBuf buffer) {
        return new FinalPlayerView(uuid(buffer), string(buffer), string(buffer), string(buffer), buffer.readBoolean());
    }

    /**
     * Sequence is a varlong and round a varint, followed by the title key, subtitle key and
     * argument strings.
     */
    private static void publicDeclaration(RegistryFriendlyByteBuf buffer, PublicDeclaration value) {
        buffer.writeVarLong(value.sequence());
        buffer.writeVarInt(value.round());
        string(buffer, value.titleTranslationKey());
        string(buffer, value.subtitleTranslationKey());
        string(buffer, value.argument());
    }

    private static PublicDeclaration publicDeclaration(RegistryFriendlyByteBuf buffer) {
        return new PublicDeclaration(buffer.readVarLong(), buffer.readVarInt(), string(buffer), string(buffer), string(buffer));
    }

    /**
     * Death announcements are written inline as title key and argument pairs inside a
     * count-prefixed list. Each of the three lists is capped at 4096 entries on read.
     */
    private static void result(RegistryFriendlyByteBuf buffer, GameResultView value) {
        string(buffer, value.winningTeam());
        string(buffer, value.ruleId());
        string(buffer, value.descriptionTranslationKey());
        list(buffer, value.players(), PlayerGameViewCodec::finalPlayer);
        list(buffer, value.publicDeathAnnouncements(), (out, announcement) -> {
            string(out, announcement.titleTranslationKey());
            string(out, announcement.argument());
        });
        list(buffer, value.publicDeclarations(), PlayerGameViewCodec::publicDeclaration);
    }

    /**
     * Decodes the three header strings before the three lists, in the same order as the writer.
     */
    private static GameResultView result(RegistryFriendlyByteBuf buffer) {
        return new GameResultView(string(buffer), string(buffer), string(buffer),
                list(buffer, PlayerGameViewCodec::finalPlayer),
                list(buffer, in -> new PublicDeathAnnouncement(string(in), string(in))),
                list(buffer, PlayerGameViewCodec::publicDeclaration));
    }

    /**
     * Two fixed-long durations, splash first and voting popup second.
     */
    private static void clientTiming(RegistryFriendlyByteBuf buffer, ClientTimingView value) {
        buffer.writeLong(value.eventSplashTicks());
        buffer.writeLong(value.votingPopupTicks());
    }

    private static ClientTimingView clientTiming(RegistryFriendlyByteBuf buffer) {
        return new ClientTimingView(buffer.readLong(), buffer.readLong());
    }

    /**
     * The full view interleaves viewer data and public data. Any field added, removed or moved
     * here must be changed at the same position in read, or every later field will be decoded from
     * the wrong bytes.
     */
    private static void write(RegistryFriendlyByteBuf buffer, PlayerGameView view) {
        uuid(buffer, view.matchId());
        uuid(buffer, view.selfId());
        buffer.writeEnum(view.phase());
        buffer.writeVarInt(view.round());
        buffer.writeLong(view.ticksRemaining());
        RolePublicViewCodec.write(buffer, view.ownRole());
        // The viewer's win conditions are sent as plain strings, using the generic list cap on
        // read.
        list(buffer, view.ownWinConditions(), PlayerGameViewCodec::string);
        buffer.writeBoolean(view.alive());
        buffer.writeBoolean(view.nightReady());
        buffer.writeVarInt(view.deadYesVotesRemaining());
        list(buffer, view.abilities(), PlayerGameViewCodec::ability);
        list(buffer, view.prompts(), PlayerGameViewCodec::prompt);
        list(buffer, view.knowledge(), PlayerGameViewCodec::knowledge);
        list(buffer, view.badTeamMembers(), PlayerGameViewCodec::badTeamMember);
        list(buffer, view.players(), PlayerGameViewCodec::player);
        list(buffer, view.publicActions(), PlayerGameViewCodec::publicAction);
        roster(buffer, view.publicRoster());
        publicParameters(buffer, view.publicParameters());
        // The required position carries a presence flag and may be null. nomination, earlyEndVote,
        // tableLayout, meeting, vote and clientTiming are written without one, so they must be
        // non-null.
        optional(buffer, view.requiredPosition(), PlayerGameViewCodec::position);
        nomination(buffer, view.nomination());
        earlyEndVote(buffer, view.earlyEndVote());
        tableLayout(buffer, view.tableLayout());
        meeting(buffer, view.meeting());
        vote(buffer, view.vote());
        clientTiming(buffer, view.clientTiming());
        // Only the result is optional among the later blocks. It is followed by the two hitman id
        // lists, which use the generic 4096 cap, not the 128 cap of the public parameter list.
        optional(buffer, view.result(), PlayerGameViewCodec::result);
        list(buffer, view.privateHitmanTargetRoleIds(), PlayerGameViewCodec::string);
        list(buffer, view.privateHitmanCompletedRoleIds(), PlayerGameViewCodec::string);
        buffer.writeVarInt(view.privateHunterTrophies());
        list(buffer, view.publicDeclarations(), PlayerGameViewCodec::publicDeclaration);
    }

    /**
     * The whole payload is decoded inside one constructor call. Left-to-right argument evaluation
     * makes each nested read consume the buffer in exactly the order write produced it.
     */
    private static PlayerGameView read(RegistryFriendlyByteBuf buffer) {
        return new PlayerGameView(uuid(buffer), uuid(buffer), buffer.readEnum(MatchPhase.class), buffer.readVarInt(),
                buffer.readLong(), RolePublicViewCodec.read(buffer), list(buffer, PlayerGameViewCodec::string),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(), list(buffer, PlayerGameViewCodec::ability),
                list(buffer, PlayerGameViewCodec::prompt), list(buffer, PlayerGameViewCodec::knowledge),
                list(buffer, PlayerGameViewCodec::badTeamMember), list(buffer, PlayerGameViewCodec::player),
                list(buffer, PlayerGameViewCodec::publicAction), roster(buffer), publicParameters(buffer),
                optional(buffer, PlayerGameViewCodec::position), nomination(buffer), earlyEndVote(buffer),
                tableLayout(buffer), meeting(buffer), vote(buffer), clientTiming(buffer),
                optional(buffer, PlayerGameViewCodec::result), list(buffer, PlayerGameViewCodec::string),
                list(buffer, PlayerGameViewCodec::string), buffer.readVarInt(), list(buffer, PlayerGameViewCodec::publicDeclaration));
    }

    /**
     * Writes only data shared by all participants, led by match id, revision and sampled tick, and
     * then reuses the same nested helpers as the full view for players, actions, roster,
     * parameters, layout, meeting, timing, result and declarations.
     */
    private static void writePublic(RegistryFriendlyByteBuf buffer, PublicMatchView view) {
        uuid(buffer, view.matchId());
        buffer.writeLong(view.revision());
        buffer.writeLong(view.sampledTick());
        buffer.writeEnum(view.phase());
        buffer.writeVarInt(view.round());
        buffer.writeLong(view.ticksRemaining());
        list(buffer, view.players(), PlayerGameViewCodec::player);
        list(buffer, view.publicActions(), PlayerGameViewCodec::publicAction);
        roster(buffer, view.publicRoster());
        publicParameters(buffer, view.publicParameters());
        tableLayout(buffer, view.tableLayout());
        meeting(buffer, view.meeting());
        clientTiming(buffer, view.clientTiming());
        optional(buffer, view.result(), PlayerGameViewCodec::result);
        list(buffer, view.publicDeclarations(), PlayerGameViewCodec::publicDeclaration);
    }

    /**
     * Reads the two fixed longs after the match id as revision then sampledTick, in the same order
     * as writePublic.
     */
    private static PublicMatchView readPublic(RegistryFriendlyByteBuf buffer) {
        return new PublicMatchView(uuid(buffer), buffer.readLong(), buffer.readLong(), buffer.readEnum(MatchPhase.class),
                buffer.readVarInt(), buffer.readLong(), list(buffer, PlayerGameViewCodec::player),
                list(buffer, PlayerGameViewCodec::publicAction), roster(buffer), publicParameters(buffer),
                tableLayout(buffer), meeting(buffer), clientTiming(buffer), optional(buffer, PlayerGameViewCodec::result),
                list(buffer, PlayerGameViewCodec::publicDeclaration));
    }

    /**
     * The three fixed longs after the match id are revision, publicRevision and sampledTick in
     * that order, followed by the viewer UUID and the viewer's role, abilities, prompts and other
     * private state.
     */
    private static void writePrivate(RegistryFriendlyByteBuf buffer, PrivatePlayerView view) {
        uuid(buffer, view.matchId());
        buffer.writeLong(view.revision());
        buffer.writeLong(view.publicRevision());
        buffer.writeLong(view.sampledTick());
        uuid(buffer, view.viewerId());
        RolePublicViewCodec.write(buffer, view.ownRole());
        list(buffer, view.ownWinConditions(), PlayerGameViewCodec::string);
        buffer.writeBoolean(view.alive());
        buffer.writeBoolean(view.nightReady());
        buffer.writeVarInt(view.deadYesVotesRemaining());
        list(buffer, view.abilities(), PlayerGameViewCodec::ability);
        list(buffer, view.prompts(), PlayerGameViewCodec::prompt);
        list(buffer, view.knowledge(), PlayerGameViewCodec::knowledge);
        list(buffer, view.badTeamMembers(), PlayerGameViewCodec::badTeamMember);
        optional(buffer, view.requiredPosition(), PlayerGameViewCodec::position);
        nomination(buffer, view.nomination());
        earlyEndVote(buffer, view.earlyEndVote());
        vote(buffer, view.vote());
        list(buffer, view.privateHitmanTargetRoleIds(), PlayerGameViewCodec::string);
        list(buffer, view.privateHitmanCompletedRoleIds(), PlayerGameViewCodec::string);
        buffer.writeVarInt(view.privateHunterTrophies());
    }

    /**
     * The three leading readLong calls map positionally to revision, publicRevision and
     * sampledTick. The trailing two string lists are hitman targets then completed ids, followed
     * by the trophy count.
     */
    private static PrivatePlayerView readPrivate(RegistryFriendlyByteBuf buffer) {
        return new PrivatePlayerView(uuid(buffer), buffer.readLong(), buffer.readLong(), buffer.readLong(),
                uuid(buffer), RolePublicViewCodec.read(buffer), list(buffer, PlayerGameViewCodec::string),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(), list(buffer, PlayerGameViewCodec::ability),
                list(buffer, PlayerGameViewCodec::prompt), list(buffer, PlayerGameViewCodec::knowledge),
                list(buffer, PlayerGameViewCodec::badTeamMember), optional(buffer, PlayerGameViewCodec::position),
                nomination(buffer), earlyEndVote(buffer), vote(buffer), list(buffer, PlayerGameViewCodec::string),
                list(buffer, PlayerGameViewCodec::string), buffer.readVarInt());
    }
}
