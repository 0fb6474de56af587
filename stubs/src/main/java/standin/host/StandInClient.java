// Stand-in for the part of a player's client that plays along (the host game's client with the mod; none runs for a stand-in player).
package standin.host;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * What a stand-in player's client sends back in play, as the mod's client does: it answers the
 * match loading request with the match id and token it was sent, and sends its hand gestures as
 * sequenced gameplay requests within the scope and window the server granted it. The mod's
 * payload classes are reached by name, since the host is built before the mod.
 */
final class StandInClient {
    private static final String PAYLOADS = "net.dornerex.veiled.network.payload.";
    private final Consumer<CustomPacketPayload> toServer;
    private final Consumer<String> print;
    private Object nonce;
    private CustomPacketPayload window;
    private long sequence = 1L;

    StandInClient(Consumer<CustomPacketPayload> toServer, Consumer<String> print) {
        this.toServer = toServer;
        this.print = print;
    }

    /** A play payload the server sent this player. */
    void receive(CustomPacketPayload payload) {
        switch (payload.type().id().toString()) {
            case "veiled:match_client_loading_v2" -> toServer.accept(create(PAYLOADS + "match.MatchClientReadyPayload",
                    get(payload, "matchId"), get(payload, "token")));
            case "veiled:gameplay_request_scope" -> {
                if (!Objects.equals(nonce, get(payload, "nonce"))) {
                    nonce = get(payload, "nonce");
                    window = null;
                    sequence = 1L;
                }
            }
            case "veiled:gameplay_request_window" -> {
                if (Objects.equals(nonce, get(payload, "nonce"))) window = payload;
            }
            case "veiled:gameplay_request_receipt" -> {
                if (!Objects.equals(nonce, get(payload, "nonce"))) return;
                print.accept("(request " + get(payload, "sequence") + ": " + get(payload, "status") + ")");
                sequence = Math.max(sequence, (long) get(payload, "expectedSequence"));
            }
            default -> { }
        }
    }

    /** Sends the hand gesture (DOWN, UP or POINTING) as the client's toggle hand request. */
    void hand(String gesture) {
        if (nonce == null) {
            print.accept("(no gameplay requests granted yet)");
            return;
        }
        Class<?> type = load(PAYLOADS + "gameplay.meeting.ToggleHandPayload");
        RecordComponent[] parts = type.getRecordComponents();
        Object header = window == null
                ? create(parts[0].getType().getName(), nonce, sequence, null, null, 0, null)
                : create(parts[0].getType().getName(), nonce, sequence, get(window, "matchId"), get(window, "token"),
                        get(window, "round"), get(window, "phase"));
        toServer.accept(create(type.getName(), header, gesture(parts[1].getType(), gesture)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object gesture(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, StandInClient.class.getClassLoader());
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException("The mod has no " + name, missing);
        }
    }

    /** A record of the mod built through its canonical constructor. */
    @SuppressWarnings("unchecked")
    private static <T> T create(String name, Object... values) {
        Class<?> type = load(name);
        try {
            return (T) type.getDeclaredConstructor(Arrays.stream(type.getRecordComponents()).map(RecordComponent::getType)
                    .toArray(Class<?>[]::new)).newInstance(values);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot build " + name, failure);
        }
    }

    /** A record component of a payload, by name. */
    private static Object get(CustomPacketPayload payload, String component) {
        try {
            for (RecordComponent part : payload.getClass().getRecordComponents()) {
                if (part.getName().equals(component)) return part.getAccessor().invoke(payload);
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
        throw new IllegalArgumentException(payload.type().id() + " has no " + component);
    }
}
