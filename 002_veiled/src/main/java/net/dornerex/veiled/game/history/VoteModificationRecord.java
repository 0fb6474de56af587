/*
 * Records one modifier turning a voter's effective vote state from input to output on a
 * nomination.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

import net.dornerex.veiled.game.meeting.EffectiveVoteState;

public record VoteModificationRecord(int round, long nominationId, UUID voter,String modifierId, EffectiveVoteState input, EffectiveVoteState output) { }
