/*
 * Combines a compiled acoustic topology with an optional navigation compilation, as the
 * publication mode directs. A navigation failure either propagates or is kept as a message beside
 * the acoustics, and topology() attaches the navigation graph when one was built.
 */
package net.dornerex.veiled.infrastructure.acoustic.compilation;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.navigation.compilation.NavigationCompilationException;
import net.dornerex.veiled.infrastructure.navigation.compilation.NavigationGraphCompiler;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationPublicationMode;
import net.dornerex.veiled.map.validation.MapCompilationException;

/** Compiled acoustic geometry plus an optional navigation compilation. */
public record MapCompilationResult(AcousticTopology acoustics, NavigationGraphCompiler.Compilation navigation, String optionalNavigationFailure) {
    public static MapCompilationResult compile(AcousticTopology acoustics, NavigationPublicationMode mode, Supplier<NavigationGraphCompiler.Compilation> compiler) {
        // An interrupted thread cancels before any navigation work; isInterrupted only reads the
        // flag and does not clear it.
        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
        // In DISABLED mode the supplier is never called, so navigation is never compiled.
        if (mode == NavigationPublicationMode.DISABLED) return new MapCompilationResult(acoustics, null, null);
        try {
            return new MapCompilationResult(acoustics, compiler.get(), null);
        } catch (NavigationCompilationException | MapCompilationException failure) {
            // In REQUIRED mode a navigation failure aborts the whole result, while other modes
            // keep the acoustics and record only the failure's message.
            if (mode == NavigationPublicationMode.REQUIRED) throw failure;
            return new MapCompilationResult(acoustics, null, failure.getMessage());
        }
    }

    /**
     * Without navigation this returns the acoustics unchanged; otherwise withNavigation is called
     * on every call.
     */
    public AcousticTopology topology() { return navigation == null ? acoustics : acoustics.withNavigation(navigation.graph()); }
}
