/*
 * Declares a Java Flight Recorder event type that carries a stage name, a count of work units and
 * an outcome string for performance recordings.
 */
package net.dornerex.veiled.debug.performance;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("veiled.PerformanceStage")
@Label("Veiled Performance Stage")
@Category({"Veiled", "Performance"})
public final class PerformanceJfrEvent extends Event {
    @Label("Stage")
    public String stage;

    @Label("Work Units")
    public long workUnits;

    @Label("Outcome")
    public String outcome;
}
