/*
 * Admin actions a LobbyAdminView may offer; LobbyStatusView ties each to lifecycle or finalization
 * state.
 */
package net.dornerex.veiled.network.view.setup.room;

public enum LobbyAdminAction{RETRY_PREPARATION,RECONCILE_FINALIZATION,RECHECK_PREPARATION}
