/*
 * Models one observed match fact as a record holding its fact id, round and phase plus a Detail
 * payload. The sealed Detail interface admits only the five nested record kinds, so a switch over
 * Detail can cover every case.
 */
package net.dornerex.veiled.network.view.observer;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.ActionResolutionStatus;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.BaseVoteCause;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.EffectiveVoteState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.session.state.MatchPhase;

public record ObserverEvent(long factId,int round,MatchPhase phase,ObserverEvent.Detail detail){
public sealed interface Detail permits LockedVote,Checkpoint,Outcome,Interrupted,ActionResolution{}

public record LockedVote(long nominationId, UUID voter, VoteIntent shown, long sequence)
    implements Detail{}

public record Checkpoint(long nominationId, List<Row> rows) implements Detail{
  /**
   * Copies rows into an unmodifiable list, so later edits to the caller's list never reach the
   * event; a null list or null row throws NullPointerException.
   */
  public Checkpoint{
    rows=List.copyOf(rows);
  }
}

public record Row(
    UUID voter, VoteIntent shown, EffectiveVoteState counted,
    BaseVoteCause baseCause, List<String>changes){
  /**
   * Applies the same unmodifiable copy to each row's change strings.
   */
  public Row{
    changes=List.copyOf(changes);
  }
}

public enum BoardDisposition {ADDED,REPLACED,REJECTED}
public record Outcome(
    long nominationId, UUID nominee, int yesVotes, int requiredVotes,
    boolean qualified, int placementScore, BoardDisposition board)
    implements Detail{}

public record Interrupted(long nominationId) implements Detail{}
public record ActionResolution(UUID executionId,UUID actor,String abilityId,
    ActionResolutionStatus status)implements Detail{}
}
