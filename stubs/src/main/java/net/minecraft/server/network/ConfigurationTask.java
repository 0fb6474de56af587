// Stand-in for Minecraft's ConfigurationTask (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

/** One step of a connection's configuration phase; the next starts when it is completed. */
public interface ConfigurationTask {
    void start(Consumer<Packet<?>> sender);

    Type type();

    /** The name a task is completed by. */
    record Type(String id) {
    }
}
