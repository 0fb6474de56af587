/*
 * Sends an ability target across the network as its kind followed by a body that depends on the
 * kind, and rebuilds the same target on the receiving side. The write and read switches must list
 * each kind's fields in the same order, because nothing else marks where a body ends. Both sides
 * check list counts against one bound, so an oversized list fails before it is sent, and a
 * malformed count fails before any list is allocated.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.ability.PlayerRoleGuess;
import net.dornerex.veiled.game.ability.TargetInputKind;
import net.dornerex.veiled.network.view.AbilityTargetData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Wire codec for all targeted-action payload kinds.
 */
public final class AbilityTargetCodec {
    private AbilityTargetCodec() {}

    public static final StreamCodec<RegistryFriendlyByteBuf, AbilityTargetData> CODEC = StreamCodec.of(
            AbilityTargetCodec::write,
            AbilityTargetCodec::read);

    private static void write(RegistryFriendlyByteBuf buffer, AbilityTargetData target) {
        // The kind goes first so that read can choose its branch; writeEnum sends the ordinal, so
        // reordering the TargetInputKind constants changes what existing bytes mean.
        buffer.writeEnum(target.kind());
        switch (target.kind()) {
            case NONE -> {
            }
            // Only the first player is sent and read rebuilds a one-element list, so any extra
            // entries are dropped; getFirst throws on an empty list.
            case PLAYER -> buffer.writeUUID(target.players().getFirst());
            case PLAYER_LIST -> {
                // Checking before writing makes a list of more than 64 players fail here, on the
                // sender, instead of producing a packet the receiver rejects.
                checkCount(target.players().size());
                buffer.writeVarInt(target.players().size());
                target.players().forEach(buffer::writeUUID);
            }
            case PLAYER_ROLE_GUESS -> {
                buffer.writeUUID(target.players().getFirst());
                // The 128 limit must equal the limit in read; writeUtf throws if the string is
                // longer.
                buffer.writeUtf(target.roleId(), 128);
            }
            case GUESS_LIST -> {
                checkCount(target.guesses().size());
                buffer.writeVarInt(target.guesses().size());
                for (PlayerRoleGuess guess : target.guesses()) {
                    buffer.writeUUID(guess.player());
                    buffer.writeUtf(guess.roleId(), 128);
                }
            }
            case TEXT -> buffer.writeUtf(target.text(), 1024);
            case ROLE -> buffer.writeUtf(target.roleId(), 128);
            case PLAYER_DIRECTION -> {
                buffer.writeUUID(target.players().getFirst());
                // This kind puts its second value in the roleId field with a tighter 32-character
                // limit, and read puts it back into roleId.
                buffer.writeUtf(target.roleId(), 32);
            }
        }
    }

    /**
     * Each branch fills the record's positional fields, with empty lists and null for the fields
     * that kind does not use.
     */
    private static AbilityTargetData read(RegistryFriendlyByteBuf buffer) {
        TargetInputKind kind = buffer.readEnum(TargetInputKind.class);
        return switch (kind) {
            case NONE -> AbilityTargetData.none();
            case PLAYER -> AbilityTargetData.player(buffer.readUUID());
            case PLAYER_LIST -> AbilityTargetData.players(readPlayers(buffer));
            case PLAYER_ROLE_GUESS -> new AbilityTargetData(kind, List.of(buffer.readUUID()),
                    buffer.readUtf(128), List.of(), null);
            case GUESS_LIST -> {
                int count = readCount(buffer);
                List<PlayerRoleGuess> guesses = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    guesses.add(new PlayerRoleGuess(buffer.readUUID(),
                            buffer.readUtf(128)));
                }
                yield new AbilityTargetData(kind, List.of(), null, guesses, null);
            }
            case TEXT -> new AbilityTargetData(kind, List.of(), null, List.of(),
                    buffer.readUtf(1024));
            case ROLE -> new AbilityTargetData(kind, List.of(),
                    buffer.readUtf(128), List.of(), null);
            case PLAYER_DIRECTION -> new AbilityTargetData(kind, List.of(buffer.readUUID()),
                    buffer.readUtf(32), List.of(), null);
        };
    }

    private static List<UUID> readPlayers(RegistryFriendlyByteBuf buffer) {
        int count = readCount(buffer);
        List<UUID> players = new ArrayList<>(count);
        for (int index = 0; index < count; index++) players.add(buffer.readUUID());
        return players;
    }

    /**
     * The count is validated before the caller sizes an ArrayList with it, so the capacity never
     * exceeds 64.
     */
    private static int readCount(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        checkCount(count);
        return count;
    }

    /**
     * Counts from 0 through 64 pass; for example, 65 or a negative varint throws
     * IllegalArgumentException. The same limit applies to both player lists and guess lists.
     */
    private static void checkCount(int count) {
        if (count < 0 || count > 64) {
            throw new IllegalArgumentException("Invalid target count: " + count);
        }
    }
}
