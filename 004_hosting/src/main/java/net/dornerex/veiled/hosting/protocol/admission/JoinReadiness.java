package net.dornerex.veiled.hosting.protocol.admission;

/**
 * Which parts of a hosted destination are up. A direct LAN join needs the first five; a relayed
 * join also needs both relay links.
 */
public record JoinReadiness(
		boolean serverPublished,
		boolean admissionsReady,
		boolean contentReady,
		boolean mapCommitted,
		boolean voiceReady,
		boolean relayControlReady,
		boolean relayDataReady
) {
	public boolean readyFor(JoinRoute route) {
		boolean local = serverPublished && admissionsReady && contentReady && mapCommitted && voiceReady;
		return switch (route) {
			case DIRECT_LAN -> local;
			case RELAY -> local && relayControlReady && relayDataReady;
		};
	}
}
