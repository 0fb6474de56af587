/*
 * Encodes an information subject as a varint tag: 0 for none, 1 for a single player and 2 for
 * several players, followed by the UUIDs for the player cases. Reading switches on the same tag
 * and rejects any other value. For the several-players case, the reader accepts only counts from 2
 * through 4096.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.information.InformationSubject;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class InformationSubjectCodec {
    private InformationSubjectCodec() {}

    public static final StreamCodec<RegistryFriendlyByteBuf, InformationSubject> CODEC = StreamCodec.of(
            (buffer, subject) -> {
                switch (subject) {
                    case InformationSubject.None ignored -> buffer.writeVarInt(0);
                    case InformationSubject.Player single -> {
                        buffer.writeVarInt(1);
                        buffer.writeUUID(single.player());
                    }
                    case InformationSubject.Players multiple -> {
                        buffer.writeVarInt(2);
                        // The size is written without a check, so a Players subject holding zero,
                        // one or more than 4096 UUIDs is encoded here but fails when it is read.
                        buffer.writeVarInt(multiple.players().size());
                        multiple.players().forEach(buffer::writeUUID);
                    }
                }
            },
            buffer -> switch (buffer.readVarInt()) {
                case 0 -> new InformationSubject.None();
                case 1 -> new InformationSubject.Player(buffer.readUUID());
                case 2 -> {
                    int count = buffer.readVarInt();
                    // With a lower bound of 2, a tag-2 subject carrying a single UUID is rejected;
                    // a single player has its own tag 1.
                    if (count < 2 || count > 4096) {
                        throw new IllegalArgumentException("Invalid subject size: " + count);
                    }
                    List<UUID> players = new ArrayList<>(count);
                    for (int index = 0; index < count; index++) players.add(buffer.readUUID());
                    yield new InformationSubject.Players(players);
                }
                default -> throw new IllegalArgumentException("Invalid information subject kind");
            });
}
