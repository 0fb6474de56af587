/*
 * Turns one piece of information a player received into an English sentence for the journal. The
 * sentence is looked up in order: the ability-specific builders in JournalKnowledgePresentations
 * first, then fixed wording for a set of ability ids, then a generic rendering chosen by value
 * type, which hands the remaining types to JournalFormatter. Sentences are phrased as what players
 * "count as", matching how the readings are worded.
 */
package net.dornerex.veiled.journal;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.information.CandidateRoleValue;
import net.dornerex.veiled.game.information.InformationSubject;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.Observation;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.text.VeiledMarkup;

public final class JournalInformationRenderer {
    private final JournalFormatter format;
    /**
     * Built here from the same formatter, so presentations and fallbacks name players and roles
     * alike.
     */
    private final JournalKnowledgePresentations presentations;

    public JournalInformationRenderer(JournalFormatter format) {
        this.format = format;
        this.presentations = new JournalKnowledgePresentations(format);
    }

    public String render(Observation observation, InformationValue value) {
        String sentence = presentations.render(observation.sourceAbilityId(), observation.subject(), value);
        // A null sentence means no presentation exists for this ability, so control falls to the
        // id-only overload and its fixed and generic wording.
        return sentence == null ? render(observation.sourceAbilityId(), value) : sentence;
    }

    public String render(String sourceAbilityId, InformationValue value) {
        // With no ability id, only type-based wording applies.
        if (sourceAbilityId == null) return generic(value);
        // With no observation available, presentations get InformationSubject.none() as their
        // subject.
        String sentence = presentations.render(sourceAbilityId, InformationSubject.none(), value);
        if (sentence != null) return sentence;
        // Ability ids without a case here fall through to generic.
        return switch (sourceAbilityId) {
            case "oracle_info" -> evilCount(value, "dead player", "dead players");
            case "empath_info" -> evilCount(value, "living neighbor", "living neighbors");
            case "chef_info" -> chef(value);
            case "clockmaker_info" -> clockmaker(value);
            case "town_crier_info" -> bool(value,
                    "a player who counts as an Accomplice made a valid nomination today",
                    "no player who counts as an Accomplice made a valid nomination today");
            case "flowergirl_info" -> bool(value,
                    "a player who counts as an Instigator cast a YES vote today",
                    "no player who counts as an Instigator cast a YES vote today");
            case "coroner_info" -> bool(value,
                    "at least one player who died tonight was killed by a Good ability",
                    "no player who died tonight was killed by a Good ability");
            case "washerwoman_info", "librarian_info", "investigator_info" -> candidate(value);
            default -> generic(value);
        };
    }

    private static String evilCount(InformationValue value, String singular, String plural) {
        int count = value.integerValue();
        // For example, a count of 1 gives "1 dead player counts as Evil", while 0 or 3 take the
        // plural form "... dead players count as Evil".
        return count + " " + (count == 1 ? singular + " counts" : plural + " count") + " as Evil";
    }

    private static String chef(InformationValue value) {
        int count = value.integerValue();
        return count + " neighboring " + (count == 1 ? "pair" : "pairs")
                + " in which both players count as Evil";
    }

    private static String clockmaker(InformationValue value) {
        int distance = value.integerValue();
        // A distance of zero is read as "no such pair", not as two players in the same seat.
        if (distance == 0) {
            return "no pair of players counts as an Instigator and an Accomplice for this reading";
        }
        return "the nearest players who count as an Instigator and an Accomplice are "
                + distance + (distance == 1 ? " seat apart" : " seats apart");
    }

    private static String bool(InformationValue value, String yes, String no) {
        // A null boolean selects the "no" wording.
        return Boolean.TRUE.equals(value.booleanValue()) ? yes : no;
    }

    private String candidate(InformationValue value) {
        CandidateRoleValue candidate = value.candidateRole();
        if (candidate.noMatchingRegistration()) {
            return "no player counts as a matching role for this reading";
        }
        List<UUID> players = candidate.players();
        // Two candidates A and B give "either A or B counts as the X"; three give "one of A, B and
        // C counts as the X".
        String subjects = players.size() == 2
                ? "either " + format.player(players.get(0)) + " or " + format.player(players.get(1))
                : "one of " + format.players(players);
        return subjects + " counts as the " + format.role(candidate.roleId());
    }

    private String generic(InformationValue value) {
        return switch (value.type()) {
            case CANDIDATE_ROLE -> candidate(value);
            case PLAYER_ROLE_PAIRS -> JournalFormatter.join(value.playerRoles().stream()
                    .map(pair -> format.player(pair.player()) + " counts as the "
                            + format.role(pair.roleId())).toList());
            // The team is stored as its enum name in roleId; BAD is rendered as "Evil" here. Any
            // other string throws.
            case TEAM -> switch (value.roleId()) {
                case "GOOD" -> "Good";
                case "BAD" -> "Evil";
                case "NEUTRAL" -> "Neutral";
                default -> throw new IllegalArgumentException("Unknown information team");
            };
            // valueOf throws IllegalArgumentException for a name that is not a RoleArchetype
            // constant.
            case ARCHETYPE -> format.archetype(RoleArchetype.valueOf(value.roleId()));
            // Markup is stripped so only the plain text reaches the journal.
            case TEXT -> VeiledMarkup.parse(value.textValue()).plainText();
            default -> format.informationValue(value);
        };
    }
}
