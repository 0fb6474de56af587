// Stand-in for the Minecraft client's ServerAddress (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.multiplayer.resolver;

/** A host and port parsed from "host", "host:port" or "[v6]:port"; the port defaults to 25565. */
public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String text) {
        String value = text.trim();
        if (value.startsWith("[")) {
            int close = value.indexOf(']');
            if (close > 0) {
                String host = value.substring(1, close);
                String rest = value.substring(close + 1);
                return new ServerAddress(host, rest.startsWith(":") ? port(rest.substring(1)) : 25565);
            }
        }
        int colon = value.lastIndexOf(':');
        if (colon > 0 && value.indexOf(':') == colon) return new ServerAddress(value.substring(0, colon), port(value.substring(colon + 1)));
        return new ServerAddress(value, 25565);
    }

    private static int port(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 25565;
        }
    }
}
