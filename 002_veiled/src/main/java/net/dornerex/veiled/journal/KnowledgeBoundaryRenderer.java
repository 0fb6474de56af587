/*
 * Produces a fixed sentence stating how much the recipient of an information value learned, chosen
 * by the value's type. Types without their own case get a generic "only the displayed result"
 * line. Candidate-role values alone look at their content, and an absence result gets a narrower
 * sentence.
 */
package net.dornerex.veiled.journal;

import net.dornerex.veiled.game.information.InformationValue;

public final class KnowledgeBoundaryRenderer {
    public String describe(InformationValue value) {
        return switch (value.type()) {
            case ROLES -> "The recipient learned the role names only; no player identities were revealed.";
            // An absence result reveals no candidates, so only the absence itself is described.
            case CANDIDATE_ROLE -> value.candidateRole().noMatchingRegistration()
                    ? "The recipient learned only the reported absence result."
                    : "The recipient learned the candidate set and role, but not which candidate matched or the candidate's actual role.";
            case PLAYER_ROLE_PAIRS -> "The recipient learned the listed player-to-role pairings.";
            case PLAYER -> "The recipient learned the identified player.";
            case PLAYERS -> "The recipient learned the listed players.";
            case ROLE -> "The recipient learned the role name only.";
            case GRIMOIRE -> "The recipient received the recorded Grimoire information.";
            default -> "The recipient learned only the displayed result.";
        };
    }
}
