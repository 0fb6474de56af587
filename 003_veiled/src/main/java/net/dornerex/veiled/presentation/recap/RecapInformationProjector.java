/*
 * Turns one piece of recorded role information into a recap message, choosing the translation key
 * and arguments by the information source id. A collector_copy/ prefix is stripped first, so
 * copied information renders like its source. A null or unknown source yields null, and so do the
 * round-based sources when round is negative. Arguments come from the subject players and the
 * value's payload.
 */
package net.dornerex.veiled.presentation.recap;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.game.history.meeting.VoteAuditResult;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;
import net.dornerex.veiled.presentation.text.InformationText;

final class RecapInformationProjector {

    /**
     * Returns null instead of throwing for any source it does not render, so callers must handle a
     * null message.
     */
    RecapMessage project(InformationValue value, String source,
                         InformationSubject subject, int round) {
        if (source == null) {
            return null;
        }
        // Copied information is shown like the original source.
        if (source.startsWith("collector_copy/")) {
            // For example collector_copy/knight_info becomes knight_info.
            source = source.substring("collector_copy/".length());
        }
        // Subjects are read by position: seamstress and chambermaid expect at least two players,
        // and the round-based and snitch claim sources use the first.
        List<UUID> subjects = subject.players();
        return switch (source) {
            case "shugenja_info" -> RecapMessage.of(
                    "knowledge.veiled.shugenja." + (value.booleanValue()
                            ? "clockwise" : "anticlockwise"));
            case "bellkeeper_info" -> RecapMessage.of(
                    "knowledge.veiled.bellkeeper." + (value.booleanValue() ? "yes" : "no"));
            case "seamstress_info" -> RecapMessage.of(
                    "knowledge.veiled.seamstress." + (value.booleanValue()
                            ? "same" : "different"), new RecapMessage.Player(subjects.get(0)),
                    new RecapMessage.Player(subjects.get(1)));
            // The count is turned into a key suffix by InformationText.chambermaidCount.
            case "chambermaid_info" -> RecapMessage.of(
                    "knowledge.veiled.chambermaid." + InformationText.chambermaidCount(value.integerValue()),
                    new RecapMessage.Player(subjects.get(0)), new RecapMessage.Player(subjects.get(1)));
            case "knight_info" -> RecapMessage.of("knowledge.veiled.knight",
                    new RecapMessage.Player(value.players().get(0)),
                    new RecapMessage.Player(value.players().get(1)));
            case "noble_info" -> RecapMessage.of("knowledge.veiled.noble",
                    new RecapMessage.Player(value.players().get(0)),
                    new RecapMessage.Player(value.players().get(1)),
                    new RecapMessage.Player(value.players().get(2)));
            // The inner switch maps the source to a key suffix; its default can only be
            // snitch_identity, because the outer case admits just these three sources.
            case "steward_info", "nightwatchman_info", "snitch_identity" ->
                    RecapMessage.of("knowledge.veiled." + switch (source) {
                        case "steward_info" -> "steward";
                        case "nightwatchman_info" -> "nightwatchman";
                        default -> "snitch_identity";
                    }, new RecapMessage.Player(value.player()));
            // Rounds are shown 1-based, so round 0 appears as 1.
            case "apothecary_info" -> round < 0 ? null : RecapMessage.of(
                    "knowledge.veiled.apothecary."
                            + (value.booleanValue() ? "yes" : "no"),
                    new RecapMessage.Number(round + 1L), new RecapMessage.Player(subjects.getFirst()));
            // The text is uppercased and parsed as a VoteAuditResult, then lowercased back, so the
            // key suffix is always a valid constant name; text that matches no constant makes
            // valueOf throw IllegalArgumentException.
            case "auditor_info" -> round < 0 ? null : RecapMessage.of(
                    "knowledge.veiled.auditor." + VoteAuditResult.valueOf(value.textValue()
                                    .toUpperCase(Locale.ROOT))
                            .name().toLowerCase(Locale.ROOT),
                    new RecapMessage.Number(round + 1L),
                    new RecapMessage.Player(subjects.getFirst()));
            // An empty player list selects the none variant, which has no list argument.
            case "infiltrator_info" -> round < 0 ? null : value.players().isEmpty()
                    ? RecapMessage.of("knowledge.veiled.infiltrator.none",
                    new RecapMessage.Number(round + 1L), new RecapMessage.Player(subjects.getFirst()))
                    : RecapMessage.of("knowledge.veiled.infiltrator",
                    new RecapMessage.Number(round + 1L), new RecapMessage.Player(subjects.getFirst()),
                    new RecapMessage.Sequence(value.players().stream()
                            .map(id -> RecapMessage.of("result.veiled.value.player",
                                    new RecapMessage.Player(id))).toList()));
            // The key suffix is one for a single role and many otherwise; each role is wrapped in
            // an article message.
            case "instigator_safe_claims" -> RecapMessage.of(
                    "knowledge.veiled.safe_claim." + (value.roleIds().size() == 1 ? "one" : "many"),
                    new RecapMessage.Sequence(value.roleIds().stream()
                            .map(id -> RecapMessage.of("knowledge.veiled.role_article",
                                    new RecapMessage.Role(id))).toList()));
            case "snitch_safe_claims" -> RecapMessage.of(
                    "knowledge.veiled.snitch_safe_claim", new RecapMessage.Player(subjects.getFirst()),
                    new RecapMessage.Sequence(value.roleIds().stream()
                            .map(id -> RecapMessage.of("result.veiled.value.role",
                                    new RecapMessage.Role(id))).toList()));
            default -> null;
        };
    }
}
