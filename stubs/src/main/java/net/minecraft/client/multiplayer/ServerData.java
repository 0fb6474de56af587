// Stand-in for the Minecraft client's ServerData (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.multiplayer;

/** A server entry: name and address. */
public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public enum Type {
        OTHER
    }
}
