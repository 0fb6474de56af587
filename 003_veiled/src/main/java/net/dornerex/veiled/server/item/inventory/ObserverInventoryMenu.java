/*
 * Read-only observer menu over the nine hotbar slots of the given inventory, tagged with the
 * identifiers it was opened with. Hotbar indices 0 to 8 become menu slots 0 to 8 in order, and
 * hotbarIndex maps them back one-to-one. On the server, stillValid keeps the menu open only while
 * the player's current observer access frame matches the stored OpeningData.
 */
package net.dornerex.veiled.server.item.inventory;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.UUID;

import net.dornerex.veiled.item.VeiledMenuTypes;
import net.dornerex.veiled.server.observer.ObserverAccessFrame;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ObserverInventoryMenu extends AbstractContainerMenu implements InventoryChromeSlots {
    /**
     * Identifiers captured when the menu was opened; every server validity check compares against
     * them, and they are never replaced.
     */
    private final OpeningData openingData;

    public ObserverInventoryMenu(int containerId, Inventory inventory, OpeningData openingData) {
        super(VeiledMenuTypes.OBSERVER_INVENTORY, containerId);
        this.openingData = Objects.requireNonNull(openingData);
        for (int hotbarSlot = 0; hotbarSlot < 9; hotbarSlot++) {
            // Every slot sits at position 0,0, and both overrides return false, so items can be
            // neither inserted nor taken through these slots.
            this.addSlot(new Slot(inventory, hotbarSlot, 0, 0) {
                @Override
                public boolean mayPlace(net.minecraft.world.item.ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
                    return false;
                }
            });
        }
    }

    public OpeningData openingData() { return openingData; }

    /**
     * Example: menu slot 4 reports hotbar index 4, while slot 9 or -1 lies outside the nine added
     * slots and yields empty.
     */
    @Override public OptionalInt hotbarIndex(int slot) {
        return slot >= 0
            && slot < 9
            ? OptionalInt.of(slot) : OptionalInt.empty();
    }

    @Override public boolean offhandSlot(int slot) { return false; }

    @Override public OptionalInt armorIndex(int slot) { return OptionalInt.empty(); }

    @Override public boolean retainPosition(int slot) { return false; }

    @Override public void clicked(
        int slot, int button, ContainerInput input, net.minecraft.world.entity.player.Player player
    ) {
        /*
         * Every click is rejected; on the server the full menu state is resent
         * so the client drops any predicted change.
         */
        if (player instanceof ServerPlayer) broadcastFullState();
    }

    @Override public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        // Client-side instances cannot check the session, so only the server decides when to close
        // the menu.
        if (!(player instanceof ServerPlayer serverPlayer)) return true;
        net.dornerex.veiled.server.GameManager manager =
            net.dornerex.veiled.server.ServerRuntime.find(serverPlayer.level().getServer());
        // A missing game manager closes the menu; otherwise the observer's freshly captured access
        // frame must match this menu's opening data.
        return manager != null && openingData.matches(
            manager.observerInteractions().capture(serverPlayer)
        );
    }

    public record OpeningData(
        UUID roomEpoch, UUID matchId, UUID observerSessionId, UUID requestId
    ) {
        /**
         * Writes the four UUIDs in field order and reads them back in the same order into the
         * constructor, so both lambdas must change together.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpeningData> CODEC =
            StreamCodec.of((buffer, value) -> {
                buffer.writeUUID(value.roomEpoch);
                buffer.writeUUID(value.matchId);
                buffer.writeUUID(value.observerSessionId);
                buffer.writeUUID(value.requestId);
            }, buffer -> new OpeningData(
                buffer.readUUID(), buffer.readUUID(), buffer.readUUID(), buffer.readUUID()
            ));

        public OpeningData {
            Objects.requireNonNull(roomEpoch); Objects.requireNonNull(matchId);
            Objects.requireNonNull(observerSessionId); Objects.requireNonNull(requestId);
        }

        public boolean matches(ObserverAccessFrame frame) {
            // requestId is left out of the comparison, so only the room epoch, match and observer
            // session decide validity.
            return frame.matches(roomEpoch, matchId, observerSessionId);
        }
    }
}
