/*
 * Three ways a lobby failure is handled: retry, recovery required, cancelled.
 */
package net.dornerex.veiled.server.lobby;

public enum LobbyFailureDisposition { RETRY, RECOVERY_REQUIRED, CANCELLED }
