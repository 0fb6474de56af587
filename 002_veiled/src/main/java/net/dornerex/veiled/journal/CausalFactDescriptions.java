/*
 * Turns history records of a causal game effect into one English journal sentence. Each sentence
 * is tagged with a story-thread kind and the glossary terms it touches. describe tests the value
 * against seven record types in order and builds the text through the caller's JournalFormatter
 * for player, role and team names and through EnglishCatalog for ability names. Any other value,
 * including null (instanceof is false for null), yields null, so callers must read null as "not a
 * causal fact".
 */
package net.dornerex.veiled.journal;

import java.util.Locale;
import java.util.Set;

import net.dornerex.veiled.game.history.AbilitySuppressionRecord;
import net.dornerex.veiled.game.history.LethalReplacementRecord;
import net.dornerex.veiled.game.history.RegistrationCheckRecord;
import net.dornerex.veiled.game.history.RevivalRecord;
import net.dornerex.veiled.game.history.RoleChangeCauseRecord;
import net.dornerex.veiled.game.history.VoteModificationRecord;
import net.dornerex.veiled.game.history.WinSuppressionRecord;
import net.dornerex.veiled.game.information.registration.RegistrationIdentity;
import net.dornerex.veiled.text.GameTerm;

/**
 * Static-only holder; the private constructor blocks instances.
 */
final class CausalFactDescriptions {
    private CausalFactDescriptions() {}

    /**
     * Pairs the finished sentence with the story thread it belongs to and the immutable set of
     * glossary terms the journal can link from it.
     */
    record Description(StoryThread.Kind kind, String text, Set<GameTerm> terms) {}

    /**
     * The instanceof checks are independent and each returns at once, so the first matching record
     * type decides the wording.
     */
    static Description describe(Object value, JournalFormatter format) {
        if (value instanceof RegistrationCheckRecord check) {
            // The role and team written out are the registered identity taken from the check's
            // resolution, not looked up from the subject's current role.
            RegistrationIdentity registered = check.resolution().registeredIdentity();
            String text = format.player(check.actor()) + " checked " + format.player(check.subject())
                    + " through " + EnglishCatalog.abilityName(check.abilityId()) + ". "
                    + format.player(check.subject()) + " registered as " + format.role(registered.roleId())
                    + ", " + format.team(registered.team()) + ", for that mechanical check. The actor did not receive this registration as knowledge.";
            return new Description(StoryThread.Kind.MECHANICAL_REGISTRATION, text,
                    Set.of(GameTerm.REGISTRATION, GameTerm.TRUE_IDENTITY));
        }
        if (value instanceof RevivalRecord revival) {
            return new Description(StoryThread.Kind.REVIVAL, format.player(revival.source())
                    + " returned " + format.player(revival.target()) + " to life through "
                    + EnglishCatalog.abilityName(revival.abilityId()) + ".",
                    Set.of(GameTerm.RETURN_TO_LIFE, GameTerm.ROLE_STATE));
        }
        if (value instanceof RoleChangeCauseRecord change) {
            return new Description(StoryThread.Kind.ROLE_CHANGE, format.player(change.source())
                    + " caused " + format.player(change.player()) + " to change from "
                    + format.role(change.previousRole()) + " to " + format.role(change.newRole())
                    + " through " + EnglishCatalog.abilityName(change.sourceAbilityId()) + ".",
                    Set.of(GameTerm.SUCCESSION));
        }
        if (value instanceof AbilitySuppressionRecord suppression) {
            return new Description(StoryThread.Kind.ABILITY_SUPPRESSION, format.player(suppression.source())
                    + " suppressed " + suppression.suppressedAbilityInstances().size()
                    + " recorded ability instances belonging to " + format.player(suppression.target())
                    + " until " + suppression.expiry().name().toLowerCase(Locale.ROOT).replace('_', ' ')
                    + " through " + EnglishCatalog.abilityName(suppression.sourceAbilityId()) + ".",
                    Set.of(GameTerm.ACTIVE_NIGHT_ABILITY));
        }
        if (value instanceof LethalReplacementRecord replacement) {
            return new Description(StoryThread.Kind.LETHAL_REPLACEMENT, format.player(replacement.source())
                    + "'s " + format.role(replacement.sourceRoleId()) + " attack on "
                    + format.player(replacement.originalVictim()) + " had its lethal contribution replaced by "
                    + replacement.replacementType().replace('_', ' ') + ".",
                    Set.of(GameTerm.LINEAGE, GameTerm.SUCCESSION));
        }
        if (value instanceof VoteModificationRecord vote) {
            return new Description(StoryThread.Kind.VOTE_QUALIFICATION, format.player(vote.voter())
                    + "'s " + vote.modifierId().replace('_', ' ') + " modifier changed the vote from "
                    + vote.input() + " to " + vote.output() + ".",
                    Set.of(GameTerm.BASE_VOTE, GameTerm.EFFECTIVE_VOTE));
        }
        if (value instanceof WinSuppressionRecord winSuppression) {
            return new Description(StoryThread.Kind.WIN_SUPPRESSION, format.player(winSuppression.source())
                    + " " + (winSuppression.state() == WinSuppressionRecord.State.ACTIVATED ? "activated" : "cleared")
                    + " the " + winSuppression.suppressionId().replace('_', ' ') + " victory suppression"
                    + (winSuppression.executionBatchId() == null ? "."
                    : " linked to execution death batch " + winSuppression.executionBatchId() + "."),
                    Set.of(GameTerm.EXECUTION));
        }
        // Unrecognised record types produce no description.
        return null;
    }
}
