/*
 * Before each test, the payload types are registered once, a server and a client are built in this
 * process and joined by a local connection, and the room session is bound to that connection.
 * ClientShopState is static, so it is cleared for every test. view() builds a shop with one offer
 * ("lamp", price 3) and one pending order ("rope"). Each test lays the screen out at 400x300 and
 * presses points inside the offer and order rows. It then checks the purchase or cancellation
 * recorded in ClientShopState and ClientParticipantRequests, and whether each button is active.
 */
package net.dornerex.veiled.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.session.ClientShopState;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.PlaceShopOrderPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.PublicShopOrderStatus;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopViewPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The shop screen on a client connected in process; its presses go out through the participant requests. */
class ShopScreenTest {
    /**
     * Fixed for the class, so the assertions can compare them with the payloads the screen builds.
     */
    static final UUID MATCH = UUID.randomUUID(), ORDER = UUID.randomUUID();

    @BeforeEach
    void connect() throws Exception {
        Path dir = Files.createTempDirectory("shop");
        // Registration is skipped when the purchase payload is already known from an earlier test
        // in the same run.
        if (!PayloadTypeRegistry.serverboundPlay().contains(PlaceShopOrderPayload.TYPE)) {
            VeiledNetworking.registerPayloadTypes();
            VeiledNetworking.registerServerReceivers();
        }
        MinecraftServer server = new MinecraftServer(LevelStorageSource.createDefault(dir).createAccess("w"), null, null, null, null, true);
        GameProfile profile = new GameProfile(UUID.randomUUID(), "p");
        Minecraft client = new Minecraft(dir.toFile(), new User("p", profile.id()), null);
        Connection connection = new Connection(null, false);
        client.player = new LocalPlayer(client, null, profile, new ClientPacketListener(client, connection));
        LocalConnection.connectClient(server, profile.id());
        // Binding the session to this connection is what gives the screen's presses a way out.
        ClientRoomSession.bind(connection);
        ClientShopState.clear();
    }

    /**
     * The mutations flag decides whether the screen offers any presses.
     */
    static ShopViewPayload view(boolean mutations) {
        return new ShopViewPayload(MATCH, UUID.randomUUID(), 1, true, mutations, 5, 2,
                List.of(new ShopViewPayload.Offer("lamp", "veiled:lamp", ItemKind.NOTEBOOK, 3)),
                List.of(new ShopViewPayload.Order(ORDER, "rope", "veiled:rope", 2, 3, PublicShopOrderStatus.PENDING, true)));
    }

    static void press(ShopScreen shop, int x, int y) {
        shop.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), false);
    }

    /**
     * Finds the child whose top-left corner is exactly (x, y), and throws if there is none.
     */
    static AbstractWidget at(ShopScreen shop, int x, int y) {
        return shop.children().stream().map(AbstractWidget.class::cast)
                .filter(widget -> widget.getX() == x && widget.getY() == y).findFirst().orElseThrow();
    }

    // On a 400x300 screen the pending order sits at (50, 52), the offer row at (50, 82).
    @Test
    void offerPressPlacesAnOrderAndOrderPressCancelsItNeitherTwice() {
        ClientShopState.update(view(true));
        ShopScreen shop = new ShopScreen();
        shop.init(400, 300);
        // (60, 90) falls inside the offer row at (50, 82), so this buys the lamp.
        press(shop, 60, 90);
        PlaceShopOrderPayload order = ClientShopState.pendingPurchase("lamp");
        // The order carries the match and the offer's price of 3 as the price the client expects.
        assertEquals(List.of(MATCH, 3), List.of(order.matchId(), order.expectedPrice()));
        assertTrue(ClientParticipantRequests.pending(RequestDeferredPayload.Family.SHOP_PURCHASE,
                new RequestDeferredPayload.Context.Match(MATCH), order.requestId()));
        // The offer is disabled right after the press, so a second press cannot place the same
        // order again.
        assertFalse(at(shop, 50, 82).active);
        assertTrue(at(shop, 50, 52).active);
        // (55, 60) falls inside the pending order row at (50, 52), so this asks to cancel it.
        press(shop, 55, 60);
        assertTrue(ClientShopState.cancellationPending(ORDER));
        // The order button is disabled as soon as its cancellation is pending, so it cannot be
        // sent twice.
        assertFalse(at(shop, 50, 52).active);
    }

    @Test
    void viewWithoutMutationsOffersNoPress() {
        ClientShopState.update(view(false));
        ShopScreen shop = new ShopScreen();
        shop.init(400, 300);
        // With mutations off, both buttons are inactive.
        assertFalse(at(shop, 50, 82).active || at(shop, 50, 52).active);
    }

    @Test
    void unansweredPurchaseBecomesARetryOfTheSameRequest() {
        // Requests stay current only while the participant view is of their match.
        ClientGameState.update(new PlayerGameView(MATCH, UUID.randomUUID(), MatchPhase.FREE_DAY, 1, 0,
                new RolePublicView("seer", "n", "t", "a", "d", "GOOD", "VILLAGER", 1, 1, 1), List.of(), true, false, 0,
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), null, null, null, null, null, null, null));
        ClientShopState.update(view(true));
        ShopScreen shop = new ShopScreen();
        // The shop is made the current screen, so the refresh that follows the last retry reaches
        // it.
        Minecraft.getInstance().gui.setScreen(shop);
        shop.init(400, 300);
        press(shop, 60, 90);
        UUID request = ClientShopState.pendingPurchase("lamp").requestId();
        // Four sends 20 ticks apart, then the request is kept as unresolved and the screen refreshed.
        for (int tick = 0; tick < 100; tick++) ClientParticipantRequests.tick(Minecraft.getInstance());
        assertTrue(ClientShopState.purchaseUnresolved("lamp"));
        // Once the purchase is marked unresolved, the offer button is active again.
        assertTrue(at(shop, 50, 82).active);
        press(shop, 60, 90);
        assertFalse(ClientShopState.purchaseUnresolved("lamp"));
        // Pressing again clears the unresolved mark but reuses the same request id, so it counts
        // as a retry and not a new purchase.
        assertEquals(request, ClientShopState.pendingPurchase("lamp").requestId());
    }
}
