/*
 * Produces a fixed sentence stating how much a single information receipt disclosed, chosen by the
 * value's type. Candidate-role values are the one case that also inspects the value, telling an
 * absence report apart from a candidate set.
 */
package net.dornerex.veiled.presentation.journal.render;

import net.dornerex.veiled.game.knowledge.information.value.InformationValue;

/** Explains what an individual information receipt did and did not reveal. */
public final class KnowledgeBoundaryRenderer {
    public String describe(InformationValue value) {
        return switch (value.type()) {
            case ROLES -> "The recipient learned the role names only; no player identities were revealed.";
            case CANDIDATE_ROLE -> value.candidateRole().noMatchingRegistration()
                    ? "The recipient learned only the reported absence result."
                    : "The recipient learned the candidate set and role, but not which candidate matched or the candidate's actual role.";
            case PLAYER_ROLE_PAIRS -> "The recipient learned the listed player-to-role pairings.";
            case PLAYER -> "The recipient learned the identified player.";
            case PLAYERS -> "The recipient learned the listed players.";
            case ROLE -> "The recipient learned the role name only.";
            case GRIMOIRE -> "The recipient received the recorded Grimoire information.";
            // Every other type, such as BOOLEAN, INTEGER or TEAM, gets this generic wording.
            default -> "The recipient learned only the displayed result.";
        };
    }
}
