// Stand-in for Minecraft's ServerGamePacketListenerImpl (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.network;

import java.util.UUID;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The play phase of a player's connection: what the client asks for, applied to the player. A
 * request arriving off the server thread is queued onto it first.
 */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    /** Forgets how long the player has been airborne; the stand-in never kicks for flying, so there is nothing to forget. */
    public void resetFlyingTicks() {
    }

    /** True when the call must first move to the server thread (it has then been queued). */
    private boolean requeued(Runnable again) {
        if (server.isSameThread()) return false;
        server.execute(again);
        return true;
    }

    public void handleMovePlayer(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
        if (requeued(() -> handleMovePlayer(x, y, z, yRot, xRot, onGround, horizontalCollision))) return;
        handlePlayerPositionChange(x, y, z, yRot, xRot, onGround, horizontalCollision);
    }

    /**
     * The server moves the player by the claimed offset through its move method; a claim that the
     * collisions leave more than a quarter block short of is refused and the client sent back,
     * any other is taken as claimed.
     */
    private void handlePlayerPositionChange(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
        Vec3 from = player.position();
        player.move(new Vec3(x - from.x, y - from.y, z - from.z));
        boolean movedWrongly = player.position().distanceToSqr(x, y, z) > 0.0625;
        player.setPos(from.x, from.y, from.z);
        if (movedWrongly) teleport(from.x, from.y, from.z, yRot, xRot);
        else player.absSnapTo(x, y, z, yRot, xRot);
    }

    /** Moves the vehicle the player rides to the claimed place unless it would collide where it did not before. */
    public void handleMoveVehicle(double x, double y, double z, float yRot, float xRot) {
        if (requeued(() -> handleMoveVehicle(x, y, z, yRot, xRot))) return;
        Entity vehicle = player.getVehicle();
        if (vehicle == null) return;
        AABB oldBody = vehicle.getBoundingBox();
        if (isEntityCollidingWithAnythingNew(player.level(), vehicle, oldBody, x, y, z)) return;
        vehicle.absSnapTo(x, y, z, yRot, xRot);
    }

    private boolean isEntityCollidingWithAnythingNew(LevelReader level, Entity entity, AABB oldBody, double x, double y, double z) {
        AABB newBody = oldBody.move(x - entity.getX(), y - entity.getY(), z - entity.getZ());
        for (VoxelShape shape : level.getBlockCollisions(entity, newBody)) {
            for (AABB box : shape.toAabbs()) {
                if (box.intersects(newBody) && !box.intersects(oldBody)) return true;
            }
        }
        return false;
    }

    public void handlePlayerInput(boolean shift) {
        if (requeued(() -> handlePlayerInput(shift))) return;
        player.setShiftKeyDown(shift);
    }

    /** Sprinting, sleeping and the like; the stand-in player has no such states. */
    public void handlePlayerCommand() {
    }

    /** Flying on or off; the stand-in player does not fly. */
    public void handlePlayerAbilities() {
    }

    /** Picking a block into the hand (creative); the stand-in has no items for blocks. */
    public void handlePickItemFromBlock(BlockPos pos) {
    }

    /** Picking an entity's item into the hand (creative); the stand-in has no items for entities. */
    public void handlePickItemFromEntity(UUID entity) {
    }

    public void handleUseItem(InteractionHand hand) {
        if (requeued(() -> handleUseItem(hand))) return;
        player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
    }

    /** The client released the use key: the item in use stops. */
    public void handlePlayerAction(ServerboundPlayerActionPacket.Action action) {
        if (requeued(() -> handlePlayerAction(action))) return;
        if (action == ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM) player.releaseUsingItem();
    }

    public void handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        if (requeued(() -> handleUseItemOn(hand, hit))) return;
        if (!player.isWithinBlockInteractionRange(hit.getBlockPos(), 1.0)) return;
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, hit);
    }

    /**
     * Attacking an entity: the mods' attack callbacks come first (as the loader hooks them in) and
     * may refuse it; an attack they pass lands as the player's blow, without combat beyond that.
     */
    public void handleAttack(UUID target) {
        if (requeued(() -> handleAttack(target))) return;
        Entity entity = player.level().getEntity(target);
        if (entity == null || entity == player) return;
        if (AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, entity, null) == InteractionResult.PASS) {
            player.attack(entity);
        }
    }

    /** A chat line from the player: the server broadcasts it as the player's chat message. */
    public void handleChat(String message) {
        if (requeued(() -> handleChat(message))) return;
        server.getPlayerList().broadcastChatMessage(new PlayerChatMessage(message, Component.literal("<" + player.getGameProfile().name() + "> " + message)), player);
    }

    /** Right-clicking an entity; no stand-in entity reacts to it. */
    public void handleInteract(UUID target) {
    }

    /** A spectator teleports to the entity. */
    public void handleTeleportToEntityPacket(UUID target) {
        if (requeued(() -> handleTeleportToEntityPacket(target))) return;
        if (!player.isSpectator()) return;
        for (var level : server.getAllLevels()) {
            Entity entity = level.getEntity(target);
            if (entity != null) {
                player.teleportTo(level, entity.getX(), entity.getY(), entity.getZ(), java.util.Set.of(), entity.getYRot(), entity.getXRot(), true);
                return;
            }
        }
    }

    /** Spectator menu choices; the stand-in has no spectator menu. */
    public void handleSpectatorAction() {
    }

    /** Changing one's own game mode needs game-master permission. */
    public void handleChangeGameMode(GameType mode) {
        if (requeued(() -> handleChangeGameMode(mode))) return;
        if (player.createCommandSourceStack().hasPermission(2)) player.setGameMode(mode);
    }

    /** Breaking the block at the position. */
    public void handlePlayerAction(BlockPos pos) {
        if (requeued(() -> handlePlayerAction(pos))) return;
        if (player.isWithinBlockInteractionRange(pos, 1.0)) player.gameMode.destroyBlock(pos);
    }

    /** Puts a stack into an inventory slot, creative mode only. */
    public void handleSetCreativeModeSlot(int slot, ItemStack stack) {
        if (requeued(() -> handleSetCreativeModeSlot(slot, stack))) return;
        if (player.isCreative() && slot >= 0 && slot < player.getInventory().getContainerSize()) {
            player.getInventory().setItem(slot, stack);
            player.getInventory().setChanged();
        }
    }

    public void handleContainerClick(int containerId, int slot, int button, ContainerInput input) {
        if (requeued(() -> handleContainerClick(containerId, slot, button, input))) return;
        if (player.containerMenu.containerId != containerId || !player.containerMenu.stillValid(player)) return;
        player.containerMenu.clicked(slot, button, input, player);
        player.containerMenu.broadcastChanges();
    }

    /** The client closed its menu. */
    public void handleContainerClose(int containerId) {
        if (requeued(() -> handleContainerClose(containerId))) return;
        if (player.containerMenu.containerId == containerId) player.doCloseContainer();
    }

    /** Menu buttons (enchanting and the like); no stand-in menu has buttons. */
    public void handleContainerButtonClick(int containerId, int button) {
    }

    /** Recipe book placement; the stand-in has no recipes. */
    public void handlePlaceRecipe() {
    }

    public void handleSetCarriedItem(int slot) {
        if (requeued(() -> handleSetCarriedItem(slot))) return;
        if (slot >= 0 && slot < 9) player.getInventory().setSelectedSlot(slot);
    }

    /** Moves the player and tells its client to go there. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.absSnapTo(x, y, z, yRot, xRot);
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        server.getPlayerList().remove(player);
    }
}
