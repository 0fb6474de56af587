package net.dornerex.veiled.client.screen.book;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.dornerex.veiled.client.screen.VeiledSubScreen;
import net.minecraft.client.gui.screens.Screen;

/** Identity token of the shared Book workspace. */
public final class BookWorkspaceToken {
    /** Resolves the workspace token from a current screen, cycle-safe through {@code backScreen}. */
    public static BookWorkspaceToken of(Screen screen) {
        // Identity set so a backScreen cycle ends the walk with null instead of looping; equals
        // overrides cannot merge distinct screens.
        Set<Screen> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        while (screen != null && visited.add(screen)) {
            if (screen instanceof BookWorkspaceSurface surface) return surface.bookWorkspaceToken();
            // A screen that is neither a surface nor a sub-screen ends the search.
            if (!(screen instanceof VeiledSubScreen child)) return null;
            screen = child.backScreen();
        }
        return null;
    }
}
