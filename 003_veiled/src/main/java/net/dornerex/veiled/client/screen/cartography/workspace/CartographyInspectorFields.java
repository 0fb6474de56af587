/*
 * Declares the port through which inspector code binds a form key and server baseline to a durable
 * draft, then reads, edits, renders and submits that draft's fields through the returned Binding.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.Map;
import java.util.function.Predicate;

import net.dornerex.veiled.map.authoring.MapEditorAction;

/** Builds structured fields and routes their typed edit actions through durable forms. */
interface CartographyInspectorFields {
    /**
     * Each call ties the key to the given baseline and baseline revision before the fields are
     * read.
     */
    Binding bind(
            CartographyEditorForms.FormKey key,
            Object baseline,
            long baselineRevision
    );

    interface Binding {
        CartographyEditorForms.FormKey key();
        String value(String name);
        int number(String name);
        double decimal(String name);
        Map<String, String> values();
        boolean pending();
        void set(String name, String value);
        void field(
                String name,
                String value,
                int maxLength,
                Predicate<String> valid
        );
        boolean apply(MapEditorAction action, Runnable onAccepted);
    }
}
