/*
 * Declares the observer payload types and installs server receivers for the two observer requests
 * a client can send. registerTypes registers two serverbound request types and two clientbound
 * types (meeting and grimoire), and registerServer attaches handlers to the two serverbound ones.
 * Each handler queues its work with the server's execute call instead of acting inside the
 * receiver callback. A resynchronization request must pass participant-network admission before
 * recoverObserver runs. An inventory request opens the observer menu only when its identifiers
 * match what observerInteractions captures for the player.
 */
package net.dornerex.veiled.network.receiver.observer;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.network.payload.observer.ObserverGrimoirePayload;
import net.dornerex.veiled.network.payload.observer.ObserverMeetingPayload;
import net.dornerex.veiled.network.payload.observer.RequestObserverInventoryPayload;
import net.dornerex.veiled.network.payload.observer.RequestObserverResynchronizationPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.network.ParticipantNetworkRuntime;
import net.dornerex.veiled.server.item.inventory.ObserverInventoryMenu;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class ObserverNetworking {
    private ObserverNetworking() {
    }

    public static void registerServer() {
        ServerPlayNetworking.registerGlobalReceiver(
                RequestObserverResynchronizationPayload.TYPE,
                (payload, context) -> context.server().execute(() -> {
                    GameManager manager = ServerRuntime.get(context.server());
                    ParticipantNetworkRuntime ingress = manager.participantNetwork();
                    // Resynchronization counts as READ traffic; when admission refuses it, the
                    // request is dropped and the client gets no reply.
                    if (!ingress.admit(
                            context.server(),
                            context.player(),
                            ParticipantNetworkRuntime.Traffic.READ
                    )) {
                        return;
                    }
                    // The session is read from the manager inside the queued task, so recovery
                    // uses the session present when the task runs, together with the raw payload.
                    ingress.recoverObserver(
                            context.server(),
                            context.player(),
                            manager.session(),
                            payload
                    );
                })
        );
        // No admission step runs for this request; the identifier comparison in openInventory is
        // its only gate.
        ServerPlayNetworking.registerGlobalReceiver(
                RequestObserverInventoryPayload.TYPE,
                (payload, context) -> context.server()
                        .execute(() -> openInventory(context.player(), payload))
        );
    }

    public static void registerTypes() {
        PayloadTypeRegistry.serverboundPlay().register(
                RequestObserverResynchronizationPayload.TYPE,
                RequestObserverResynchronizationPayload.CODEC
        );
        PayloadTypeRegistry.serverboundPlay().register(
                RequestObserverInventoryPayload.TYPE,
                RequestObserverInventoryPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
                ObserverMeetingPayload.TYPE,
                ObserverMeetingPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
                ObserverGrimoirePayload.TYPE,
                ObserverGrimoirePayload.CODEC
        );
    }

    /**
     * Four request fields become the menu's OpeningData. If matches reports a difference from the
     * values captured for this player, no menu opens and no reply goes out.
     */
    private static void openInventory(
            ServerPlayer player,
            RequestObserverInventoryPayload request
    ) {
        var manager = net.dornerex.veiled.server.ServerRuntime.get(
                player.level().getServer()
        );
        var data = new ObserverInventoryMenu.OpeningData(
                request.roomEpoch(),
                request.matchId(),
                request.observerSessionId(),
                request.requestId()
        );
        if (!data.matches(manager.observerInteractions().capture(player))) {
            return;
        }
        // The same data instance serves as the screen opening data, which Fabric sends to the
        // client to build its menu, and is passed to the server-side menu, so both ends start from
        // identical identifiers.
        player.openMenu(new ExtendedMenuProvider<>() {
            @Override
            public ObserverInventoryMenu.OpeningData getScreenOpeningData(
                    ServerPlayer recipient
            ) {
                return data;
            }

            @Override
            public Component getDisplayName() {
                return Component.translatable("hud.veiled.observe.title");
            }

            @Override
            public AbstractContainerMenu createMenu(
                    int containerId,
                    Inventory inventory,
                    Player owner
            ) {
                return new ObserverInventoryMenu(containerId, inventory, data);
            }
        });
    }
}
