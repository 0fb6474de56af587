// Stand-in for Minecraft's ServerPlayer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.Set;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/** A player on the server: its connection, game mode and open menu. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    /** Changes the game mode; false if it already was that mode. */
    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        noPhysics = mode == GameType.SPECTATOR;
        return true;
    }

    /** A command source acting as this player, with the player's permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, level(), getScoreboardName(), getName(), position(),
                server.getPlayerList().getPermissionLevel(getGameProfile()), this::sendSystemMessage);
    }

    @Override
    public Component getName() {
        return Component.literal(getGameProfile().name());
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** A message for this player's chat (or action bar when overlay). */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    /** Another player's chat message for this player's chat (the stand-in client shows it as any chat line). */
    public void sendChatMessage(PlayerChatMessage message) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message.decoratedContent(), false));
    }

    /** A blow at the entity; the stand-in has no combat, so it hurts nothing and those nearby hear a blow without damage. */
    public void attack(Entity target) {
        ClientboundSoundPacket blow = new ClientboundSoundPacket(SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS,
                getX(), getY(), getZ(), 1.0F, 1.0F, getRandom().nextLong());
        for (ServerPlayer near : level().players()) if (near.distanceToSqr(this) <= 16 * 16) near.connection.send(blow);
    }

    /** Opens the provider's menu; the container id, or empty when no menu was made. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        ByteBuf data = Unpooled.buffer();
        if (provider instanceof ExtendedMenuProvider<?> extended && menu.getType() instanceof ExtendedMenuType<?, ?> type) {
            writeOpeningData(type, extended, data);
        }
        if (connection != null) connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), data));
        return OptionalInt.of(menu.containerId);
    }

    /** The opening data of an extended menu, written with its type's codec for the client. */
    @SuppressWarnings("unchecked")
    private <D> void writeOpeningData(ExtendedMenuType<?, D> type, ExtendedMenuProvider<?> provider, ByteBuf data) {
        type.streamCodec().encode(new RegistryFriendlyByteBuf(data, server.registryAccess()), ((ExtendedMenuProvider<D>) provider).getScreenOpeningData(this));
    }

    /** Closes the open menu and tells the client. */
    public void closeContainer() {
        if (connection != null) connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** Closes the open menu and falls back to the inventory menu. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        inventoryMenu.setCarried(ItemStack.EMPTY);
        containerMenu = inventoryMenu;
    }

    /** Drops the selected hotbar stack (or one item of it). */
    public void drop(boolean entireStack) {
        ItemStack selected = getInventory().getSelectedItem();
        if (selected.isEmpty()) return;
        ItemStack dropped = selected.split(entireStack ? selected.getCount() : 1);
        getInventory().setChanged();
        drop(dropped, false, null);
    }

    /** Throws a stack into the world in front of the player; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean thrown, Prediction prediction) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (thrown) item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        return item;
    }

    private double getEyeY() {
        return getY() + getEyeHeight();
    }

    /** Moves to a level and place; moving to another level is announced to the level change listeners. */
    @Override
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<?> relatives, float yRot, float xRot, boolean resetCamera) {
        ServerLevel origin = level();
        super.teleportTo(target, x, y, z, relatives, yRot, xRot, resetCamera);
        if (origin != target) ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, target);
        return true;
    }

    /** Whether the viewer's client is told about this player; spectators are hidden from non-spectators. */
    public boolean broadcastToPlayer(ServerPlayer viewer) {
        return !isSpectator() || viewer.isSpectator();
    }
}
