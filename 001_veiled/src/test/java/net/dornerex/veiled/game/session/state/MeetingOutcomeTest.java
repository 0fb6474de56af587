/*
 * Runs seven-player matches seeded 42 with player 0 pinned to a role. Each holds one meeting that
 * nominates player 0 and checks the execution and the win that follows, plus the yes-vote
 * threshold.
 */
package net.dornerex.veiled.game.session.state;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.meeting.VoteThresholds;
import org.junit.jupiter.api.Test;

/** Vote, execution and win evaluation, driven through a meeting as the match runs it. */
class MeetingOutcomeTest {
    private static final UUID FIRST = new UUID(0, 0);

    @Test
    void votedOutInstigatorIsExecutedAndGoodWins() {
        GameSession session = Matches.started(7, 42, "imp");
        assertTrue(session.winConditions().evaluate().isEmpty());
        // Four hands out of seven living players meet the four yes votes needed (7 / 2 = 3.5,
        // rounded up to 4), so player 0 is executed.
        Matches.meeting(session, FIRST, 1, 2, 3, 4);
        assertFalse(session.player(FIRST).alive());
        assertEquals(MatchPhase.GAME_END, session.phase());
        assertEquals(Team.GOOD, session.outcome().winningTeam());
        assertEquals("standard_good_no_instigator", session.outcome().ruleId());
    }

    @Test
    void nomineeNeedsHalfOfTheLivingRoundedUp() {
        assertEquals(3, VoteThresholds.requiredYes(5));
        assertEquals(2, VoteThresholds.requiredYes(4));
        GameSession session = Matches.started(7, 42, "imp");
        // Three hands fall one short of the four needed for seven players, so player 0 survives
        // and the meeting ends without an outcome.
        Matches.meeting(session, FIRST, 1, 2, 3);
        assertTrue(session.player(FIRST).alive());
        assertNull(session.outcome());
        assertNotEquals(MatchPhase.MEETING, session.phase());
    }

    @Test
    void executedSaintGivesBadTheWin() {
        // The vote is the same as in the first test, but executing a saint gives the win to BAD.
        GameSession session = Matches.started(7, 42, "saint");
        Matches.meeting(session, FIRST, 1, 2, 3, 4);
        assertFalse(session.player(FIRST).alive());
        assertEquals(Team.BAD, session.outcome().winningTeam());
        assertEquals("saint_executed", session.outcome().ruleId());
    }
}
