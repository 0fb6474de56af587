/*
 * Four archetype counts, read one archetype at a time through the switch or summed by total.
 */
package net.dornerex.veiled.game.role;

public record RosterCounts(
		int villagers,
		int burdeners,
		int accomplices,
		int instigators
) {
	public int get(RoleArchetype archetype) {
		return switch (archetype) {
			case VILLAGER -> villagers;
			case BURDENER -> burdeners;
			case ACCOMPLICE -> accomplices;
			case INSTIGATOR -> instigators;
		};
	}
	
	/**
	 * For example, (5, 2, 1, 1) gives 9.
	 */
	public int total() {
		return villagers + burdeners + accomplices + instigators;
	}
}
