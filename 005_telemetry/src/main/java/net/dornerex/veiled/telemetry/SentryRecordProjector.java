/*
 * Turns telemetry records into Sentry payloads and passes them to a Scopes instance. Operations
 * become transactions built by SentryTraceProjection. Observations become structured log entries,
 * and the "client.frame.window" category also emits metrics. Any other record is cast to
 * TelemetryIncident and sent as an error event with exceptions, fingerprints and optional
 * attachments. Transactions and events share projectContext, which tags them and adds the process
 * and launch identifiers the projector holds. A separate static helper inspects an already built
 * envelope to pick a delivery priority.
 */
package net.dornerex.veiled.telemetry;

import io.sentry.Attachment;
import io.sentry.Hint;
import io.sentry.ISerializer;
import io.sentry.Scopes;
import io.sentry.SentryAttributes;
import io.sentry.SentryBaseEvent;
import io.sentry.SentryEnvelope;
import io.sentry.SentryEnvelopeItem;
import io.sentry.SentryEvent;
import io.sentry.SentryItemType;
import io.sentry.SentryLevel;
import io.sentry.SentryLogLevel;
import io.sentry.SentryLongDate;
import io.sentry.logger.SentryLogParameters;
import io.sentry.metrics.SentryMetricsParameters;
import io.sentry.protocol.Mechanism;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;
import io.sentry.protocol.SentryTransaction;
import io.sentry.util.HintUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SentryRecordProjector {
   private final Scopes scopes;
   private final TelemetryPolicy policy;
   private final String processId;
   private final String launchRunId;

   SentryRecordProjector(Scopes scopes, TelemetryPolicy policy, String processId, String launchRunId) {
      this.scopes = scopes;
      this.policy = policy;
      this.processId = processId;
      this.launchRunId = launchRunId;
   }

   /**
    * Scans items in order and skips non-event items, so the first event item that is not a profile
    * summary decides the result. A "CLIENT_CRASH" failure_point gives TERMINAL, and any other
    * event or a deserialization failure gives ERROR. If no event decides, the result is ROUTINE,
    * including envelopes with only profile summaries or no events at all. For example, [summary
    * event, plain event] gives ERROR, while [summary event] alone gives ROUTINE.
    */
   static DeliveryPriority fallbackPriority(SentryEnvelope envelope, ISerializer serializer) {
      for (SentryEnvelopeItem item : envelope.getItems()) {
         if (item.getHeader().getType() != SentryItemType.Event) {
            continue;
         }
         try {
            SentryEvent event = item.getEvent(serializer);
            if (event != null && "CLIENT_CRASH".equals(event.getExtra("failure_point"))) {
               return DeliveryPriority.TERMINAL;
            }
            if (event != null && event.getMessage() != null && "process.profile.summary".equals(event.getMessage().getFormatted())) {
               continue;
            }
         } catch (Exception invalid) {
            // An event that cannot be read still counts as an error rather than being skipped.
            return DeliveryPriority.ERROR;
         }
         // Any event that is neither a crash nor a profile summary ends the scan.
         return DeliveryPriority.ERROR;
      }
      return DeliveryPriority.ROUTINE;
   }

   /**
    * Dispatches on the concrete record type. The last branch casts without checking, so a record
    * of any other type throws ClassCastException.
    */
   void capture(
      TelemetryRecord record,
      TelemetryRuntime.PersistenceReceipt receipt,
      RollingProfile.Summary profileEvidence
   ) {
      if (record instanceof TelemetryOperation operation) {
         SentryTransaction transaction = SentryTraceProjection.transaction(operation);
         this.projectContext(record, transaction);
         // Set after projectContext, so the outcome tag is added on top of the shared context
         // tags.
         transaction.setTag("veiled.outcome", operation.outcome().name().toLowerCase(Locale.ROOT));
         this.scopes.captureTransaction(transaction, null, new Hint(), null);
      } else if (record instanceof TelemetryObservation observation) {
         // Works on a copy, so the observation's own map is not changed. Numeric attributes
         // overwrite context keys with the same name, and the fixed keys below overwrite both.
         HashMap<String, Object> attributes = new HashMap<>(observation.context());
         attributes.putAll(observation.numbers().attributes());
         attributes.put("process_id", this.processId);
         attributes.put("release", this.policy.release());
         attributes.put("environment", this.policy.environment());
         // An empty launch run id is left out instead of being sent as an empty attribute.
         if (!this.launchRunId.isEmpty()) {
            attributes.put("launch_run_id", this.launchRunId);
         }
         // SentryLongDate takes nanoseconds, so 1,000 ms becomes 1,000,000,000 ns. multiplyExact
         // throws ArithmeticException on overflow instead of wrapping.
         SentryLogParameters parameters = SentryLogParameters.create(
            new SentryLongDate(Math.multiplyExact(observation.unixMillis(), 1000000L)), SentryAttributes.fromMap(attributes)
         );
         this.scopes.logger().log(SentryLogLevel.INFO, parameters, observation.category());
         // Only this category produces metrics; every other observation is sent as a log entry
         // only.
         if (observation.category().equals("client.frame.window")) {
            Map<String, String> values = observation.context();
            // The workload dimension falls back to "OTHER" when the context has no workload.
            SentryMetricsParameters metricParameters = SentryMetricsParameters.create(Map.of("workload", values.getOrDefault("workload", "OTHER")));
            // Throws IllegalArgumentException if active_frames is missing, after the log entry has
            // already been sent.
            double count = (double)integer(observation, "active_frames");
            this.scopes.metrics().count("veiled.client.frames", count, null, metricParameters);
            // Gauges are skipped for windows with no frames. Nanoseconds are divided by 1e6 to get
            // milliseconds, so 16,666,667 ns becomes about 16.67 ms.
            if (count > 0.0) {
               this.scopes
                  .metrics()
                  .gauge("veiled.client.frame.window_mean_ms", (double)integer(observation, "window_mean_nanos") / 1000000.0, "millisecond", metricParameters);
               this.scopes
                  .metrics()
                  .gauge("veiled.client.frame.window_max_ms", (double)integer(observation, "window_max_nanos") / 1000000.0, "millisecond", metricParameters);
            }
         }
      } else {
         TelemetryIncident incident = (TelemetryIncident)record;
         SentryEvent event = new SentryEvent(new Date(incident.unixMillis()));
         // The event id is taken from the incident id, so the sent event can be matched to the
         // record.
         event.setEventId(new io.sentry.protocol.SentryId(incident.id()));
         event.setRelease(this.policy.release());
         event.setEnvironment(this.policy.environment());
         event.setPlatform("java");
         event.setLevel(
            switch (incident.level()) {
               case INFO -> SentryLevel.INFO;
               case WARNING -> SentryLevel.WARNING;
               case ERROR -> SentryLevel.ERROR;
            }
         );
         Message message = new Message();
         message.setFormatted(incident.category());
         event.setMessage(message);
         this.projectContext(incident, event);
         event.setTag("veiled.kind", kind(incident.kind()));
         event.setTag("veiled.capture_origin", incident.origin().name().toLowerCase(Locale.ROOT));
         SentryTraceProjection.attach(event, incident.trace());
         // Explicit grouping wins. Without it, an incident with no failures groups by category
         // alone. Otherwise it uses the category together with Sentry's "{{ default }}" grouping,
         // so stack-based grouping is split per category.
         event.setFingerprints(
            !incident.grouping().isEmpty()
               ? incident.grouping()
               : (
                  incident.failures().isEmpty()
                     ? List.of(incident.category())
                     : List.of(incident.category(), "{{ default }}")
               )
         );
         ArrayList<SentryException> exceptions = new ArrayList<>();

         // Each failure becomes one exception, and its frames keep the order in which the failure
         // lists them.
         for (TelemetryIncident.Failure failure : incident.failures()) {
            SentryException exception = new SentryException();
            exception.setType(failure.type());
            ArrayList<SentryStackFrame> frames = new ArrayList<>();

            for (TelemetryIncident.Frame frame : failure.frames()) {
               SentryStackFrame f = new SentryStackFrame();
               f.setModule(frame.className());
               f.setFunction(frame.method());
               f.setFilename(frame.fileName());
               f.setLineno(frame.line());
               frames.add(f);
            }

            exception.setStacktrace(new SentryStackTrace(frames));
            exceptions.add(exception);
         }

         if (!exceptions.isEmpty()) {
            // Only terminal crash reports mark the last exception as unhandled with a mechanism.
            if (incident.origin() == CaptureOrigin.TERMINAL_CLIENT_CRASH) {
               Mechanism mechanism = new Mechanism();
               mechanism.setType("veiled.minecraft.crash_report");
               mechanism.setHandled(false);
               exceptions.getLast().setMechanism(mechanism);
            }
            event.setExceptions(exceptions);
         }

         Hint hint = new Hint();
         // The ExportHint carries the incident priority and persistence receipt alongside the
         // event through the hint.
         HintUtils.setTypeCheckHint(hint, new ExportHint(incident.priority(), receipt));
         byte[] attachment = incident.attachment();
         if (attachment != null) {
            hint.addAttachment(new Attachment(attachment, "veiled-report.json", "application/json"));
         }
         // Profile evidence is attached only to non-routine incidents whose timestamp falls within
         // the profile summary's window.
         if (profileEvidence != null && incident.priority() != DeliveryPriority.ROUTINE && profileEvidence.overlaps(incident.unixMillis())) {
            byte[] evidence = profileEvidence.evidence();
            // Size budget, using integer division of the item limit. With itemBytes 1,000,000,
            // evidence may be up to 250,000 bytes, and with a 300,000-byte report attached it must
            // be at most 200,000. Evidence that does not fit is dropped silently.
            if (evidence != null
               && evidence.length <= this.policy.limits().itemBytes() / 4
               && (
                  attachment == null || attachment.length + evidence.length <= this.policy.limits().itemBytes() / 2
               )) {
               hint.addAttachment(new Attachment(evidence, "veiled-profile.json", "application/json"));
            }
         }
         this.scopes.captureEvent(event, hint);
      }
   }

   /**
    * Renames two kinds for the wire; every other kind is sent as its lowercase enum name.
    */
   private static String kind(IncidentKind kind) {
      return switch (kind) {
         case USER_REPORT -> "manual";
         case CONNECTION_TEST -> "test_upload";
         default -> kind.name().toLowerCase(Locale.ROOT);
      };
   }

   /**
    * Reads a required integer measurement from any record and throws IllegalArgumentException when
    * the key is absent.
    */
   private static long integer(TelemetryRecord incident, String key) {
      Long value = incident.numbers().integers().get(key);
      if (value == null) {
         throw new IllegalArgumentException("Missing numeric measurement: " + key);
      } else {
         return value;
      }
   }

   /**
    * Copies the record context into the "veiled" context and promotes four fixed keys to
    * "veiled."-prefixed tags. It also derives component and backend tags and adds measurements as
    * a separate context.
    */
   private void projectContext(TelemetryRecord record, SentryBaseEvent event) {
      HashMap<String, Object> context = new HashMap<>();
      context.putAll(record.context());

      for (String key : List.of("failure_point", "stage", "runtime_mode", "detector_kind")) {
         String value = record.context().get(key);
         if (value != null) {
            event.setTag("veiled." + key, value);
         }
      }

      // An explicit component in the context wins. Otherwise it is inferred from the category
      // prefix: "server.tick" gives "game_server", and a category without a known prefix gives
      // "process".
      String component = record.context()
         .getOrDefault(
            "component",
            record.category().startsWith("client.")
               ? "client"
               : (record.category().startsWith("server.") ? "game_server" : (record.category().startsWith("relay.") ? "relay" : "process"))
         );
      event.setTag("veiled.component", component);
      // The value is lowercased before the check. Only opengl and vulkan become tags, and a
      // missing value maps to the empty string, which is not tagged.
      String backend = record.context().getOrDefault("graphics_backend", "").toLowerCase(Locale.ROOT);
      if (Set.of("opengl", "vulkan").contains(backend)) {
         event.setTag("veiled.graphics_backend", backend);
      }
      // Written after the copy, so it overrides any process_id key already in the record context.
      context.put("process_id", this.processId);
      if (!this.launchRunId.isEmpty()) {
         context.put("launch_run_id", this.launchRunId);
      }
      event.getContexts().put("veiled", context);
      // The measurements context is added only when there are numeric attributes.
      if (!record.numbers().attributes().isEmpty()) {
         event.getContexts().put("veiled_measurements", record.numbers().attributes());
      }
   }
}
