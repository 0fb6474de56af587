/*
 * Readiness value, with UNAVAILABLE kept separate from NOT_READY.
 */
package net.dornerex.veiled.network.view.setup.room;

public enum ReadyState{UNAVAILABLE,NOT_READY,READY}
