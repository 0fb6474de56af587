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
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** The player this client controls; talks to the server through its connection. */
public class LocalPlayer extends AbstractClientPlayer {
    private static final double WALK_PER_TICK = 0.2;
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

    /**
     * One tick of the player's own movement: the sneak key held makes it sneak (the server is told
     * when that changes), the movement keys held walk it along its facing (slower while sneaking)
     * through its move method, and the client tells the server where it now is.
     */
    public void tick() {
        boolean sneaking = minecraft.options.keyShift.isDown();
        if (sneaking != isShiftKeyDown()) {
            setShiftKeyDown(sneaking);
            connection.send(new ServerboundPlayerInputPacket(sneaking));
        }
        int forward = (minecraft.options.keyUp.isDown() ? 1 : 0) - (minecraft.options.keyDown.isDown() ? 1 : 0);
        int left = (minecraft.options.keyLeft.isDown() ? 1 : 0) - (minecraft.options.keyRight.isDown() ? 1 : 0);
        if (forward == 0 && left == 0) return;
        double yaw = Math.toRadians(getYRot());
        Vec3 step = new Vec3(left * Math.cos(yaw) - forward * Math.sin(yaw), 0, forward * Math.cos(yaw) + left * Math.sin(yaw))
                .normalize().scale(sneaking ? WALK_PER_TICK * 0.3 : WALK_PER_TICK);
        Vec3 from = position();
        move(step);
        Vec3 moved = position().subtract(from);
        connection.send(new ServerboundMovePlayerPacket(getX(), getY(), getZ(), getYRot(), getXRot(), onGround(),
                Math.abs(moved.x - step.x) > 1.0E-5 || Math.abs(moved.z - step.z) > 1.0E-5));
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
