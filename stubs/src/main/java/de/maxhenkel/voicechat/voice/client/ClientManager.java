// Stand-in for Simple Voice Chat's client manager (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import org.joml.Vector3f;

import de.maxhenkel.voicechat.voice.client.camera.CameraState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** The voice client of this game (null while not connected) and the local voice state. */
public final class ClientManager {
    private static final ClientPlayerStateManager PLAYER_STATE = new ClientPlayerStateManager();
    private static volatile ClientVoicechat client;

    private ClientManager() {
    }

    public static ClientVoicechat getClient() {
        return client;
    }

    /** Sets up (or, with null, drops) the voice client of the current connection. */
    public static void setClient(ClientVoicechat voicechat) {
        ClientVoicechat previous = client;
        client = voicechat;
        if (previous != null && previous != voicechat) {
            previous.close();
        }
    }

    public static ClientPlayerStateManager getPlayerStateManager() {
        return PLAYER_STATE;
    }

    /** The local player's eyes and view direction; the origin facing +Z when there is no player. */
    public static CameraState getCameraState() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return new CameraState(Vec3.ZERO, new Vector3f(0F, 0F, 1F));
        }
        Vec3 look = player.getLookAngle();
        return new CameraState(player.getEyePosition(), new Vector3f((float) look.x, (float) look.y, (float) look.z));
    }
}
