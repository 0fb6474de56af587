/*
 * Bulk role-pool actions, sent by ordinal in RolePoolOperationPayload.
 */
package net.dornerex.veiled.network.payload.setup.roster;

public enum RolePoolOperation {
	ENABLE_ALL, DISABLE_ALL
}
