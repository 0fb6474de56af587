package net.dornerex.veiled.client.screen.book;

/**
 * Marks an open screen as a participant in the shared Book workspace.
 */
public interface BookWorkspaceSurface {
    /** Returns the current workspace token. */
    BookWorkspaceToken bookWorkspaceToken();
}
