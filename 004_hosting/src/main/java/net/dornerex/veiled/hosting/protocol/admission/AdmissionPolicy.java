package net.dornerex.veiled.hosting.protocol.admission;

/**
 * Who may enter a hosted room once the join code checks out. Declaration order is the order the
 * launch options cycle through.
 */
public enum AdmissionPolicy {
	/** Accounts the owner has not approved wait for the owner's decision. */
	HOST_APPROVAL,
	/** Only players on the approved list are admitted; everyone else is turned away. */
	APPROVED_PLAYERS,
	/** Every verified account that knows the code is admitted. */
	CODE_ONLY
}
