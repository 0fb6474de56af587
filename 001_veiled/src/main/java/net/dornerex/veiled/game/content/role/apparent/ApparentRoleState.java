/*
 * Holds one player's apparent-role facts in public mutable fields with no methods, so callers read
 * and write them directly. The final collections are never replaced, only changed in place, and
 * they keep insertion order when iterated.
 */
package net.dornerex.veiled.game.content.role.apparent;

import net.dornerex.veiled.game.content.core.roles.state.ScytheRoute;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;

/** Facts kept on a player's apparent role record. */
public final class ApparentRoleState {
    /** Round number, or -2 while unset. */
    public int poChargeRound = -2;
    public ScytheRoute route;
    public int hunterTrophies;
    public int plagueStartRound;
    public final java.util.Set<java.util.UUID> infected = new java.util.LinkedHashSet<>();
    public final java.util.Set<java.util.UUID> devoured = new java.util.LinkedHashSet<>();
    /**
     * Maps each poisoned player's UUID to an Integer; putting an existing UUID again overwrites
     * its value rather than adding an entry.
     */
    public final java.util.Map<java.util.UUID, Integer> poisoned = new java.util.LinkedHashMap<>();
    public final java.util.Set<String> completedContracts = new java.util.LinkedHashSet<>();
    public java.util.UUID harbingerTarget;
    /** Round number, or -2 while unset. */
    public int harbingerRound = -2;
    /**
     * Starts true, whereas the int fields without initializers start at 0 and the references at
     * null.
     */
    public boolean perceivedLeader = true;
    public java.util.UUID hostage;
    /** Round number, or -2 while unset. */
    public int hostageOrderRound = -2;

    public final java.util.Map<java.util.UUID, RoleArchetype> perceivedTeam = new java.util.LinkedHashMap<>();
    public java.util.UUID perceivedInstigator;
}
