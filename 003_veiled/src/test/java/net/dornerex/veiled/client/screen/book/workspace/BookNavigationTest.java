/*
 * Drives BookNavigationController the way a book panel does: restore a saved position from
 * ClientLetterPresentationStore, call ensureSelection against a BookReferenceView, then open
 * roles, turn pages and clamp them. The first test hands a snapshot to a second controller through
 * the store. It then checks that the chapter, role and clamped page survive, and that clearing the
 * store sends a new controller back to the terminology chapter. The other two tests cover what
 * selectChapter, selectRole and openRole refuse or reset, and how followSelection and clampPage
 * keep the role-list page valid.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.setup.roster.RosterConfigurationView;
import org.junit.jupiter.api.Test;

/** Role-book navigation in the order BookAndLettersPanel drives it. */
class BookNavigationTest {
    /**
     * The first test expects opening "imp" to put the controller in the INSTIGATOR chapter, which
     * matches this view's last group string.
     */
    static final RolePublicView IMP = new RolePublicView("imp", "role.veiled.imp.name", "t", "a", "d", "BAD", "INSTIGATOR", 1, 1, 1);
    /**
     * The roles are LetterInboxTest.SEER and IMP. The last test takes the villager chapter's first
     * two entries and expects the seer's selection to follow the second one.
     */
    static final BookReferenceView BOOK = new BookReferenceView(1, new RosterConfigurationView(3, 1, 1, 1), List.of("imp"),
            List.of(), List.of(), List.of(LetterInboxTest.SEER, IMP));

    @Test
    void positionSavedOnRemovalIsRestoredAndPulledIntoRangeByTheNextPanel() {
        ClientLetterPresentationStore store = new ClientLetterPresentationStore();
        BookNavigationController first = new BookNavigationController();
        // The store is new, so this restores whatever position it starts with. The assertion below
        // shows that ensureSelection then picks the terminology section entry.
        first.restore(store.bookPosition);
        first.ensureSelection(BOOK);
        assertEquals("section:terminology", first.selectedRoleId);
        assertTrue(first.openRole(BOOK, "imp"));
        // Two forward turns of the detail page. The later clampPage(true, 2) allows only pages 0
        // and 1, so the restored controller ends on page 1.
        first.turnPage(true, true);
        first.turnPage(true, true);
        // The snapshot is what outlives this controller. The next controller only sees what was
        // stored here.
        store.bookPosition = first.snapshot();

        BookNavigationController next = new BookNavigationController();
        next.restore(store.bookPosition);
        next.ensureSelection(BOOK);
        next.clampPage(true, 2);
        assertEquals(RoleBookSection.INSTIGATOR, next.chapter);
        assertEquals("imp", next.selectedRole(BOOK).id());
        assertEquals(1, next.detailPage);

        // Clearing the store also resets bookPosition, so restoring from it yields the default
        // TERMINOLOGY chapter.
        store.clear();
        BookNavigationController fresh = new BookNavigationController();
        fresh.restore(store.bookPosition);
        assertEquals(RoleBookSection.TERMINOLOGY, fresh.chapter);
    }

    @Test
    void chapterAndRoleChangesResetTheirPagesAndUnknownIdsAreRefused() {
        BookNavigationController navigation = new BookNavigationController();
        navigation.roleListPage = 2;
        // TERMINOLOGY is already the chapter, so selectChapter reports no change and leaves the
        // list page at 2.
        assertFalse(navigation.selectChapter(RoleBookSection.TERMINOLOGY));
        assertEquals(2, navigation.roleListPage);
        // Switching chapter clears the selected role and resets the list page to 0, so
        // ensureSelection must run again to pick the chapter's section entry.
        assertTrue(navigation.selectChapter(RoleBookSection.VILLAGER));
        assertNull(navigation.selectedRoleId);
        assertEquals(0, navigation.roleListPage);
        navigation.ensureSelection(BOOK);
        assertEquals("section:villager", navigation.selectedRoleId);

        navigation.detailPage = 3;
        // Re-selecting the id that is already selected reports false. Choosing another role
        // reports true and resets the detail page from 3 to 0.
        assertFalse(navigation.selectRole("section:villager"));
        assertTrue(navigation.selectRole("seer"));
        assertEquals(0, navigation.detailPage);

        // An id the book does not know is refused and the current selection stays. A "term:" id
        // switches the chapter to TERMINOLOGY.
        assertFalse(navigation.openRole(BOOK, "nobody"));
        assertEquals("seer", navigation.selectedRoleId);
        assertTrue(navigation.openRole(BOOK, "term:neighbour"));
        assertEquals(RoleBookSection.TERMINOLOGY, navigation.chapter);
    }

    @Test
    void roleListFollowsTheSelectionAndPagesStayInRange() {
        BookNavigationController navigation = new BookNavigationController();
        // Opening the seer selects it in the villager chapter, which followSelection then looks
        // for in the list pages it is given.
        navigation.openRole(BOOK, "seer");
        List<RoleBookSection.Entry> entries = RoleBookSection.VILLAGER.entries(BOOK);
        // The seer's entry sits on the second of two pages, so the list page becomes 1. With a
        // single page that lacks it, the page is left at 1.
        navigation.followSelection(List.of(List.of(entries.get(0)), List.of(entries.get(1))));
        assertEquals(1, navigation.roleListPage);
        navigation.followSelection(List.of(List.of(entries.get(0))));
        assertEquals(1, navigation.roleListPage);

        // Clamping to one page pulls page 1 down to 0. A backward turn followed by clamping to
        // three pages still leaves page 0.
        navigation.clampPage(false, 1);
        assertEquals(0, navigation.roleListPage);
        navigation.turnPage(false, false);
        navigation.clampPage(false, 3);
        assertEquals(0, navigation.roleListPage);
    }
}
