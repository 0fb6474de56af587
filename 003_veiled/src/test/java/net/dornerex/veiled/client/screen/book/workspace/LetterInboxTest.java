/*
 * Feeds ClientLetterInbox with room authorizations and reference documents through
 * ClientBookReferenceState, and with PlayerGameView updates. It then checks what
 * LettersWorkspaceController and ClientLetterPresentationStore build from the inbox. The helpers
 * authorize a room for an epoch, publish a book reference keyed by that epoch and MATCH, and build
 * game views whose win list and announcement titles vary. The tests cover letter ids and their
 * order, read marks that reset when content changes, and a snapshot that stays the same instance
 * when nothing changes. They also cover the snapshot's dependence on the reference and the room,
 * which history is accepted, and how the open order closes letters over capacity.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.payload.documents.BookReferencePayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicReferenceContent;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.dornerex.veiled.network.view.reference.ReferenceKey;
import net.dornerex.veiled.network.view.setup.room.RoomStage;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.dornerex.veiled.network.view.setup.roster.RosterConfigurationView;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.HumanoidArm;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The live inbox as ClientGameState and the room state feed it, and the workspace reading it. */
class LetterInboxTest {
    /**
     * MATCH is both the room's match and the reference key's match, so the room and the reference
     * line up. SELF is the viewing player in every game view.
     */
    static final UUID MATCH = UUID.randomUUID(), SELF = UUID.randomUUID();
    static final RolePublicView SEER = new RolePublicView("seer", "role.veiled.seer.name", "t", "a", "d", "GOOD", "VILLAGER", 1, 1, 1);
    /**
     * The store comes from get() and the inbox and reference state are used statically. All three
     * therefore keep their contents across tests unless reset() clears them.
     */
    final ClientLetterPresentationStore store = ClientLetterPresentationStore.get();

    @BeforeEach
    void reset() {
        ClientLetterInbox.clear();
        ClientBookReferenceState.clear();
        store.clear();
    }

    /**
     * This authorizes the room for the given epoch with MATCH active. A later call with a new
     * epoch replaces the authorization, and the inbox snapshot then empties.
     */
    static void room(UUID epoch) {
        ClientBookReferenceState.authorize(new RoomView(epoch, 1, WaitingMode.PRIVATE_ROOM, RoomStage.MATCH_ACTIVE,
                PlayerSurface.ACTIVE_PARTICIPANT, null, 0, 0, 0, 0, List.of(), null, MATCH, null));
    }

    /**
     * The reference is keyed by (epoch, MATCH). It only counts for a room authorized with the same
     * epoch, as the second test shows by getting three letters only after this call.
     */
    static void reference(UUID epoch) {
        BookReferenceView book = new BookReferenceView(1, new RosterConfigurationView(3, 1, 1, 1), List.of("seer"), List.of(), List.of(), List.of(SEER));
        ClientBookReferenceState.update(new BookReferencePayload(new PublicReferenceDocument(new ReferenceKey(epoch, MATCH), 1,
                new PublicReferenceContent(book, null, List.of()))));
    }

    /**
     * The single win string is part of the role letter's content. Each announcement title becomes
     * a PublicDeclaration in the third history list and a letter of its own.
     */
    static PlayerGameView game(UUID match, String win, String... announcements) {
        return new PlayerGameView(match, SELF, MatchPhase.FREE_DAY, 1, 0, SEER, List.of(win), true, false, 0, List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of(), null, null, null, null, null, null, null)
                .withHistory(List.of(), List.of(), Arrays.stream(announcements)
                        .map(title -> new PublicDeclaration(1, 1, title, "sub", "x")).toList());
    }

    static List<String> ids(List<LetterModel> models) {
        return models.stream().map(LetterModel::id).toList();
    }

    @Test
    void lettersOfTheMatchReachTheWorkspaceAndKeepReadMarksUntilTheirContentChanges() {
        UUID epoch = UUID.randomUUID();
        room(epoch);
        reference(epoch);
        LettersWorkspaceController workspace = new LettersWorkspaceController(store);
        assertTrue(ClientLetterInbox.acceptGame(game(MATCH, "win.a")));
        workspace.reconcileLetters();
        String rules = epoch + ":" + MATCH + ":rules";
        // The letters come in role, roster, rules order. The role id is prefixed with the match,
        // the rules id with epoch and match, and the roster id is bare.
        assertEquals(List.of(MATCH + ":role", "roster", rules), ids(workspace.models));
        store.markRead(workspace.models.getFirst());

        // Feeding an identical view reports no change and leaves the snapshot as the very same
        // list instance, not a rebuilt copy.
        List<LetterModel> built = ClientLetterInbox.snapshot();
        assertFalse(ClientLetterInbox.acceptGame(game(MATCH, "win.a")));
        assertSame(built, ClientLetterInbox.snapshot());

        // A new announcement title adds a letter after the others. It arrives unread and last in
        // the open order, while the role letter keeps its read mark.
        assertTrue(ClientLetterInbox.acceptGame(game(MATCH, "win.a", "title.b")));
        workspace.reconcileLetters();
        String announcement = MATCH + ":public_announcements:title.b";
        assertEquals(List.of(MATCH + ":role", "roster", rules, announcement), ids(workspace.models));
        assertFalse(store.state(MATCH + ":role").unread);
        assertTrue(store.state(announcement).unread);
        assertEquals(announcement, store.openOrder().getLast());

        // Changing the win list from "win.a" to "win.c" changes the role letter's content, so its
        // read mark is dropped.
        assertTrue(ClientLetterInbox.acceptGame(game(MATCH, "win.c", "title.b")));
        workspace.reconcileLetters();
        assertTrue(store.state(MATCH + ":role").unread);
    }

    @Test
    void snapshotWaitsForTheReferenceAndFollowsTheRoomAuthorization() {
        UUID epoch = UUID.randomUUID();
        room(epoch);
        ClientLetterInbox.acceptGame(game(MATCH, "win.a"));
        // A game view alone gives an empty snapshot until a matching reference arrives.
        // referencesChanged must then be called for the letters to appear.
        assertEquals(List.of(), ClientLetterInbox.snapshot());
        reference(epoch);
        ClientLetterInbox.referencesChanged();
        assertEquals(3, ClientLetterInbox.snapshot().size());
        // The authorization has not changed yet. A room with a new epoch reports a change and
        // empties the snapshot, because the reference no longer matches.
        assertFalse(ClientLetterInbox.authorizationChanged());
        room(UUID.randomUUID());
        assertTrue(ClientLetterInbox.authorizationChanged());
        assertEquals(List.of(), ClientLetterInbox.snapshot());
    }

    @Test
    void historyIsAcceptedOnlyForTheCurrentMatch() {
        UUID epoch = UUID.randomUUID();
        room(epoch);
        reference(epoch);
        // History is refused before any game view sets the current match, and refused for a
        // different match id.
        assertFalse(ClientLetterInbox.acceptHistory(game(MATCH, "win.a")));
        ClientLetterInbox.acceptGame(game(MATCH, "win.a"));
        assertFalse(ClientLetterInbox.acceptHistory(game(UUID.randomUUID(), "win.a", "title.b")));
        assertTrue(ClientLetterInbox.acceptHistory(game(MATCH, "win.a", "title.b")));
    }

    @Test
    void closedLettersLeaveTheOpenOrderAndOverCapacityTheOldestButThePreferredCloses() {
        List<LetterModel> models = List.of(new LetterModel("a", LetterKind.ROLE, List.of()),
                new LetterModel("b", LetterKind.ROSTER, List.of()), new LetterModel("c", LetterKind.RULES, List.of()));
        // The first reconcile reports all three ids. After "b" is closed, a repeat reports none
        // and "b" leaves the open order.
        assertEquals(List.of("a", "b", "c"), store.reconcile(models));
        // bringOpenToFront moves "a" to the end of the open order, so the last entry is the front.
        store.bringOpenToFront("a");
        assertEquals(List.of("b", "c", "a"), store.openOrder());
        store.state("b").close();
        assertEquals(List.of(), store.reconcile(models));
        assertEquals(List.of("c", "a"), store.openOrder());

        store.state("b").open();
        LettersWorkspaceController workspace = new LettersWorkspaceController(store);
        workspace.models = models;
        // 45 px wide leaves room for two open letters.
        workspace.layout(new UiRect(0, 0, 45, 400), new Font(), 800, 600, HumanoidArm.RIGHT, "c");
        assertTrue(store.state("a").closed);
        assertEquals(List.of("c", "b"), store.openOrder());
    }
}
