// Stand-in for the Minecraft client's ConnectScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Shown while connecting to a server; holds where the connection goes. */
public class ConnectScreen extends Screen {
    private static Connector connector = (minecraft, address, parent) -> { };
    private final Screen parent;
    private final ServerAddress address;
    private final ServerData server;

    private ConnectScreen(Screen parent, ServerAddress address, ServerData server) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.address = address;
        this.server = server;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server,
            boolean quickPlay, TransferState transferState) {
        minecraft.gui.setScreen(new ConnectScreen(parent, address, server));
        connector.connect(minecraft, address, parent);
    }

    /** What connects the client to the address once the screen shows (the host's network). */
    public static void setConnector(Connector value) {
        connector = value;
    }

    /** Connects the client to a server's address; the parent is where a failure returns to. */
    public interface Connector {
        void connect(Minecraft minecraft, ServerAddress address, Screen parent);
    }

    public ServerData server() {
        return server;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> minecraft.gui.setScreen(parent))
                .bounds(width / 2 - 100, height / 4 + 132, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, height / 2 - 50, 0xFFFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
