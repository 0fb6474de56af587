/*
 * Lists published cartography catalogue entries as a paged, searchable button list, and replaces
 * that list with a read-only CartographyPanel once the chosen document has loaded. Selecting a row
 * asks ClientCartographyCatalogueState to open it. tick then polls that shared state for a changed
 * failure, the loaded document and a new revision, and rebuilds the widgets on each change. While
 * a document is shown, init, tick, rendering and closing all go to the panel, and onClose first
 * returns to the list before it closes the shell. In embedded mode the number of rows and a
 * scrollable warning block under them come from bodyLayout instead of the plain screen height.
 */
package net.dornerex.veiled.client.screen.cartography.viewer;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.client.cartography.ClientCartographyCatalogueState;
import net.dornerex.veiled.client.screen.ReferencePanel;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.network.view.cartography.CartographyCatalogueEntry;
import net.dornerex.veiled.network.view.cartography.CartographyDocumentKey;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public final class PublishedCartographyBrowser extends ReferencePanel {
   private final Screen shell;
   private int page;
   private String query = "";
   private CartographyDocumentKey selected;
   private CartographyPanel document;
   private long revision = -1L;
   private String failure;
   private final CartographyCatalogueModel catalogue = new CartographyCatalogueModel();
   private String selectedVersion = "";
   private boolean embedded;
   private int warningTop;
   private int warningLines;
   private int warningOffset;
   private int capacity;
   private List<FormattedCharSequence> warning = List.of();

   /**
    * Keeps the bottom 24 pixels for the paging row and fits as many warning lines as still leave
    * room for one list row (top at 40, a 24-pixel button row and one text line). Capacity counts
    * 42-pixel rows in what is left, and is 0 if even one does not fit. Example: height 200, line
    * height 9 and 5 warnings give space 95 and 5 lines, so warningTop is 127, listBottom is 123,
    * spare is 50 and capacity is 2. With no warnings, listBottom is height - 24.
    */
   static BodyLayout bodyLayout(int height, int lineHeight, int warningCount) {
      int warningSpace = Math.max(0, height - 24 - 4 - (40 + 24 + lineHeight) - 4);
      int lines = Math.min(warningCount, warningSpace / lineHeight);
      int top = height - 24 - (lines == 0 ? 0 : 4 + lines * lineHeight);
      int bottom = lines == 0 ? height - 24 : top - 4;
      int spare = bottom - 40 - 24 - lineHeight;
      return new BodyLayout(bottom, top, lines, spare < 0 ? 0 : 1 + spare / 42);
   }

   /**
    * Sets embedded before init so that pageSize and the warning layout use bodyLayout; nothing
    * here clears the flag again.
    */
   public void initInBody(int width, int bodyHeight) {
      embedded = true;
      init(width, bodyHeight);
   }

   public PublishedCartographyBrowser(Screen shell) {
      super(Component.translatable("screen.veiled.room.maps"));
      this.shell = shell;
   }

   /**
    * Standalone mode fits 42-pixel rows below a 72-pixel margin and always shows at least 1 row;
    * embedded mode uses the capacity from bodyLayout, which can be 0.
    */
   private int pageSize() {
      if (!embedded) {
         return Math.max(1, (this.height - 72) / 42);
      } else {
         return this.capacity;
      }
   }

   @Override
   protected void init() {
      // With a document open, only the panel is laid out and registered, so the search box, row
      // buttons and paging buttons are all absent.
      if (this.document != null) {
         if (embedded) {
            document.initInBody(this.width, this.height);
         } else {
            document.init(this.width, this.height);
         }
         this.addWidget(document);
      } else {
         EditBox search = new EditBox(this.font, 12, 12, Math.max(1, this.width - 24), 20,
            Component.translatable("screen.veiled.settings.search"));
         search.setValue(this.query);
         this.addRenderableWidget(search);
         // Any edit returns to the first page and rebuilds the widgets. Because the rebuild
         // replaces this EditBox, the loop then focuses the new box and puts the cursor back where
         // it was, so typing is not interrupted.
         search.setResponder(value -> {
            this.query = value;
            this.page = 0;
            int cursor = search.getCursorPosition();
            this.rebuildWidgets();

            for (GuiEventListener child : this.children()) {
               if (child instanceof EditBox field) {
                  this.setFocused(field);
                  field.setCursorPosition(cursor);
                  field.setHighlightPos(cursor);
                  break;
               }
            }
         });
         // Refreshes the catalogue model from the shared state on every init, so the rows match
         // the latest entries before they are filtered by the query.
         this.catalogue.update(ClientCartographyCatalogueState.entries());
         List<CartographyCatalogueEntry> entries = this.catalogue.rows(this.query);
         // A warning appears only while a selection is still waiting for its document. It shows
         // the failure key if one is set, otherwise the loading key, wrapped to the width of the
         // list.
         this.warning = this.selected == null || ClientCartographyCatalogueState.document(this.selected) != null
            ? List.of()
            : this.font.split(
               Component.translatable(
                  ClientCartographyCatalogueState.failure() == null
                     ? "screen.veiled.setup.loading"
                     : ClientCartographyCatalogueState.failure()
               ),
               Math.max(1, this.width - 24)
            );
         BodyLayout body = bodyLayout(this.height, this.font.lineHeight, this.warning.size());
         // Standalone mode keeps every warning line; embedded mode keeps only the lines bodyLayout
         // could fit.
         this.warningLines = this.embedded ? body.warningLines() : this.warning.size();
         // Clamps the scroll offset so the warning subList taken during rendering stays in range
         // after the message gets shorter.
         this.warningOffset = Math.clamp(this.warningOffset, 0, Math.max(0, this.warning.size() - this.warningLines));
         this.warningTop = body.warningTop();
         this.capacity = body.capacity();
         int size = this.pageSize();
         // Pulls the page back to the last page that exists. For example, 10 entries at 4 per page
         // give a last page of (10 - 1) / 4 = 2. With a size of 0 the page stays 0 and no rows are
         // shown.
         this.page = size == 0 ? 0 : Math.min(this.page, Math.max(0, (entries.size() - 1) / size));
         int y = 40;

         for (CartographyCatalogueEntry entry : entries.stream().skip((long)this.page * this.pageSize()).limit(this.pageSize()).toList()) {
            // When the entry has a family, the button is narrowed by 116 instead of 24 pixels to
            // leave room for the versions button at width - 100.
            Button button = this.addRenderableWidget(
               Button.builder(
                     Component.literal(entry.displayName() + (entry.versionLabel().isEmpty() ? "" : " · " + entry.versionLabel())),
                     ignored -> {
                        // Records the chosen version label and document key, resets the warning
                        // scroll and requests the document; tick swaps in the panel once the
                        // document arrives.
                        this.selectedVersion = entry.versionLabel();
                        this.selected = entry.document();
                        this.warningOffset = 0;
                        ClientCartographyCatalogueState.open(this.selected);
                        this.rebuildWidgets();
                     }
                  )
                  .bounds(12, y, Math.max(1, this.width - (entry.family() == null ? 24 : 116)), 20)
                  .build()
            );
            // Entries without a document are listed but cannot be opened.
            button.active = entry.document() != null;
            if (entry.family() != null) {
               // Steps the catalogue to the entry's next version and rebuilds. The button is
               // active only when there is more than one version to cycle through.
               this.addRenderableWidget(Button.builder(Component.translatable("hosting.veiled.versions"), ignored -> {
                     this.catalogue.nextVersion(entry);
                     this.rebuildWidgets();
                  }).bounds(this.width - 100, y, 88, 20).build()).active = this.catalogue.versions(entry).size() > 1;
            }

            y += 42;
         }

         this.addRenderableWidget(Button.builder(Component.literal("<"), ignored -> {
            this.page = Math.max(0, this.page - 1);
            this.rebuildWidgets();
         }).bounds(12, this.height - 24, 28, 20).build());
         // The page number is not capped here; the rebuild's init clamps it to the last page.
         this.addRenderableWidget(Button.builder(Component.literal(">"), ignored -> {
            this.page++;
            this.rebuildWidgets();
         }).bounds(this.width - 40, this.height - 24, 28, 20).build());
         // Offers a retry that repeats the open request, but only while a selection is pending and
         // the shared state reports a failure.
         if (this.selected != null && ClientCartographyCatalogueState.failure() != null) {
            this.addRenderableWidget(
               Button.builder(
                     Component.translatable("screen.veiled.setup.retry"), ignored -> ClientCartographyCatalogueState.open(this.selected)
                  )
                  .bounds(this.width / 2 - 60, this.height - 24, 120, 20)
                  .build()
            );
         }
      }
   }

   @Override
   public void tick() {
      if (this.document != null) {
         this.document.tick();
      } else {
         // A change in the failure text rebuilds the widgets so that the warning and the retry
         // button follow it.
         String nextFailure = ClientCartographyCatalogueState.failure();
         if (!Objects.equals(this.failure, nextFailure)) {
            this.failure = nextFailure;
            this.warningOffset = 0;
            this.rebuildWidgets();
         }

         if (this.selected != null) {
            CartographyDefinition book = ClientCartographyCatalogueState.document(this.selected);
            if (book != null) {
               // Wraps the loaded definition for the panel: it opens on the book's base page, uses
               // the selected key as its identity, has no world position, disallows annotations
               // and does not remember pages.
               this.document = new CartographyPanel(new CartographyViewSource() {
                  @Override
                  public CartographyDefinition document() {
                     return book;
                  }

                  @Override
                  public String initialPageId() {
                     return book.basePageId();
                  }

                  @Override
                  public String identity() {
                     return PublishedCartographyBrowser.this.selected.toString();
                  }

                  @Override
                  public net.dornerex.veiled.client.screen.cartography.viewer.CartographyViewSource.WorldPosition worldPosition() {
                     return null;
                  }

                  @Override
                  public boolean allowAnnotations() {
                     return false;
                  }

                  @Override
                  public boolean available() {
                     return true;
                  }

                  @Override
                  public void rememberPage(String page) {
                  }
               }, this, this.shell);
               // The rebuild runs init's document branch; returning here skips the revision check,
               // which only matters for the list.
               this.rebuildWidgets();
               return;
            }
         }

         // A new catalogue revision rebuilds the rows, and with them calls catalogue.update again.
         if (this.revision != ClientCartographyCatalogueState.revision()) {
            this.revision = ClientCartographyCatalogueState.revision();
            this.rebuildWidgets();
         }
      }
   }

   @Override
   public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
   }

   @Override
   public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
      // Warning scrolling only happens in embedded list mode when the message has more lines than
      // are shown; every other scroll is handled by the superclass.
      if (this.embedded && this.document == null && this.warningLines > 0 && this.warning.size() > this.warningLines) {
         if (x >= 12.0 && x < this.width - 12 && y >= this.warningTop && y < this.height - 24 && vertical != 0.0) {
            // Scrolling up moves the window one line toward the start, scrolling down one line
            // toward the end, kept within 0 to size - warningLines.
            this.warningOffset = Math.clamp(this.warningOffset + (vertical > 0.0 ? -1 : 1), 0, this.warning.size() - this.warningLines);
            return true;
         } else {
            return super.mouseScrolled(x, y, horizontal, vertical);
         }
      } else {
         return super.mouseScrolled(x, y, horizontal, vertical);
      }
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
      if (this.document != null) {
         this.document.extractRenderState(g, mouseX, mouseY, delta);
         if (!this.embedded && !this.selectedVersion.isEmpty()) {
            g.text(this.font, Component.literal(this.selectedVersion), 12, 12, -1, false);
         }
      } else {
         // The superclass draws the widgets; the status text for each row is then drawn over the
         // same page slice that init used.
         super.extractRenderState(g, mouseX, mouseY, delta);
         List<CartographyCatalogueEntry> entries = this.catalogue.rows(this.query);
         int top = 64;

         for (CartographyCatalogueEntry e : entries.stream().skip((long)this.page * this.pageSize()).limit(this.pageSize()).toList()) {
            // Status precedence: no document means no preview, then incompatible, then browse-only
            // when the package is unavailable, otherwise selected or published.
            MutableComponent text = Component.translatable(
               e.document() == null
                  ? "screen.veiled.catalogue.no_preview"
                  : (
                     !e.compatible()
                        ? "screen.veiled.catalogue.incompatible"
                        : (
                           !e.packageAvailable()
                              ? "screen.veiled.catalogue.browse_only"
                              : (e.selected() ? "screen.veiled.catalogue.selected" : "screen.veiled.catalogue.published")
                        )
                  )
            );
            g.text(this.font, text, 12, top, -5592406, false);
            top += 42;
         }

         if (this.embedded) {
            int lineY = this.warningTop;

            // Draws only the visible window of the warning, starting at the scroll offset.
            for (FormattedCharSequence line : this.warning.subList(this.warningOffset, this.warningOffset + this.warningLines)) {
               g.text(this.font, line, 12, lineY, -1, false);
               lineY += this.font.lineHeight;
            }

            // When the warning is truncated, hovering over its area shows the full message as a
            // tooltip.
            if (this.warning.size() > this.warningLines && mouseX >= 12 && mouseX < this.width - 12 && mouseY >= this.warningTop && mouseY < this.height - 24) {
               g.setTooltipForNextFrame(
                  this.font,
                  Component.translatable(
                     ClientCartographyCatalogueState.failure() == null
                        ? "screen.veiled.setup.loading"
                        : ClientCartographyCatalogueState.failure()
                  ),
                  mouseX,
                  mouseY
               );
            }
         } else if (this.selected != null && ClientCartographyCatalogueState.document(this.selected) == null) {
            // In standalone mode the pending message is drawn as a single line just above the
            // paging row.
            g.text(
               this.font,
               Component.translatable(
                  ClientCartographyCatalogueState.failure() == null
                     ? "screen.veiled.setup.loading"
                     : ClientCartographyCatalogueState.failure()
               ),
               12,
               this.height - 40,
               -1,
               false
            );
         }
      }
   }

   @Override
   public void onClose() {
      // From a document or a pending selection, the first close returns to the list and cancels
      // the request; a close from the plain list closes the shell.
      if (this.document == null && this.selected == null) {
         this.shell.onClose();
      } else {
         this.document = null;
         this.selected = null;
         ClientCartographyCatalogueState.cancel();
         this.rebuildWidgets();
      }
   }

   /**
    * Drops only a pending selection, so an open document survives; the catalogue request is
    * cancelled in either case.
    */
   public void leave() {
      if (this.selected != null && this.document == null) {
         this.selected = null;
      }

      ClientCartographyCatalogueState.cancel();
   }

   /**
    * warningTop is the y of the first warning line, warningLines how many lines fit, capacity the
    * number of list rows, and listBottom the y where the list area ends.
    */
   record BodyLayout(int listBottom, int warningTop, int warningLines, int capacity) {
   }
}
