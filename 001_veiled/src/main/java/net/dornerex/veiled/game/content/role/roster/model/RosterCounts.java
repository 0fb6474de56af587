/*
 * Counts roles per archetype, and the four-argument form sets neutrals to 0. get maps an archetype
 * to its field and total sums all five. Nothing here rejects negative values.
 */
package net.dornerex.veiled.game.content.role.roster.model;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;

public record RosterCounts(int villagers, int burdeners, int accomplices, int instigators, int neutrals) {
    public RosterCounts(int villagers, int burdeners, int accomplices, int instigators) {
        this(villagers, burdeners, accomplices, instigators, 0);
    }

    public int get(RoleArchetype archetype) {
        return switch (archetype) {
            case VILLAGER -> villagers;
            case BURDENER -> burdeners;
            case ACCOMPLICE -> accomplices;
            case INSTIGATOR -> instigators;
            case NEUTRAL -> neutrals;
        };
    }

    public int total() {
        return villagers + burdeners + accomplices + instigators + neutrals;
    }
}
