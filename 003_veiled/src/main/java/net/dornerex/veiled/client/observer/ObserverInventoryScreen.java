/*
 * Shows an observer's seating diagram in an inventory-style screen and holds the grimoire data
 * drawn into it. The data is used only while the menu's opening data still matches the client's
 * room epoch, match and observer session. receive checks each grimoire payload against that
 * opening data and against the held revisions. It then replaces the display model and passes the
 * public view on to the audience state. grimoire() hides the model once that association lapses,
 * and containerTick closes the screen when it does.
 */
package net.dornerex.veiled.client.observer;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.client.screen.diagram.ObserverSeating;
import net.dornerex.veiled.client.screen.inventory.HotbarInventoryScreen;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientObserverView;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.payload.observer.ObserverGrimoirePayload;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.server.item.inventory.ObserverInventoryMenu;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public final class ObserverInventoryScreen extends HotbarInventoryScreen<ObserverInventoryMenu> {
    private final ObserverSeating seating = new ObserverSeating();
    /**
     * Null until the first accepted payload arrives; each accepted payload replaces the whole
     * model rather than merging into it.
     */
    private GrimoireDisplayModel grimoire;

    public ObserverInventoryScreen(ObserverInventoryMenu menu, Player player, Component title) { super(menu, player, title); }

    @Override protected void initVeiledWidgets() {}
    @Override protected void extractVeiledBackground(GuiGraphicsExtractor graphics, int mx, int my, float a) {
        ClientObserverView view = ClientAudienceState.view();
        // The diagram is given the region from (8, 20) to (width - 8, height - 48). Nothing is
        // drawn while the client has no observer view.
        if (view != null) seating.render(graphics, minecraft, view.match(), grimoire(), 8, 20, width - 8, height - 48, mx, my);
    }
    /**
     * Left empty so that clicks on slots in this screen have no effect.
     */
    @Override protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {}

    /**
     * Returns null as soon as the association lapses, even while a model is still held, so data
     * from an earlier room, match or session is not drawn.
     */
    public GrimoireDisplayModel grimoire() { return currentAssociation() ? grimoire : null; }
    void receive(ObserverGrimoirePayload next) {
        ObserverInventoryMenu.OpeningData data = menu.openingData();
        PublicMatchView publicView = next.publicView();
        // Rejects payloads for another request, epoch, session or match, and any whose grimoire or
        // public revision is older than the held one. Equal revisions pass and replace the model.
        // Example: with grimoire 5 and public 7 held, a 5/6 payload is dropped and a 6/7 payload
        // is accepted.
        if (!currentAssociation() || !data.requestId().equals(next.requestId()) || !data.roomEpoch().equals(next.roomEpoch())
                || !data.observerSessionId().equals(next.observerSessionId()) || !data.matchId().equals(publicView.matchId())
                || grimoire != null && (next.grimoireRevision() < grimoire.revision() || publicView.revision() < grimoire.publicRevision())) return;
        // Collectors.toMap throws IllegalStateException if two players in the view share an id.
        Map<UUID, String> names = publicView.players().stream().collect(Collectors.toMap(PlayerPublicView::id, PlayerPublicView::name));
        grimoire = new GrimoireDisplayModel(publicView.matchId(), names, next.grimoire().grimoire(), next.grimoireRevision(), publicView.revision());
        // The public view reaches the audience state only from a payload that passed every check
        // above.
        ClientAudienceState.receive(publicView);
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Checked on every tick, so the screen closes within one tick of the room, match or
        // session changing.
        if (!currentAssociation()) onClose();
    }

    /**
     * roomEpoch is compared with equals and must be non-null in the opening data. Match and
     * session use Objects.equals, so null on both sides counts as a match.
     */
    private boolean currentAssociation() {
        ObserverInventoryMenu.OpeningData data = menu.openingData();
        return ClientAudienceState.inObservedMatch() && ClientRoomState.view() != null
                && data.roomEpoch().equals(ClientRoomState.view().roomEpoch())
                && Objects.equals(data.matchId(), ClientAudienceState.matchId())
                && Objects.equals(data.observerSessionId(), ClientAudienceState.observerSessionId());
    }
}
