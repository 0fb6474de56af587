/*
 * Holds the mutable state of one participant: life, connection, role, team override, abilities,
 * knowledge, voting, statuses and seat. Life changes bump a revision counter, and role changes can
 * take a new generation number. The list getters return the backing lists themselves, so callers
 * change them in place.
 */
package net.dornerex.veiled.game.participant.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.delivery.PlayerKnowledge;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.status.StatusInstance;

public final class GamePlayer {
	private final UUID id;
	private LifeState lifeState = LifeState.ALIVE;
	private boolean connected = true;
	private RoleInstance role;
	/** Effective-team override; null means consult the current role. */
	private Team teamOverride;
	private final List<AbilityInstance> abilities = new ArrayList<>();
	private final PlayerKnowledge knowledge = new PlayerKnowledge();
	private final VotingState votingState;
	private final List<StatusInstance> statuses = new ArrayList<>();
	/**
	 * Stays -1 until a seat is assigned.
	 */
	private int seatIndex = -1;
	/** Increases each time a new role generation is taken. */
	private int roleGeneration;
	/** Increases on every transition between alive and dead. */
	private long lifeRevision;

	public long lifeRevision() {
		return lifeRevision;
	}

	public GamePlayer(UUID id, int deadYesVoteLimit) {
		this.id = id;
		this.votingState = new VotingState(deadYesVoteLimit);
	}

	public UUID id() {
		return id;
	}

	public boolean alive() {
		return lifeState == LifeState.ALIVE;
	}

	public LifeState lifeState() {
		return lifeState;
	}

	/**
	 * Repeated calls change nothing, so the revision counts real transitions only.
	 */
	public void markDead() {
		if (lifeState == LifeState.DEAD) return;
		lifeState = LifeState.DEAD;
		lifeRevision++;
	}

	/**
	 * Reviving a living player leaves the revision unchanged.
	 */
	public void revive() {
		if (lifeState == LifeState.DEAD) lifeRevision++;
		lifeState = LifeState.ALIVE;
	}

	public RoleInstance role() {
		return role;
	}

	/** @return the team override if set, otherwise the current role's team. */
	public Team effectiveTeam() {
		// Requires a role whenever no override is set.
		return teamOverride == null ? role.definition().team() : teamOverride;
	}

	public void setTeamOverride(Team team) {
		this.teamOverride = team;
	}

	public Team teamOverride() {
		return teamOverride;
	}

	public void setRole(RoleInstance role) {
		this.role = role;
	}

	/**
	 * Returns the live list; additions and removals change this player's abilities directly.
	 */
	public List<AbilityInstance> abilities() {
		return abilities;
	}

	public PlayerKnowledge knowledge() {
		return knowledge;
	}

	public VotingState voting() {
		return votingState;
	}

	public List<StatusInstance> statuses() {
		return statuses;
	}

	public boolean connected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public int seatIndex() {
		return seatIndex;
	}

	public void setSeatIndex(int seatIndex) {
		this.seatIndex = seatIndex;
	}

	public int roleGeneration() {
		return roleGeneration;
	}

	/**
	 * Pre-increment: the generation starts at 0, so the first call returns 1.
	 */
	public int nextRoleGeneration() {
		return ++roleGeneration;
	}
}
