/*
 * Serializes the three InformationSubject variants with a varint tag: 0 for none, 1 for a single
 * player UUID, and 2 for a counted list of UUIDs. The encode and decode lambdas must agree on
 * these tag numbers and on the field order.
 */
package net.dornerex.veiled.network.codec.gameplay;

import java.util.ArrayList;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Codec for information subjects.
 */
public final class InformationSubjectCodec {
    private InformationSubjectCodec() {}

    /** Codec for information subjects; decoding accepts between 2 and 4096 players for a group subject. */
    public static final StreamCodec<RegistryFriendlyByteBuf, InformationSubject> CODEC = StreamCodec.of(
            (buffer, subject) -> {
                // Switch statements that use patterns must be exhaustive, so a new
                // InformationSubject variant needs a case here before this compiles, and the
                // decoder's tag switch needs the matching tag.
                switch (subject) {
                    case InformationSubject.None ignored -> buffer.writeVarInt(0);
                    case InformationSubject.Player player -> {
                        buffer.writeVarInt(1);
                        buffer.writeUUID(player.player());
                    }
                    case InformationSubject.Players players -> {
                        buffer.writeVarInt(2);
                        // The size is written without a check; a group outside 2 to 4096 players
                        // encodes fine but makes the decoder throw, so callers must keep group
                        // subjects within that range.
                        buffer.writeVarInt(players.players().size());
                        players.players().forEach(buffer::writeUUID);
                    }
                }
            },
            buffer -> switch (buffer.readVarInt()) {
                case 0 -> new InformationSubject.None();
                case 1 -> new InformationSubject.Player(buffer.readUUID());
                case 2 -> {
                    int size = buffer.readVarInt();
                    if (size < 2 || size > 4096)
                        throw new IllegalArgumentException("Invalid subject size: " + size);
                    ArrayList<UUID> players = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) players.add(buffer.readUUID());
                    yield new InformationSubject.Players(players);
                }
                default -> throw new IllegalArgumentException("Invalid information subject kind");
            });
}
