// Stand-in for the receiver table Fabric API's networking classes share (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The receivers of the payload types that one direction of one phase carries. */
public final class PayloadReceivers {
    private final Map<CustomPacketPayload.Type<?>, Object> receivers = new ConcurrentHashMap<>();
    private final PayloadTypeRegistry<?> types;

    public PayloadReceivers(PayloadTypeRegistry<?> types) {
        this.types = types;
    }

    /** Registers the receiver of a type; false when the type already has one. */
    public boolean register(CustomPacketPayload.Type<?> type, Object handler) {
        if (!types.contains(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for " + types);
        }
        return receivers.putIfAbsent(type, handler) == null;
    }

    public boolean has(CustomPacketPayload.Type<?> type) {
        return receivers.containsKey(type);
    }

    /** The receiver of the payload's type, or null. */
    @SuppressWarnings("unchecked")
    public <H> H of(CustomPacketPayload payload) {
        return (H) receivers.get(payload.type());
    }
}
