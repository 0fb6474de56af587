/*
 * Encodes public match settings as the match UUID followed by a counted list of pairs, each a
 * setting id and its effective value string. The encoder and decoder are written as lambdas inside
 * CODEC.
 */
package net.dornerex.veiled.network.codec.reference;

import java.util.ArrayList;
import java.util.UUID;

import net.dornerex.veiled.network.view.reference.PublicMatchSettingsView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class PublicMatchSettingsViewCodec {
    public static final StreamCodec<RegistryFriendlyByteBuf, PublicMatchSettingsView> CODEC =
            StreamCodec.of((buf, view) -> {
                buf.writeUUID(view.matchId());
                buf.writeVarInt(view.entries().size());
                for (PublicMatchSettingsView.Entry entry : view.entries()) {
                    buf.writeUtf(entry.settingId());
                    buf.writeUtf(entry.effectiveValue());
                }
            }, buf -> {
                UUID matchId = buf.readUUID();
                int count = buf.readVarInt();
                // The decoder accepts 0 to 256 entries and rejects any other count before sizing
                // the list. The encoder does not check, so senders must stay within 256.
                if (count < 0 || count > 256) {
                    throw new IllegalArgumentException("Invalid public setting count");
                }
                ArrayList<PublicMatchSettingsView.Entry> entries = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    // Setting id is read before effective value because Java evaluates arguments
                    // left to right.
                    entries.add(new PublicMatchSettingsView.Entry(buf.readUtf(), buf.readUtf()));
                }
                return new PublicMatchSettingsView(matchId, entries);
            });

    private PublicMatchSettingsViewCodec() {
    }
}
