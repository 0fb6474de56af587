/*
 * Three choices for where a hosted session is offered: LAN only, internet only, or both.
 */
package net.dornerex.veiled.hosting.protocol.session;

public enum SharingMode {
	LAN_ONLY,
	INTERNET_ONLY,
	LAN_AND_INTERNET
}
