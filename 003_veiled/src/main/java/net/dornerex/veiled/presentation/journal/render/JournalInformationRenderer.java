/*
 * Chooses the sentence a journal shows for one received piece of information. The ability-specific
 * table in JournalKnowledgePresentations is consulted first. If it has no entry for the source
 * ability, a switch here covers further known ability ids, and any other id falls to generic.
 * generic words some value types itself and defers the rest to JournalFormatter. A null source
 * ability id goes straight to generic.
 */
package net.dornerex.veiled.presentation.journal.render;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.presentation.text.VeiledMarkup;

/** Renders received information as journal prose. */
public final class JournalInformationRenderer {
    private final JournalFormatter format;
    private final JournalKnowledgePresentations presentations;

    public JournalInformationRenderer(JournalFormatter format) {
        this.format = format;
        // The presentation table is built from the same formatter, so player and role names read
        // the same on both paths.
        this.presentations = new JournalKnowledgePresentations(format);
    }

    public String render(Observation observation, InformationValue value) {
        // Passes the observation's subject, which entries such as seamstress and chambermaid read
        // their players from.
        String sentence = presentations.render(
                observation.sourceAbilityId(), observation.subject(), value);
        // The table lookup depends only on the source id, so null here means the source has no
        // table entry and the fallback path runs.
        return sentence == null ? render(observation.sourceAbilityId(), value) : sentence;
    }

    public String render(String sourceAbilityId, InformationValue value) {
        if (sourceAbilityId == null) {
            return generic(value);
        }
        // With no observation available here, table entries receive the empty subject from
        // InformationSubject.none().
        String sentence = presentations.render(sourceAbilityId, InformationSubject.none(), value);
        if (sentence != null) {
            return sentence;
        }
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
            case "bellkeeper_info" -> bool(value,
                    "at least one living neighbour was directly selected by a Bad player's active night ability",
                    "neither living neighbour was directly selected by a Bad player's active night ability");
            // These three abilities all report a candidate role and share the wording built by
            // candidate.
            case "washerwoman_info", "librarian_info", "investigator_info" -> candidate(value);
            default -> generic(value);
        };
    }

    private static String evilCount(InformationValue value, String singular, String plural) {
        int count = value.integerValue();
        // A singular noun takes "counts" and a plural "count": 1 with "dead player" gives "1 dead
        // player counts as Evil", and 0 gives "0 dead players count as Evil".
        return count + " " + (count == 1 ? singular + " counts" : plural + " count") + " as Evil";
    }

    private static String chef(InformationValue value) {
        int count = value.integerValue();
        return count + " neighboring " + (count == 1 ? "pair" : "pairs")
                + " in which both players count as Evil";
    }

    private static String clockmaker(InformationValue value) {
        int distance = value.integerValue();
        // A distance of zero means no qualifying pair; 1 gives "... are 1 seat apart" and 3 gives
        // "... are 3 seats apart".
        if (distance == 0) {
            return "no pair of players counts as an Instigator and an Accomplice for this reading";
        }
        return "the nearest players who count as an Instigator and an Accomplice are "
                + distance + (distance == 1 ? " seat apart" : " seats apart");
    }

    private static String bool(InformationValue value, String yes, String no) {
        return Boolean.TRUE.equals(value.booleanValue()) ? yes : no;
    }

    private String candidate(InformationValue value) {
        var candidate = value.candidateRole();
        if (candidate.noMatchingRegistration()) {
            return "no player counts as a matching role for this reading";
        }
        var players = candidate.players();
        // Exactly two candidates read "either A or B"; any other count goes through
        // format.players, for example "one of A, B and C".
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
            // Unlike JournalFormatter.team, the BAD team reads as Evil here; any other unknown
            // name throws.
            case TEAM -> switch (value.roleId()) {
                case "GOOD" -> "Good";
                case "BAD" -> "Evil";
                case "NEUTRAL" -> "Neutral";
                default -> throw new IllegalArgumentException("Unknown information team");
            };
            // valueOf throws IllegalArgumentException if the stored name is not a RoleArchetype
            // constant.
            case ARCHETYPE -> format.archetype(RoleArchetype.valueOf(value.roleId()));
            // Free text may carry markup, which is stripped to plain text for the journal.
            case TEXT -> VeiledMarkup.parse(value.textValue()).plainText();
            default -> format.informationValue(value);
        };
    }
}
