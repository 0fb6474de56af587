package net.dornerex.veiled.hosting.lan;

import java.nio.charset.StandardCharsets;

/**
 * The plain Minecraft LAN announcement, "[MOTD]text[/MOTD][AD]port[/AD]", so the game's own
 * multiplayer screen lists the destination.
 */
public final class VanillaLanAnnouncementCodec {
	/** What is announced; it names the listing when the message of the day is empty. */
	public enum Kind {
		MANAGED_ROOM,
		DEDICATED_SERVER
	}

	private VanillaLanAnnouncementCodec() {
	}

	/**
	 * Control characters and square brackets are dropped so the text cannot end the MOTD field
	 * early, and the text is cut to 64 code points.
	 */
	static byte[] encode(Kind kind, String motd, int port) {
		if (port < 1 || port > 0xFFFF) throw new IllegalArgumentException("Invalid LAN port");
		var text = new StringBuilder();
		(motd == null ? "" : motd).codePoints()
				.filter(point -> !Character.isISOControl(point) && point != '[' && point != ']')
				.limit(64)
				.forEach(text::appendCodePoint);
		var shown = text.toString().trim();
		if (shown.isEmpty()) shown = kind == Kind.MANAGED_ROOM ? "Veiled room" : "Veiled server";
		return ("[MOTD]" + shown + "[/MOTD][AD]" + port + "[/AD]").getBytes(StandardCharsets.UTF_8);
	}
}
