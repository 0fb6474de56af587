/*
 * Reports whether match item input should respond: only with a player and a level loaded, and
 * while the client is either in a game or in the match dimension according to ClientAudienceState.
 */
package net.dornerex.veiled.client.item;

import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.minecraft.client.Minecraft;

/** Whether match item controls may respond on the client. */
public final class ClientMatchItemControls {
    private ClientMatchItemControls() {
    }

    public static boolean active() {
        final Minecraft client = Minecraft.getInstance();
        return client.player != null && client.level != null
                && (ClientGameState.inGame() || ClientAudienceState.inMatchDimension());
    }
}
