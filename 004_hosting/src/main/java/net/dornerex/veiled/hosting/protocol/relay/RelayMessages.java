/*
 * Numeric codes shared by relay frame kinds and control operations. Several operations have a
 * reply code one above, such as JOIN 5 and GRANTED 6, though LOCK maps to LOCKED 21 and RESERVE
 * shares CREATED; RelayControlProtocol.responseKind holds the exact pairing. The control codec
 * writes operation and kind as single bytes, so codes must stay within 0 to 255.
 */
package net.dornerex.veiled.hosting.protocol.relay;

public final class RelayMessages {
	public static final int CREATE = 1;
	public static final int CREATED = 2;
	public static final int LOOKUP = 3;
	public static final int FOUND = 4;
	public static final int JOIN = 5;
	public static final int GRANTED = 6;
	public static final int ATTACH = 7;
	public static final int OPEN_HOST = 8;
	public static final int STREAM_READY = 9;
	public static final int HEARTBEAT = 10;
	public static final int GUEST = 11;
	public static final int PEER_STATE = 12;
	public static final int REGENERATE = 13;
	public static final int CODE = 14;
	public static final int LOCK = 15;
	public static final int RESERVE = 16;
	public static final int HOST = 17;
	public static final int CONTROL_REQUEST = 18;
	public static final int CONTROL_RESPONSE = 19;
	public static final int REJECT = 20;
	public static final int LOCKED = 21;
	public static final int UPDATE_ROOM_MAP = 22;
	public static final int ROOM_MAP_UPDATED = 23;
	public static final int REFRESH_CONTROL = 24;
	public static final int CONTROL_REFRESHED = 25;

	private RelayMessages() {
	}
}
