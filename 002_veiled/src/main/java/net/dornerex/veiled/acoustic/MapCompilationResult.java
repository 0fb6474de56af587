/*
 * Bundles a compiled acoustic topology with a navigation compilation whose presence depends on the
 * publication mode. DISABLED skips navigation. REQUIRED lets navigation or map compilation
 * failures propagate. Any other mode keeps the failure message and continues without a graph.
 */
package net.dornerex.veiled.acoustic;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.navigation.NavigationCompilationException;
import net.dornerex.veiled.navigation.NavigationGraphCompiler;
import net.dornerex.veiled.navigation.NavigationPublicationMode;

public record MapCompilationResult(AcousticTopology acoustics,
                                   NavigationGraphCompiler.Compilation navigation,
                                   String optionalNavigationFailure) {
    public static MapCompilationResult compile(AcousticTopology acoustics,
                                               NavigationPublicationMode mode,
                                               Supplier<NavigationGraphCompiler.Compilation> compiler) {
        // An interrupt is honored before the navigation compiler is called.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        if (mode == NavigationPublicationMode.DISABLED) {
            return new MapCompilationResult(acoustics, null, null);
        }
        try {
            return new MapCompilationResult(acoustics, compiler.get(), null);
        } catch (NavigationCompilationException | MapCompilationException failure) {
            if (mode == NavigationPublicationMode.REQUIRED) {
                throw failure;
            }
            return new MapCompilationResult(acoustics, null, failure.getMessage());
        }
    }

    public AcousticTopology topology() {
        // Without a navigation compilation the acoustic topology is returned unchanged; otherwise
        // its graph is attached through withNavigation.
        return navigation == null ? acoustics : acoustics.withNavigation(navigation.graph());
    }
}
