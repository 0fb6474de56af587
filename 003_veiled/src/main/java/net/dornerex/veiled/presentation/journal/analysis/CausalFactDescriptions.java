/*
 * Turns one recorded ledger fact into a one-sentence explanation of its direct cause, tagged with
 * a story-thread kind and the glossary terms the sentence relies on. The single static method
 * tests the fact against seven record types in a fixed order and builds the text from the matched
 * record's fields. It uses the supplied formatter for player, role and team names, and
 * EnglishCatalog for ability names. Any other fact type yields null, so a caller must check for
 * null before using the result.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.Locale;
import java.util.Set;

import net.dornerex.veiled.game.history.action.AbilitySuppressionRecord;
import net.dornerex.veiled.game.history.information.RegistrationCheckRecord;
import net.dornerex.veiled.game.history.life.LethalReplacementRecord;
import net.dornerex.veiled.game.history.life.RevivalRecord;
import net.dornerex.veiled.game.history.meeting.VoteModificationRecord;
import net.dornerex.veiled.game.history.outcome.WinSuppressionRecord;
import net.dornerex.veiled.game.history.role.RoleChangeCauseRecord;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;
import net.dornerex.veiled.presentation.journal.model.StoryThread;
import net.dornerex.veiled.presentation.journal.render.EnglishCatalog;
import net.dornerex.veiled.presentation.journal.render.JournalFormatter;
import net.dornerex.veiled.presentation.text.GameTerm;

/**
 * Source-fact wording for immediate causation embedded in the recorded ledger.
 */
final class CausalFactDescriptions {
    /**
     * Only the static describe method is used, so the private constructor keeps the class from
     * being instantiated.
     */
    private CausalFactDescriptions() {
    }

    /**
     * Bundles the thread classification, the finished English sentence and the game terms the
     * sentence mentions, so a caller can attach glossary links without reparsing the text.
     */
    record Description(StoryThread.Kind kind, String text, Set<GameTerm> terms) {
    }

    /**
     * Takes the first matching instanceof branch, so each fact gets exactly one wording. It
     * returns null rather than throwing for unrecognised facts, which lets a caller pass any
     * ledger entry and skip the ones that have no causal wording.
     */
    static Description describe(Object fact, JournalFormatter format) {
        // The text uses the registered identity from the check's resolution, not the subject's
        // true role. It states explicitly that the actor did not learn it, so readers do not
        // mistake a mechanical registration for information the actor received.
        if (fact instanceof RegistrationCheckRecord check) {
            RegistrationIdentity identity = check.resolution().registeredIdentity();
            String text = format.player(check.actor())
                    + " checked " + format.player(check.subject())
                    + " through " + EnglishCatalog.abilityName(check.abilityId()) + ". "
                    + format.player(check.subject()) + " registered as "
                    + format.role(identity.roleId()) + ", "
                    + format.team(identity.team())
                    + ", for that mechanical check. The actor did not receive this registration as knowledge.";
            return new Description(StoryThread.Kind.MECHANICAL_REGISTRATION, text,
                    Set.of(GameTerm.REGISTRATION, GameTerm.TRUE_IDENTITY));
        }
        if (fact instanceof RevivalRecord revival) {
            return new Description(StoryThread.Kind.REVIVAL,
                    format.player(revival.source()) + " returned "
                    + format.player(revival.target()) + " to life through "
                    + EnglishCatalog.abilityName(revival.abilityId()) + ".",
                    Set.of(GameTerm.RETURN_TO_LIFE, GameTerm.ROLE_STATE));
        }
        if (fact instanceof RoleChangeCauseRecord change) {
            return new Description(StoryThread.Kind.ROLE_CHANGE,
                    format.player(change.source()) + " caused "
                    + format.player(change.player()) + " to change from "
                    + format.role(change.previousRole()) + " to "
                    + format.role(change.newRole())
                    + " through " + EnglishCatalog.abilityName(change.sourceAbilityId()) + ".",
                    Set.of(GameTerm.SUCCESSION));
        }
        // The expiry enum name is lowercased with Locale.ROOT, so the output does not change with
        // the machine's default locale. Underscores become spaces, so a constant A_B renders as "a
        // b". Only the count of suppressed instances is shown, not the instances themselves.
        if (fact instanceof AbilitySuppressionRecord suppression) {
            return new Description(StoryThread.Kind.ABILITY_SUPPRESSION,
                    format.player(suppression.source()) + " suppressed "
                    + suppression.suppressedAbilityInstances().size()
                    + " recorded ability instances belonging to "
                    + format.player(suppression.target()) + " until "
                    + suppression.expiry().name().toLowerCase(Locale.ROOT).replace('_', ' ')
                    + " through " + EnglishCatalog.abilityName(suppression.sourceAbilityId()) + ".",
                    Set.of(GameTerm.ACTIVE_NIGHT_ABILITY));
        }
        // The replacement type is already a string, so underscores are only swapped for spaces and
        // the case is kept as recorded.
        if (fact instanceof LethalReplacementRecord replacement) {
            return new Description(StoryThread.Kind.LETHAL_REPLACEMENT,
                    format.player(replacement.source()) + "'s "
                    + format.role(replacement.sourceRoleId())
                    + " attack on " + format.player(replacement.originalVictim())
                    + " had its lethal contribution replaced by "
                    + replacement.replacementType().replace('_', ' ') + ".",
                    Set.of(GameTerm.LINEAGE, GameTerm.SUCCESSION));
        }
        // The input and output vote values are concatenated through their string form, so the
        // sentence shows whatever representation those types produce.
        if (fact instanceof VoteModificationRecord vote) {
            return new Description(StoryThread.Kind.VOTE_QUALIFICATION,
                    format.player(vote.voter()) + "'s "
                    + vote.modifierId().replace('_', ' ')
                    + " modifier changed the vote from " + vote.input()
                    + " to " + vote.output() + ".",
                    Set.of(GameTerm.BASE_VOTE, GameTerm.EFFECTIVE_VOTE));
        }
        // Any state other than ACTIVATED is worded as "cleared". The execution-batch clause
        // appears only when a batch id is recorded; a null id ends the sentence with a plain
        // period.
        if (fact instanceof WinSuppressionRecord winSuppression) {
            return new Description(StoryThread.Kind.WIN_SUPPRESSION,
                    format.player(winSuppression.source()) + " "
                    + (winSuppression.state() == WinSuppressionRecord.State.ACTIVATED
                    ? "activated" : "cleared") + " the "
                    + winSuppression.suppressionId().replace('_', ' ')
                    + " victory suppression"
                    + (winSuppression.executionBatchId() == null ? "."
                    : " linked to execution death batch " + winSuppression.executionBatchId() + "."),
                    Set.of(GameTerm.EXECUTION));
        }
        // Reached for every fact type not matched above.
        return null;
    }
}
