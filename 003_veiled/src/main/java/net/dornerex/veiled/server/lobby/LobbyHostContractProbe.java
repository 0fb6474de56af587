/*
 * Single-method source of a fresh host contract on demand.
 */
package net.dornerex.veiled.server.lobby;

@FunctionalInterface interface LobbyHostContractProbe { PrimaryLobbyHostContract capture(); }
