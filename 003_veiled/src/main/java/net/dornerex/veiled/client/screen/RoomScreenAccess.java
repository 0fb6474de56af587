package net.dornerex.veiled.client.screen;

import java.util.List;

import net.dornerex.veiled.client.screen.book.screen.BookPanelScreen;
import net.dornerex.veiled.client.screen.book.workspace.BookAndLettersPanel;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupIssuesScreen;
import net.dornerex.veiled.client.screen.setup.room.LobbyStatusScreen;
import net.dornerex.veiled.client.screen.setup.room.PrivateRoomScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.debug.client.DiagnosticWorkload;
import net.dornerex.veiled.network.payload.documents.BookReferencePayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPreviewProtocol;
import net.dornerex.veiled.network.view.reference.PublicReferenceContent;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.dornerex.veiled.network.view.reference.ReferenceKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Child screens of the private room that room code opens without reaching into their packages. */
public final class RoomScreenAccess {
    private RoomScreenAccess() {
    }

    /**
     * The unsaved draft shown as a public book. Without settings the draft has no match yet, so it
     * is keyed like the waiting room.
     */
    public static Screen preview(PrivateRoomScreen room, SetupPreviewProtocol.Result draft) {
        ReferenceKey key = new ReferenceKey(draft.epoch(), draft.publicSettings() == null
                ? BookReferencePayload.WAITING : draft.publicSettings().matchId());
        return preview(room, new PublicReferenceDocument(key, 0L,
                new PublicReferenceContent(draft.book(), draft.publicSettings(), List.of())));
    }

    public static Screen preview(PrivateRoomScreen room, PublicReferenceDocument document) {
        return new Preview(room, document);
    }

    public static Screen issues(PrivateRoomScreen room) {
        return RoomNavigation.child(room, new SetupIssuesScreen(room));
    }

    public static Screen lobbyStatus(Screen shell, Runnable onReturn) {
        return RoomNavigation.child(shell, new LobbyStatusScreen(shell, onReturn));
    }

    /** OTHER when the screen has no workload of its own as a room child. */
    public static DiagnosticWorkload childWorkload(Screen screen) {
        return BookAndLettersPanel.isLetterChild(screen) ? DiagnosticWorkload.LETTERS : DiagnosticWorkload.OTHER;
    }

    /** Read-only book over a fixed document; the game view stays empty as in the waiting room. */
    private static final class Preview extends BookPanelScreen {
        private final Screen back;

        Preview(Screen back, PublicReferenceDocument document) {
            super(Minecraft.getInstance().player::getMainArm, () -> null, document);
            this.back = back;
        }

        @Override
        public void onClose() {
            RoomNavigation.back(back);
        }
    }
}
