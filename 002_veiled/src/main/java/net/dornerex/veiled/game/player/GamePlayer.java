/*
 * Holds one player's per-game state: id, alive or dead, connection flag, role, ability and status
 * lists, knowledge, dead-yes voting budget, seat index and a role generation counter. The
 * accessors return the lists themselves, so callers change them in place.
 */
package net.dornerex.veiled.game.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.information.PlayerKnowledge;
import net.dornerex.veiled.game.role.RoleInstance;
import net.dornerex.veiled.game.status.StatusInstance;

public final class GamePlayer {
    private final UUID id;
    private LifeState lifeState = LifeState.ALIVE;
    private boolean connected = true;
    private RoleInstance role;
    private final List<AbilityInstance> abilities = new ArrayList<>();
    private final PlayerKnowledge knowledge = new PlayerKnowledge();
    private final VotingState votingState;
    private final List<StatusInstance> statuses = new ArrayList<>();
    /**
     * Stays -1 until setSeatIndex assigns a seat.
     */
    private int seatIndex = -1;
    private int roleGeneration;

    /**
     * deadYesVoteLimit becomes the VotingState maximum, which is how many yes votes this player
     * may spend while dead.
     */
    public GamePlayer(UUID id, int deadYesVoteLimit) {
        this.id = id;
        this.votingState = new VotingState(deadYesVoteLimit);
    }

    public UUID id() { return id; }
    public boolean alive() { return lifeState == LifeState.ALIVE; }

    public LifeState lifeState() {
        return lifeState;
    }

    public void markDead() {
        // A player who is already dead is left as is, so repeated calls have no further effect.
        if (lifeState == LifeState.DEAD) return;
        lifeState = LifeState.DEAD;
    }

    /**
     * Sets ALIVE unconditionally, from either state.
     */
    public void revive() {
        lifeState = LifeState.ALIVE;
    }

    public RoleInstance role() {
        return role;
    }

    public void setRole(RoleInstance role) {
        this.role = role;
    }

    /**
     * Returns the live list, not a copy, so additions made here change the player directly.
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
     * Pre-increment: the first call returns 1, and roleGeneration() reports the same value
     * afterwards.
     */
    public int nextRoleGeneration() {
        return ++roleGeneration;
    }
}
