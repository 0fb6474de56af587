package net.dornerex.veiled.client.screen.book.workspace;

import java.util.List;

import net.dornerex.veiled.client.screen.book.BookWorkspaceToken;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;

/**
 * Role-book chapter, page and selection state of one book workspace. The methods that change it
 * report whether anything changed, so the caller rebuilds only then.
 */
final class BookNavigationController {
    final BookWorkspaceToken workspaceToken = new BookWorkspaceToken();
    RoleBookSection chapter = RoleBookSection.TERMINOLOGY;
    int roleListPage;
    int detailPage;
    String selectedRoleId;

    /** A new chapter clears the selection; ensureSelection refills it on the next build. */
    boolean selectChapter(RoleBookSection next) {
        if (chapter == next) return false;
        chapter = next;
        selectedRoleId = null;
        roleListPage = 0;
        detailPage = 0;
        return true;
    }

    boolean selectRole(String roleId) {
        if (roleId.equals(selectedRoleId)) return false;
        selectedRoleId = roleId;
        detailPage = 0;
        return true;
    }

    /**
     * Moves to the chapter of a role, or to terminology for a "term:" id. Any other unknown id is
     * refused. The role list page is left to followSelection.
     */
    boolean openRole(BookReferenceView reference, String roleId) {
        RolePublicView role = reference.roles().stream()
                .filter(candidate -> candidate.id().equals(roleId))
                .findFirst()
                .orElse(null);
        if (role == null && !roleId.startsWith("term:")) return false;
        chapter = role == null ? RoleBookSection.TERMINOLOGY : RoleBookSection.valueOf(role.archetype());
        selectedRoleId = roleId;
        detailPage = 0;
        return true;
    }

    RoleBookSection.Entry selectedRole(BookReferenceView view) {
        return chapter.entries(view).stream()
                .filter(entry -> entry.id().equals(selectedRoleId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Falls back to the first entry of the chapter and resets both pages. The chapter must have at
     * least one entry, because getFirst throws on an empty list.
     */
    void ensureSelection(BookReferenceView view) {
        if (selectedRole(view) != null) return;
        selectedRoleId = chapter.entries(view).getFirst().id();
        roleListPage = 0;
        detailPage = 0;
    }

    /** Turns the role list to the page holding the selection; an absent selection keeps the page. */
    void followSelection(List<List<RoleBookSection.Entry>> pages) {
        for (int page = 0; page < pages.size(); page++) {
            if (pages.get(page).stream().anyMatch(entry -> entry.id().equals(selectedRoleId))) {
                roleListPage = page;
                return;
            }
        }
    }

    /** Math.clamp throws when pageCount is 0, so pagination must give at least one page. */
    void clampPage(boolean detail, int pageCount) {
        if (detail) detailPage = Math.clamp(detailPage, 0, pageCount - 1);
        else roleListPage = Math.clamp(roleListPage, 0, pageCount - 1);
    }

    void turnPage(boolean detail, boolean next) {
        int step = next ? 1 : -1;
        if (detail) detailPage += step;
        else roleListPage += step;
    }

    ClientLetterPresentationStore.BookPosition snapshot() {
        return new ClientLetterPresentationStore.BookPosition(chapter, selectedRoleId, roleListPage, detailPage);
    }

    /** A null position, as before the first save, keeps the defaults. */
    void restore(ClientLetterPresentationStore.BookPosition position) {
        if (position == null) return;
        chapter = position.chapter();
        selectedRoleId = position.roleId();
        roleListPage = position.roleListPage();
        detailPage = position.detailPage();
    }
}
