// Stand-in for the Minecraft client's LocalPlayer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/** The player this client controls; talks to the server through its connection. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The game mode the server gave this player. */
    @Override
    public GameType gameMode() {
        return minecraft.gameMode == null ? super.gameMode() : minecraft.gameMode.getPlayerMode();
    }

    public RegistryAccess registryAccess() {
        return level().registryAccess();
    }

    /** A message for this player goes to the chat. */
    public void sendSystemMessage(Component message) {
        minecraft.gui.addChatMessage(message);
    }

    /** A message shown above the hotbar. */
    public void sendOverlayMessage(Component message) {
        minecraft.gui.setOverlayMessage(message);
    }

    /** Closes the open menu here and tells the server. */
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    /** Closes the open menu here only: the inventory menu is current again and the screen closes. */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        minecraft.gui.setScreen(null);
    }

    public boolean isSprinting() {
        return minecraft.options.keySprint.isDown();
    }

    /** Standing on something: the block just below the feet is not air. */
    public boolean onGround() {
        return !level().getBlockState(BlockPos.containing(getX(), getY() - 0.01D, getZ())).isAir();
    }

    /** No block of this host is climbable. */
    public boolean onClimbable() {
        return false;
    }

    public InteractionHand getUsedItemHand() {
        return !getUseItem().isEmpty() && getUseItem() == getOffhandItem() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    public boolean isScoping() {
        return getUseItem().getItem() == Items.SPYGLASS;
    }
}
