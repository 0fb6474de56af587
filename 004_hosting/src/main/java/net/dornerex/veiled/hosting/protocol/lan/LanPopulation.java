package net.dornerex.veiled.hosting.protocol.lan;

/**
 * Connected players, total capacity and the slots still free for players from outside.
 */
public record LanPopulation(int connected, int capacity, int freeExternal) {
	public LanPopulation {
		if (connected < 0 || capacity < 0 || freeExternal < 0) throw new IllegalArgumentException("Invalid LAN population");
	}
}
