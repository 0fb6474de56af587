/*
 * Serializes an ability target as its TargetInputKind followed by a payload specific to that kind,
 * and rebuilds it with the matching reader. write and read must step through the same fields in
 * the same order with the same string caps. readCount and checkCount apply one bound of 0 to 64 to
 * both list kinds. Only the variable-length kinds carry a count on the wire; the single-player
 * kinds send just one UUID.
 */
package net.dornerex.veiled.network.codec.gameplay;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.target.PlayerRoleGuess;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Encodes the ability target payload.
 */
public final class AbilityTargetCodec {
    private AbilityTargetCodec() {}

    /** Codec for the ability target payload. */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilityTargetData> CODEC =
            StreamCodec.of(AbilityTargetCodec::write, AbilityTargetCodec::read);

    /**
     * Expects target.players() to be non-empty for PLAYER, PLAYER_ROLE_GUESS and PLAYER_DIRECTION,
     * because getFirst throws on an empty list; any players after the first are not sent.
     */
    private static void write(RegistryFriendlyByteBuf buffer, AbilityTargetData target) {
        buffer.writeEnum(target.kind());
        // This is a switch statement over an enum, so it need not be exhaustive: a new
        // TargetInputKind constant would compile here and emit only the enum ordinal, while the
        // switch expression in read would not compile until it handles the constant.
        switch (target.kind()) {
            case NONE -> {
            }
            case PLAYER -> buffer.writeUUID(target.players().getFirst());
            case PLAYER_LIST -> {
                // Checking before writeVarInt means a list of, say, 65 players throws here instead
                // of producing a packet that readCount would reject.
                checkCount(target.players().size());
                buffer.writeVarInt(target.players().size());
                target.players().forEach(buffer::writeUUID);
            }
            case PLAYER_ROLE_GUESS -> {
                buffer.writeUUID(target.players().getFirst());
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
                // PLAYER_DIRECTION reuses the roleId field with a 32-character cap, tighter than
                // the 128 used for role ids, and read applies the same cap.
                buffer.writeUtf(target.roleId(), 32);
            }
        }
    }

    private static AbilityTargetData read(RegistryFriendlyByteBuf buffer) {
        TargetInputKind kind = buffer.readEnum(TargetInputKind.class);
        return switch (kind) {
            case NONE -> AbilityTargetData.none();
            case PLAYER -> AbilityTargetData.player(buffer.readUUID());
            case PLAYER_LIST -> AbilityTargetData.players(readPlayers(buffer));
            case PLAYER_ROLE_GUESS -> new AbilityTargetData(kind, List.of(buffer.readUUID()),
                    buffer.readUtf(128), List.of(), null);
            case GUESS_LIST -> {
                int size = readCount(buffer);
                List<PlayerRoleGuess> guesses = new ArrayList<>(size);
                for (int i = 0; i < size; i++)
                    guesses.add(new PlayerRoleGuess(buffer.readUUID(), buffer.readUtf(128)));
                yield new AbilityTargetData(kind, List.of(), null, guesses, null);
            }
            case TEXT -> new AbilityTargetData(kind, List.of(), null, List.of(), buffer.readUtf(1024));
            case ROLE -> new AbilityTargetData(kind, List.of(), buffer.readUtf(128), List.of(), null);
            case PLAYER_DIRECTION -> new AbilityTargetData(kind, List.of(buffer.readUUID()),
                    buffer.readUtf(32), List.of(), null);
        };
    }

    private static List<UUID> readPlayers(RegistryFriendlyByteBuf buffer) {
        int size = readCount(buffer);
        List<UUID> players = new ArrayList<>(size);
        for (int i = 0; i < size; i++) players.add(buffer.readUUID());
        return players;
    }

    /**
     * The count is validated before it is used as an ArrayList capacity, so a huge or negative
     * varint fails with IllegalArgumentException instead of causing a large allocation or a
     * negative-capacity error.
     */
    private static int readCount(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        checkCount(size);
        return size;
    }

    private static void checkCount(int size) {
        if (size < 0 || size > 64) throw new IllegalArgumentException("Invalid target count: " + size);
    }
}
