/*
 * Holds the relay and catalogue settings and checks them in the canonical constructor. load()
 * reads veiled/hosting.properties from the Fabric config directory, writing defaults on first run.
 * It maps relayTransport onto relayTls, and wraps any read or validation failure in
 * IllegalStateException.
 */
package net.dornerex.veiled.hosting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public record HostingConfiguration(String publicServerAddress, String relayHost, int relayControlPort,
                                   int relayDataPort, int relayVoicePort, URI catalogueBaseUri,
                                   boolean relayTls, boolean allowInsecureCatalogue) {
  public HostingConfiguration(final String publicServerAddress, final String relayHost,
                              final int relayControlPort, final int relayDataPort,
                              final int relayVoicePort, final URI catalogueBaseUri) {
    // TLS is on unless the relay host is a loopback literal; a blank relay host therefore also
    // gets TLS. Insecure catalogues stay disallowed.
    this(publicServerAddress, relayHost, relayControlPort, relayDataPort, relayVoicePort, catalogueBaseUri, !local(relayHost), false);
  }

  public HostingConfiguration {
    // Ports must be 1 to 65535. relayHost may be blank but not null; relayConfigured() reports the
    // blank case.
    if (publicServerAddress == null || publicServerAddress.isBlank() || relayHost == null
      || relayControlPort < 1 || relayControlPort > 65_535 || relayDataPort < 1
      || relayDataPort > 65_535 || relayVoicePort < 1 || relayVoicePort > 65_535) {
      throw new IllegalArgumentException("Invalid hosting configuration");
    }
    if (catalogueBaseUri != null && ((!"http".equals(catalogueBaseUri.getScheme())
      && !"https".equals(catalogueBaseUri.getScheme())) || catalogueBaseUri.getHost() == null
      || catalogueBaseUri.getUserInfo() != null || catalogueBaseUri.getQuery() != null
      || catalogueBaseUri.getFragment() != null || !"/".equals(catalogueBaseUri.getPath()))) {
      throw new IllegalArgumentException("Catalogue must be an HTTP or HTTPS origin ending in /");
    }
    // Plain HTTP is only allowed for a loopback host or with the explicit flag.
    if (catalogueBaseUri != null && catalogueBaseUri.getScheme().equals("http")
      && !local(catalogueBaseUri.getHost()) && !allowInsecureCatalogue) {
      throw new IllegalArgumentException("Remote HTTP catalogue requires migration to an explicitly configured HTTPS origin, or allowInsecureCatalogue=true for a trusted network");
    }
  }

  private static boolean local(final String host) {
    // Only these exact strings match; "[::1]" is the form URI.getHost returns for an IPv6 literal.
    return "localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host) || "[::1]".equals(host);
  }

  public boolean relayConfigured() {
    return !this.relayHost.isBlank();
  }

  public static HostingConfiguration load() {
    final Path file = FabricLoader.getInstance().getConfigDir().resolve("veiled/hosting.properties");
    final Properties values = new Properties();
    // Defaults are set first because Properties.load only replaces keys present in the file, so
    // missing keys keep these values.
    values.setProperty("publicServerAddress", "play.services.example");
    values.setProperty("relayHost", "services.example");
    values.setProperty("relayControlPort", "25571");
    values.setProperty("relayDataPort", "25572");
    values.setProperty("relayVoicePort", "25573");
    values.setProperty("catalogueBaseUri", "https://services.example/");
    values.setProperty("relayTransport", "tls");
    values.setProperty("allowInsecureCatalogue", "false");
    try {
      if (Files.exists(file)) {
        try (BufferedReader reader = Files.newBufferedReader(file)) {
          values.load(reader);
        }
      } else {
        Files.createDirectories(file.getParent());
        // CREATE_NEW throws if the file appears between the existence check and this write; that
        // IOException becomes IllegalStateException below.
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE_NEW)) {
          values.store(writer, "Veiled public and private services");
        }
      }
      final String catalogue = values.getProperty("catalogueBaseUri");
      final String transport = values.getProperty("relayTransport");
      if (!Set.of("tls", "trusted_network").contains(transport)) {
        throw new IllegalArgumentException("relayTransport must be tls or trusted_network");
      }
      return new HostingConfiguration(values.getProperty("publicServerAddress"), values.getProperty("relayHost"),
        Integer.parseInt(values.getProperty("relayControlPort")), Integer.parseInt(values.getProperty("relayDataPort")),
        Integer.parseInt(values.getProperty("relayVoicePort")),
        catalogue.isBlank() ? null : URI.create(catalogue), transport.equals("tls"),
        Boolean.parseBoolean(values.getProperty("allowInsecureCatalogue")));
    } catch (final IOException | IllegalArgumentException failure) {
      throw new IllegalStateException("Cannot load private hosting configuration", failure);
    }
  }
}
