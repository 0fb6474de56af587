/*
 * Reports a failed setup snapshot request as a request UUID plus an error key string; the key is
 * written and read with the buffer's default string length limit rather than an explicit one.
 */
package net.dornerex.veiled.network.payload.setup.snapshot;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetupSnapshotFailurePayload(UUID requestId, String errorKey) implements CustomPacketPayload {
  public static final Type<SetupSnapshotFailurePayload> TYPE = new Type<>(Veiled.id("setup_snapshot_failure"));
  public static final StreamCodec<RegistryFriendlyByteBuf, SetupSnapshotFailurePayload> CODEC = StreamCodec.of(
      (buf, payload) -> {
        buf.writeUUID(payload.requestId());
        buf.writeUtf(payload.errorKey());
      },
      buf -> new SetupSnapshotFailurePayload(buf.readUUID(), buf.readUtf()));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
