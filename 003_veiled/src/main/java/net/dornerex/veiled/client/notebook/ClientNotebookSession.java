/*
 * Keeps the client's notebook state for the current room session: editable drafts keyed by match,
 * notebook and page; outstanding read, edit and tear requests keyed by request id; and one pending
 * notebook opening tied to a screen. Reads, edits and tears are recorded as Pending and sent
 * through ClientParticipantRequests. receive matches each DocumentViewPayload to its Pending entry
 * or to the opening, then updates the draft or marks a conflict, resumes a queued tear, and opens
 * or refreshes the NotebookScreen. All state is dropped when the room session token changes, and a
 * navigation generation counter lets only the latest page turn update the screen.
 */
package net.dornerex.veiled.client.notebook;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.dornerex.veiled.client.network.ClientItemRequestIds;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.screen.notebook.NotebookScreen;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.network.payload.documents.DocumentViewPayload;
import net.dornerex.veiled.network.payload.documents.EditDocumentPayload;
import net.dornerex.veiled.network.payload.documents.RequestDocumentPayload;
import net.dornerex.veiled.network.payload.documents.TearOutPagePayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ClientNotebookSession {
  private record Key(
      UUID match,
      UUID notebook,
      int page
  ) {
  }

  /**
   * savedText is the text sent for an edit and null for a tear or read; navigation is true only
   * for reads; destinationSlot is -1 unless this is a tear.
   */
  private record Pending(
      Key key,
      UUID pageId,
      String savedText,
      boolean navigation,
      long generation,
      long revision,
      int destinationSlot,
      long sentAtNanos
  ) {
  }

  /**
   * page is the last server view adopted for this page, text is the local edit, and latest holds a
   * newer server view kept aside while conflict is set.
   */
  public static final class Draft {
    public DocumentViewPayload page;
    public String text;
    public ViewState viewState;
    public boolean failed;
    public boolean conflict;
    public DocumentViewPayload latest;

    private Draft(DocumentViewPayload page) {
      this.page = page;
      text = page.text();
    }

    public boolean dirty() {
      return !text.equals(page.text());
    }

    public record ViewState(
        int cursor,
        int anchor,
        double scroll,
        boolean focused
    ) {
    }
  }

  private static final Map<Key, Draft> drafts = new HashMap<>();
  private static final Map<UUID, Pending> pending = new HashMap<>();
  /**
   * Room session token that the drafts and requests belong to; checkOwner clears everything when
   * the token differs.
   */
  private static ClientRoomSession.Token owner;
  private static UUID openingId;
  private static UUID openingNotebook;
  private static Screen openingScreen;
  /**
   * Generation counter incremented by read and clear; each read stores the new value, so only the
   * most recent read matches it.
   */
  private static long navigation;
  /**
   * Page the user asked to tear out, held while a save of that page is still outstanding.
   */
  private static Key tearIntent;

  private static final long OUTCOME_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(10);

  private ClientNotebookSession() {
  }

  public static void opening(
      UUID requestId,
      UUID notebook,
      Screen screen
  ) {
    checkOwner();
    openingId = requestId;
    openingNotebook = notebook;
    openingScreen = screen;
  }

  private static void checkOwner() {
    if (!ClientRoomSession.token()
        .equals(owner)) {
      clear();
      owner = ClientRoomSession.token();
    }
  }

  public static void cancelOpening(Screen screen) {
    if (openingScreen == screen) {
      openingId = null;
      openingNotebook = null;
      openingScreen = null;
    }
  }

  /**
   * Only edits and tears count here; page reads for the same page are ignored.
   */
  public static boolean pending(DocumentViewPayload page) {
    var key = new Key(
        page.matchId(),
        page.notebookId(),
        page.page()
    );

    return pending.values()
        .stream()
        .anyMatch(value -> value.key().equals(key) && !value.navigation());
  }

  /**
   * True once an edit or tear for this page has waited ten seconds or more without a response.
   */
  public static boolean outcomeUnknown(DocumentViewPayload page) {
    var key = new Key(
        page.matchId(),
        page.notebookId(),
        page.page()
    );

    return pending.values()
        .stream()
        .anyMatch(
            value -> value.key().equals(key) && !value.navigation()
                && System.nanoTime() - value.sentAtNanos()
                >= OUTCOME_TIMEOUT_NANOS
        );
  }

  /**
   * Resends the stalled edit or tear under the same request id; a null savedText selects the tear
   * payload.
   */
  public static void retry(DocumentViewPayload page) {
    var key = new Key(
        page.matchId(),
        page.notebookId(),
        page.page()
    );

    var entry = pending.entrySet()
        .stream()
        .filter(
            value -> value.getValue().key().equals(key) && !value.getValue().navigation()
        )
        .findFirst()
        .orElse(null);

    if (entry == null || !outcomeUnknown(page))
      return;

    var request = entry.getValue();
    // The fresh send time makes outcomeUnknown false again for the next ten seconds.
    pending.put(
        entry.getKey(),
        new Pending(
            key,
            request.pageId(),
            request.savedText(),
            false,
            request.generation(),
            request.revision(),
            request.destinationSlot(),
            System.nanoTime()
        )
    );

    if (request.savedText() != null) {
      ClientParticipantRequests.send(
          RequestDeferredPayload.Family.DOCUMENT_EDIT,
          key.match(),
          entry.getKey(),
          new EditDocumentPayload(
              key.match(),
              entry.getKey(),
              key.notebook(),
              key.page(),
              request.revision(),
              request.savedText()
          )
      );
    } else {
      ClientParticipantRequests.send(
          RequestDeferredPayload.Family.DOCUMENT_TEAR,
          key.match(),
          entry.getKey(),
          new TearOutPagePayload(
              key.match(),
              entry.getKey(),
              key.notebook(),
              key.page(),
              request.destinationSlot(),
              request.revision()
          )
      );
    }
  }

  public static void closed(DocumentViewPayload page) {
    var key = new Key(
        page.matchId(),
        page.notebookId(),
        page.page()
    );

    // Closing the page abandons a tear that was only queued; a tear already sent stays pending.
    if (key.equals(tearIntent))
      tearIntent = null;
  }

  public static boolean tearing(DocumentViewPayload page) {
    var key = new Key(
        page.matchId(),
        page.notebookId(),
        page.page()
    );

    // True while a tear is queued or a pending non-read request with null savedText (a tear) is
    // outstanding for this page.
    return key.equals(tearIntent) || pending.values()
        .stream()
        .anyMatch(
            value -> value.key().equals(key) && !value.navigation()
                && value.savedText() == null
        );
  }

  public static void clear() {
    drafts.clear();
    pending.clear();
    openingId = null;
    openingNotebook = null;
    openingScreen = null;
    tearIntent = null;
    navigation++;
  }

  public static void read(
      DocumentViewPayload page,
      int target
  ) {
    var current = new Key(
        page.matchId(),
        page.notebookId(),
        page.page()
    );

    // Turning to another page abandons a queued tear of the current page.
    if (current.equals(tearIntent) && target != page.page())
      tearIntent = null;

    var request = UUID.randomUUID();
    var key = new Key(
        page.matchId(),
        page.notebookId(),
        target
    );

    // The read takes ++navigation as its generation, which makes it the current read.
    pending.put(
        request,
        new Pending(
            key,
            null,
            null,
            true,
            ++navigation,
            0L,
            -1,
            System.nanoTime()
        )
    );

    ClientParticipantRequests.send(
        RequestDeferredPayload.Family.DOCUMENT_READ,
        page.matchId(),
        request,
        new RequestDocumentPayload(
            page.matchId(),
            request,
            page.notebookId(),
            target
        )
    );
  }

  /**
   * Records an edit (non-null savedText) or a tear (null text, a slot) without sending it; callers
   * send the payload themselves under the same request id.
   */
  public static void mutation(
      UUID request,
      DocumentViewPayload page,
      String savedText,
      int destinationSlot
  ) {
    var key = new Key(
        page.matchId(),
        page.notebookId(),
        page.page()
    );

    // A new attempt clears the failure flag left by a previous rejection.
    var draft = drafts.get(key);
    if (draft != null)
      draft.failed = false;

    pending.put(
        request,
        new Pending(
            key,
            page.pageId(),
            savedText,
            false,
            navigation,
            page.revision(),
            destinationSlot,
            System.nanoTime()
        )
    );
  }

  public static void tear(Draft draft) {
    var key = new Key(
        draft.page.matchId(),
        draft.page.notebookId(),
        draft.page.page()
    );

    tearIntent = key;
    // If an edit or tear is already outstanding for the page, the tear waits and is resumed by
    // receive when that outcome arrives.
    if (!pending(draft.page))
      continueTear(
          Minecraft.getInstance(),
          key,
          draft
      );
  }

  private static void continueTear(
      Minecraft client,
      Key key,
      Draft draft
  ) {
    // The tear is dropped if the intent changed, the notebook screen no longer shows this page, or
    // there is no player.
    if (!key.equals(tearIntent) || !(client.gui.screen() instanceof NotebookScreen notebook) || !notebook.showing(
        key.match(),
        key.notebook(),
        key.page()
    ) || client.player == null) {
      tearIntent = null;
      return;
    }

    var request = ClientItemRequestIds.create();
    if (draft.dirty()) {
      mutation(
          request,
          draft.page,
          draft.text,
          -1
      );

      ClientParticipantRequests.send(
          RequestDeferredPayload.Family.DOCUMENT_EDIT,
          key.match(),
          request,
          new EditDocumentPayload(
              key.match(),
              request,
              key.notebook(),
              key.page(),
              draft.page.revision(),
              draft.text
          )
      );

      return;
    }

    int slot = -1;
    // Picks the first empty slot among inventory slots 0 to 8; for example, with slots 0 and 1
    // filled and slot 2 empty, slot becomes 2.
    for (int i = 0; i < 9; i++) {
      if (client.player.getInventory()
          .getItem(i)
          .isEmpty()) {
        slot = i;
        break;
      }
    }

    // With no free slot, the draft is marked failed and nothing is sent.
    if (slot < 0) {
      draft.failed = true;
      tearIntent = null;
      return;
    }

    mutation(
        request,
        draft.page,
        null,
        slot
    );

    ClientParticipantRequests.send(
        RequestDeferredPayload.Family.DOCUMENT_TEAR,
        key.match(),
        request,
        new TearOutPagePayload(
            key.match(),
            request,
            key.notebook(),
            key.page(),
            slot,
            draft.page.revision()
        )
    );
  }

  public static void receive(
      Minecraft client,
      DocumentViewPayload page
  ) {
    checkOwner();

    var view = ClientGameState.view();
    // Pages for another match, or those arriving with no game view, are ignored.
    if (view == null || !view.matchId().equals(page.matchId()))
      return;

    var key = new Key(
        page.matchId(),
        page.notebookId(),
        page.page()
    );

    // The page opens a screen only if it answers the recorded opening request for the same
    // notebook and the opening screen is still shown.
    boolean open = page.requestId()
        .equals(openingId) && page.notebookId()
        .equals(openingNotebook)
        && client.gui.screen() == openingScreen;

    var request = pending.get(page.requestId());
    // Anything not matching the opening or a pending request for the same key is discarded; past
    // this point, when open is false, request is non-null.
    if (!open && (request == null || !request.key()
        .equals(key)))
      return;

    if (request != null && request.key()
        .equals(key))
      pending.remove(page.requestId());

    if (open) {
      openingId = null;
      openingNotebook = null;
      openingScreen = null;
    }

    // Rejected edits or tears mark the draft failed; a stale-revision rejection also marks a
    // conflict and re-reads the page to fetch the server's current view.
    if (!page.accepted()) {
      var failed = drafts.get(key);
      if (failed != null && request != null && !request.navigation()) {
        failed.failed = true;

        if (page.failure() == DocumentViewPayload.Failure.STALE_REVISION) {
          failed.conflict = true;
          read(
              failed.page,
              failed.page.page()
          );
        }
      }

      if (key.equals(tearIntent))
        tearIntent = null;

      return;
    }

    // An accepted edit or tear drops outstanding reads of the same page.
    if (request != null && !request.navigation())
      pending.entrySet()
          .removeIf(
              value -> value.getValue().navigation() && value.getValue()
                  .key()
                  .equals(key)
          );

    var draft = drafts.get(key);
    if (draft == null) {
      draft = new Draft(page);
      drafts.put(
          key,
          draft
      );
    } else if (draft.conflict && request != null && request.navigation()) {
      draft.latest = page;
    } else if (request != null && request.savedText() != null) {
      // If the server's page id differs from the one edited, the response is a conflict; otherwise
      // it is adopted only if its revision is not older.
      if (!request.pageId()
          .equals(page.pageId())) {
        draft.conflict = true;
        draft.latest = page;
      } else if (draft.page.pageId()
          .equals(page.pageId()) && page.revision() >= draft.page.revision()) {
        // Text is replaced only if the user has not typed since the save; for example, saved "abc"
        // with draft still "abc" takes the server text, while a draft of "abcd" keeps the user's
        // text.
        if (draft.text.equals(request.savedText()))
          draft.text = page.text();

        draft.page = page;
      }
    } else if (!draft.dirty() && (draft.page.pageId()
        .equals(page.pageId()) ? page.revision() >= draft.page.revision() : !page.attached())) {
      draft.page = page;
      draft.text = page.text();
    } else if (request != null && request.navigation() && draft.dirty() && (!draft.page.pageId()
        .equals(page.pageId()) || page.revision() > draft.page.revision())) {
      draft.conflict = true;
      draft.latest = page;
    }

    if (request != null && !request.navigation() && key.equals(tearIntent)) {
      // A tear response or a conflict ends the intent; an accepted save continues the queued tear.
      if (request.savedText() == null || draft.conflict)
        tearIntent = null;
      else
        continueTear(
            client,
            key,
            draft
        );
    }

    if (open) {
      client.gui.setScreen(new NotebookScreen(draft));
    } else if (client.gui.screen() instanceof NotebookScreen notebook && notebook.showingNotebook(
        key.match(),
        key.notebook()
    ) && (request.navigation() && request.generation() == navigation || !request.navigation() && notebook.showing(
        key.match(),
        key.notebook(),
        key.page()
    )))
      notebook.update(draft);
  }
}
