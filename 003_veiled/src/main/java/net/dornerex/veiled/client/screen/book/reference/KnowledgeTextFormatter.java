/*
 * Supplies the generic text for knowledge entries and their timing labels, plus the name lookups
 * used by the source-specific layouts. format hands an entry to KnowledgePresentations.render,
 * which calls back into formatValue when no layout exists for the entry's source. Overloads taking
 * a PlayerGameView build a fresh live KnowledgeTextContext on every call and delegate to the
 * context versions.
 */
package net.dornerex.veiled.client.screen.book.reference;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.game.history.query.HistoryTiming;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Builds personal knowledge text naming current players and roles. */
public final class KnowledgeTextFormatter {
    private KnowledgeTextFormatter() {}

    public static Component format(PlayerGameView view, KnowledgeView entry) {
        return format(KnowledgeTextContext.live(view), entry);
    }

    /**
     * Goes through the source layout table, unlike formatValue, which looks only at the value's
     * type.
     */
    public static Component format(KnowledgeTextContext context, KnowledgeView entry) {
        return KnowledgePresentations.render(context, entry);
    }

    public static Component formatValue(PlayerGameView view, KnowledgeView entry) {
        return formatValue(KnowledgeTextContext.live(view), entry);
    }

    /**
     * Chooses text from the value's declared type alone, ignoring the source; list types are
     * joined with a literal comma and space.
     */
    public static Component formatValue(KnowledgeTextContext view, KnowledgeView entry) {
        var value = entry.value();
        return switch (value.type()) {
            case BOOLEAN -> Component.translatable(value.booleanValue() ? "knowledge.veiled.yes" : "knowledge.veiled.no");
            case INTEGER -> Component.literal(Integer.toString(value.integerValue()));
            case ROLE -> role(view, value.roleId());
            case PLAYER -> player(view, value.player());
            case PLAYERS -> join(value.players().stream().map(id -> player(view, id)).toList());
            case ROLES -> join(value.roleIds().stream().map(id -> role(view, id)).toList());
            case PLAYER_ROLE_PAIRS -> join(value.playerRoles().stream()
                    .map(pair -> Component.translatable("knowledge.veiled.player_role", player(view, pair.player()), role(view, pair.roleId()))).toList());
            // When a registration matched, the candidate must carry at least two players; the
            // first two are named together with the role.
            case CANDIDATE_ROLE -> value.candidateRole().noMatchingRegistration()
                    ? Component.translatable("knowledge.veiled.candidate.none")
                    : Component.translatable("knowledge.veiled.candidate.role", player(view, value.candidateRole().players().get(0)),
                    player(view, value.candidateRole().players().get(1)), role(view, value.candidateRole().roleId()));
            // Team and archetype values reuse the role id field, lowercased into the key: a value
            // ABC gives team.veiled.abc.
            case TEAM -> Component.translatable("team.veiled." + value.roleId().toLowerCase(Locale.ROOT));
            case ARCHETYPE -> Component.translatable("archetype.veiled." + value.roleId().toLowerCase(Locale.ROOT));
            case TEXT -> Component.literal(value.textValue());
            case GRIMOIRE -> Component.translatable("ui.veiled.grimoire");
            case RECEIVED_INFORMATION -> Component.translatable("knowledge.veiled.received_information");
        };
    }

    /** Formats the entry's round and phase as a display label. */
    public static Component timing(KnowledgeView entry) {
        // Starting and game-end labels ignore this round; the day label uses its own time.veiled
        // key rather than a knowledge timing key.
        int round = HistoryTiming.displayRound(entry.round(), entry.phase());
        return switch (timingKind(entry.phase())) {
            case STARTING -> Component.translatable("timing.veiled.start");
            case MORNING -> Component.translatable("knowledge.veiled.timing.morning", round);
            case DAY -> Component.translatable("time.veiled.day", round);
            case MEETING -> Component.translatable("knowledge.veiled.timing.meeting", round);
            case RETURN_HOME -> Component.translatable("knowledge.veiled.timing.return_home", round);
            case NIGHT -> Component.translatable("knowledge.veiled.timing.night", round);
            case GAME_END -> Component.translatable("knowledge.veiled.timing.game_end");
        };
    }

    /** Timing labels; both night phases share {@code NIGHT}. */
    enum TimingKind { STARTING, MORNING, DAY, MEETING, RETURN_HOME, NIGHT, GAME_END }

    /**
     * Exhaustive over MatchPhase with no default, so adding a phase needs a case here and a
     * TimingKind for it.
     */
    static TimingKind timingKind(MatchPhase phase) {
        return switch (phase) {
            case STARTING -> TimingKind.STARTING;
            case MORNING -> TimingKind.MORNING;
            case FREE_DAY -> TimingKind.DAY;
            case MEETING -> TimingKind.MEETING;
            case RETURN_HOME -> TimingKind.RETURN_HOME;
            case NIGHT_SELECTION, NIGHT_RESOLUTION -> TimingKind.NIGHT;
            case GAME_END -> TimingKind.GAME_END;
        };
    }

    /**
     * Public entry for naming one player from a live view; each call re-creates the context.
     */
    public static Component player(PlayerGameView view, UUID id) {
        return player(KnowledgeTextContext.live(view), id);
    }

    /**
     * Package-private, like the context overloads below that the layouts in this package use.
     */
    static Component role(PlayerGameView view, String id) {
        return role(KnowledgeTextContext.live(view), id);
    }

    static Component player(KnowledgeTextContext context, UUID id) { return context.player(id); }

    static Component role(KnowledgeTextContext context, String id) { return context.role(id); }

    /**
     * Separates items with an untranslated comma and space; an empty list yields an empty
     * component.
     */
    private static Component join(List<? extends Component> components) {
        MutableComponent result = Component.empty();
        for (int index = 0; index < components.size(); index++) {
            if (index > 0) result.append(Component.literal(", "));
            result.append(components.get(index));
        }
        return result;
    }
}
