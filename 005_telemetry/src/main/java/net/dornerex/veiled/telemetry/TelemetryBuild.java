/*
 * Builds the TelemetryPolicy from a bundled properties resource for the game or from environment
 * variables for the relay service. Both paths fail fast when values are missing or invalid.
 */
package net.dornerex.veiled.telemetry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class TelemetryBuild {
   private TelemetryBuild() {
   }

   public static TelemetryPolicy fromGameResource() throws IOException {
      Properties properties = new Properties();
      try (InputStream input = TelemetryBuild.class.getResourceAsStream("/veiled-diagnostics-build.properties")) {
         if (input == null) {
            throw new IOException("Missing telemetry metadata");
         }

         properties.load(input);
      }
      String version = required(properties, "version");
      String build = required(properties, "build");
      String profile = required(properties, "profile");
      String environment = required(properties, "environment");
      if (!version.matches("[A-Za-z0-9._+-]+")
         || !build.matches("[A-Za-z0-9._+-]+")
         || !"1".equals(required(properties, "schema"))
         || !profile.equals("development") && !profile.equals("private-playtest")
         || !environment.equals(profile)
         || profile.equals("private-playtest") && build.equals("development")) {
         throw new IllegalArgumentException("Invalid telemetry metadata");
      } else {
         return new TelemetryPolicy(
            properties.getProperty("dsn", ""),
            "veiled@" + version + "+" + build,
            environment,
            profile.equals("private-playtest"),
            TelemetryLimits.defaults()
         );
      }
   }

   /**
    * All three variables are required but not format-checked, and the fourth policy argument is
    * always true here.
    */
   public static TelemetryPolicy fromServiceEnvironment() {
      return new TelemetryPolicy(
         requiredEnv("VEILED_RELAY_SENTRY_DSN"),
         requiredEnv("VEILED_RELAY_RELEASE"),
         requiredEnv("VEILED_RELAY_ENVIRONMENT"),
         true,
         TelemetryLimits.defaults()
      );
   }

   private static String required(Properties properties, String key) {
      String value = properties.getProperty(key);
      // A blank value is treated the same as a missing key.
      if (value != null && !value.isBlank()) {
         return value;
      } else {
         throw new IllegalArgumentException("Missing telemetry metadata: " + key);
      }
   }

   private static String requiredEnv(String key) {
      String value = System.getenv(key);
      if (value != null && !value.isBlank()) {
         return value;
      } else {
         throw new IllegalArgumentException("Missing telemetry environment: " + key);
      }
   }
}
