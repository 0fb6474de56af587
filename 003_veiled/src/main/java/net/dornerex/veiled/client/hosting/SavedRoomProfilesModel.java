/*
 * Lists an account's saved room profiles, stored under the hosting storage root in a directory
 * named after the account UUID. Each profile's room.json is loaded and matched to an installed
 * package by both selection and release id, giving the map's display name and, if it cannot load
 * on the current game, the first mismatch category. A profile that fails to load does not stop the
 * listing: it gets a placeholder entry and the result is marked partial.
 */
package net.dornerex.veiled.client.hosting;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.server.hosting.HostedRoomStateStore;
import net.dornerex.veiled.server.hosting.RoomProfileRepository;

final class SavedRoomProfilesModel {
    private final RoomProfileRepository repository;

    /**
     * Release and selection are null only for unreadable profiles. The map name and
     * incompatibility are null when no installed package matches, and the incompatibility is also
     * null when the package loads.
     */
    record Saved(RoomProfileRepository.Profile profile, String release,
                 InstalledMapSelection selection, String mapName, String incompatibility) {
        /**
         * Keeps the derived fields and swaps only the profile, so a rename does not reload package
         * data.
         */
        Saved renamed(RoomProfileRepository.Profile value) {
            return new Saved(value, release, selection, mapName, incompatibility);
        }
    }

    record Loaded(List<Saved> profiles, boolean partial) {
    }

    SavedRoomProfilesModel(UUID account) {
        repository = new RoomProfileRepository(PrivateHosting.storageRoot()
                .resolve("profiles").resolve(account.toString()));
    }

    Loaded load() throws Exception {
        var result = new ArrayList<Saved>();
        boolean partial = false;
        var installed = PrivateHosting.packages().installed();
        // Errors from listing the profiles themselves happen outside the per-profile try and
        // propagate to the caller.
        for (var profile : repository.list()) {
            try {
                var state = new HostedRoomStateStore(
                        repository.path(profile).resolve("room.json")).load();
                var exact = installed.stream()
                        .filter(value -> value.selection().equals(state.selection())
                                && value.releaseId().equals(state.releaseId()))
                        .findFirst().orElse(null);
                String incompatibility = null;
                if (exact != null) {
                    var required = exact.compatibility();
                    var current = HostCompatibility.current(required.requiredStemIds());
                    if (!required.canLoadOn(current)) {
                        // Only the first mismatch's category is reported.
                        incompatibility = required.mismatches(current).getFirst().category();
                    }
                }
                result.add(new Saved(profile, state.releaseId(), state.selection(),
                        exact == null ? null : exact.displayName(), incompatibility));
            } catch (Exception expected) {
                partial = true;
                result.add(new Saved(profile, null, null, null, null));
            }
        }
        // Copied so callers receive an immutable list.
        return new Loaded(List.copyOf(result), partial);
    }

    RoomProfileRepository.Profile rename(UUID id, String name) throws Exception {
        return repository.rename(id, name);
    }
}
