// Stand-in for the host game's block state text (as typed in commands and kept in the stand-in's region files).
package standin.host;

import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A block state as text: {@code minecraft:oak_door[half=upper,facing=north]}. */
public final class BlockText {
    /** Loading Blocks registers the vanilla blocks, as the game's bootstrap does before any world is read. */
    private static final Block AIR = Blocks.AIR;

    private BlockText() {
    }

    public static String format(BlockState state) {
        String properties = state.getValues().map(Property.Value::toString).collect(Collectors.joining(","));
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()) + (properties.isEmpty() ? "" : "[" + properties + "]");
    }

    public static BlockState parse(String text) {
        int open = text.indexOf('[');
        BlockState state = BuiltInRegistries.BLOCK.getValue(Identifier.parse(open < 0 ? text : text.substring(0, open))).defaultBlockState();
        for (String pair : open < 0 ? new String[0] : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] named = pair.split("=");
            state = withValue(state, state.getProperties().stream().filter(property -> property.getName().equals(named[0])).findFirst().orElseThrow(), named[1]);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value).orElseThrow());
    }
}
