// Stand-in for Minecraft's ResourceManager (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

/** The files of the enabled packs, by id; later packs override earlier ones. */
public interface ResourceManager {
    /** Every pack's copy of the file, lowest priority first. */
    List<Resource> getResourceStack(Identifier id);

    /** The file as the highest-priority pack has it. */
    default Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    /** Opens the file as the highest-priority pack has it. */
    default InputStream open(Identifier id) throws IOException {
        Optional<Resource> resource = getResource(id);
        if (resource.isEmpty()) throw new FileNotFoundException(id.toString());
        return resource.get().open();
    }

    /** Every file below the directory whose id passes the filter, with all packs' copies. */
    Map<Identifier, List<Resource>> listResourceStacks(String directory, Predicate<Identifier> filter);
}
