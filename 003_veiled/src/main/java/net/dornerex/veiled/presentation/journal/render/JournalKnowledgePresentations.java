/*
 * Maps source ability ids to functions that turn an information subject and value into one
 * sentence of journal prose. The map is built once per formatter, so every function formats names
 * through that formatter. render returns null for an id with no entry, and
 * JournalInformationRenderer treats that null as the signal to use its own fallback wording. Some
 * entries read their players from the subject rather than the value, so they need the
 * observation's subject to be filled in.
 */
package net.dornerex.veiled.presentation.journal.render;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.dornerex.veiled.game.history.meeting.VoteAuditResult;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;

/** Ability-specific prose for information values, keyed by source ability id. */
final class JournalKnowledgePresentations {
    /**
     * Immutable after construction; Map.ofEntries rejects duplicate ids, so each ability id maps
     * to exactly one function.
     */
    private final Map<String, BiFunction<InformationSubject, InformationValue, String>> presentations;

    JournalKnowledgePresentations(JournalFormatter format) {
        // Shared by the instigator and snitch safe-claims entries. Roles X and Y give "the X and
        // the Y were not selected for this game"; a single role uses "was".
        BiFunction<InformationSubject, InformationValue, String> safeClaims = (subject, value) ->
                JournalFormatter.join(value.roleIds().stream().map(id -> "the " + format.role(id)).toList())
                        + (value.roleIds().size() == 1 ? " was" : " were") + " not selected for this game";
        // Knight and chambermaid name the first two listed players and need at least two.
        // Seamstress and chambermaid take their players from the subject, not the value. The
        // snitch entry prints an identity sentence for a PLAYER value and otherwise reuses
        // safeClaims.
        this.presentations = Map.ofEntries(
                Map.entry("auditor_info", (subject, value) -> switch (
                        VoteAuditResult.valueOf(value.textValue().toUpperCase(Locale.ROOT))) {
                    case NO_VOTES -> "No Votes";
                    case MATCHED -> "all Counted Votes matched Shown Votes";
                    case DIFFERED -> "at least one Counted Vote differed from its Shown Vote";
                }),
                Map.entry("apothecary_info", (subject, value) -> Boolean.TRUE.equals(value.booleanValue())
                        ? "the selected player was Poisoned or Devoured"
                        : "the selected player was neither Poisoned nor Devoured"),
                Map.entry("infiltrator_info", (subject, value) -> value.players().isEmpty()
                        ? "no player targets were selected with Active Night Abilities"
                        : "Active Night Abilities selected " + format.players(value.players())),
                Map.entry("instigator_safe_claims", safeClaims),
                Map.entry("snitch_safe_claims", (subject, value) -> value.type() == InformationValueType.PLAYER
                        ? "information identifying " + format.player(value.player()) + " as the Snitch"
                        : safeClaims.apply(subject, value)),
                Map.entry("steward_info", (subject, value) ->
                        format.player(value.player()) + " counts as Good"),
                Map.entry("knight_info", (subject, value) -> "neither "
                        + format.player(value.players().get(0)) + " nor "
                        + format.player(value.players().get(1)) + " counts as an Instigator"),
                Map.entry("noble_info", (subject, value) -> "exactly one of "
                        + format.players(value.players()) + " counts as Evil"),
                Map.entry("shugenja_info", (subject, value) -> "the nearest player who counts as Evil is "
                        + (value.booleanValue() ? "clockwise" : "counterclockwise") + " from the observer"),
                Map.entry("seamstress_info", (subject, value) -> format.players(subject.players())
                        + " count as " + (value.booleanValue() ? "the same team" : "different teams")),
                Map.entry("chambermaid_info", (subject, value) -> chambermaid(
                        format, subject.players(), value.integerValue())),
                Map.entry("nightwatchman_info", (subject, value) ->
                        "information identifying " + format.player(value.player()) + " as the Nightwatchman")
        );
    }

    String render(String source, InformationSubject subject, InformationValue value) {
        var presentation = presentations.get(source);
        // A null result means no ability-specific wording exists for this source.
        return presentation == null ? null : presentation.apply(subject, value);
    }

    private static String chambermaid(
            JournalFormatter format, List<UUID> players, int count) {
        // Only the first two subject players are named, so the list must hold at least two.
        String first = format.player(players.get(0));
        String second = format.player(players.get(1));
        return switch (count) {
            case 0 -> "neither " + first + " nor " + second + " selected an active night ability";
            case 1 -> "exactly one of " + first + " and " + second
                    + " selected an active night ability";
            case 2 -> "both " + first + " and " + second
                    + " selected an active night ability";
            // With only two players, a count outside 0 to 2 has no wording and throws.
            default -> throw new IllegalArgumentException("Invalid Chambermaid count");
        };
    }
}
