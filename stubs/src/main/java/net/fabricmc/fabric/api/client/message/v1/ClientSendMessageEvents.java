// Stand-in for Fabric API's client chat send events (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** ALLOW_CHAT: any callback returning false stops the chat message from being sent. */
public final class ClientSendMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = EventFactory.createArrayBacked(AllowChat.class,
            callbacks -> message -> {
                for (var callback : callbacks) {
                    if (!callback.allowSendChatMessage(message)) {
                        return false;
                    }
                }
                return true;
            });

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }
}
