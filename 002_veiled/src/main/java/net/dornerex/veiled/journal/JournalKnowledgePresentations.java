/*
 * Holds sentence builders keyed by source ability id. Each builder reads the information value
 * and, for some abilities, the observation subject. The map is built once per formatter, and
 * render returns null for ids without a builder, which lets JournalInformationRenderer fall back
 * to its own wording.
 */
package net.dornerex.veiled.journal;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.dornerex.veiled.game.information.InformationSubject;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.InformationValueType;

final class JournalKnowledgePresentations {
    /**
     * Map.ofEntries makes the map immutable and throws at construction if a key appears twice.
     */
    private final Map<String, BiFunction<InformationSubject, InformationValue, String>> presentations;

    JournalKnowledgePresentations(JournalFormatter format) {
        // Shared by two entries. For example, one role X gives "the X was not selected for this
        // game", and roles X and Y give "the X and the Y were not selected for this game".
        BiFunction<InformationSubject, InformationValue, String> safeClaims =
                (subject, value) -> JournalFormatter.join(value.roleIds().stream()
                        .map(id -> "the " + format.role(id)).toList())
                        + (value.roleIds().size() == 1 ? " was" : " were") + " not selected for this game";

        presentations = Map.ofEntries(
                Map.entry("instigator_safe_claims", safeClaims),
                Map.entry("snitch_safe_claims", (subject, value) -> value.type() == InformationValueType.PLAYER
                        ? "information identifying " + format.player(value.player()) + " as the Snitch"
                        : safeClaims.apply(subject, value)),
                Map.entry("steward_info", (subject, value) ->
                        format.player(value.player()) + " counts as Good"),
                Map.entry("knight_info", (subject, value) ->
                        "neither " + format.player(value.players().get(0)) + " nor "
                                + format.player(value.players().get(1)) + " counts as an Instigator"),
                Map.entry("noble_info", (subject, value) ->
                        "exactly one of " + format.players(value.players()) + " counts as Evil"),
                Map.entry("shugenja_info", (subject, value) ->
                        "the nearest player who counts as Evil is "
                                + (value.booleanValue() ? "clockwise" : "counterclockwise") + " from the observer"),
                Map.entry("seamstress_info", (subject, value) -> format.players(subject.players()) + " count as "
                        + (value.booleanValue() ? "the same team" : "different teams")),
                Map.entry("chambermaid_info", (subject, value) ->
                        chambermaid(format, subject.players(), value.integerValue())),
                Map.entry("nightwatchman_info", (subject, value) ->
                        "information identifying " + format.player(value.player()) + " as the Nightwatchman"));
    }

    String render(String source, InformationSubject subject, InformationValue value) {
        BiFunction<InformationSubject, InformationValue, String> presentation = presentations.get(source);
        return presentation == null ? null : presentation.apply(subject, value);
    }

    private static String chambermaid(JournalFormatter format, List<UUID> players, int count) {
        String first = format.player(players.get(0));
        String second = format.player(players.get(1));
        // For example, a count of 1 for A and B gives "exactly one of A and B selected an active
        // night ability". Only 0 to 2 are accepted, and the first two players must exist.
        return switch (count) {
            case 0 -> "neither " + first + " nor " + second + " selected an active night ability";
            case 1 -> "exactly one of " + first + " and " + second + " selected an active night ability";
            case 2 -> "both " + first + " and " + second + " selected an active night ability";
            default -> throw new IllegalArgumentException("Invalid Chambermaid count");
        };
    }
}
