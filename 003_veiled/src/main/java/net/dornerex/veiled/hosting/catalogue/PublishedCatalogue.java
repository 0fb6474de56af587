/*
 * Fetches map catalogue data over HTTP from one origin and checks each download before use.
 * Listing calls decode index and family documents. The preview and panorama calls first call
 * authenticate, which re-fetches the release's own descriptor and requires it to equal the
 * caller's copy. They then download content addressed by SHA-256 and compare its length and
 * digest. Every request goes through fetch with a per-call body cap, and close shuts the shared
 * client down.
 */
package net.dornerex.veiled.hosting.catalogue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.json.BoundedHttpBody;
import net.dornerex.veiled.hosting.catalogue.json.MapFamilyJson;
import net.dornerex.veiled.hosting.catalogue.json.MapReleaseIndexJson;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.json.VersionedCatalogueJson;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaDescriptor;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifest;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifestCodec;
import net.dornerex.veiled.hosting.catalogue.release.MapFamily;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.network.codec.cartography.CartographyCodec;

/**
 * Public catalogue client. It authenticates index entries against their own release descriptors,
 * downloads bounded preview bytes and byte-verifies every panorama object before writing it.
 */
public final class PublishedCatalogue implements AutoCloseable {
	private final URI origin;
	/**
	 * Redirects are not followed, so a 3xx answer reaches fetch and fails its 200 check.
	 */
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NEVER).build();

	public PublishedCatalogue(URI origin) {
		this.origin = Objects.requireNonNull(origin);
	}

	public List<MapRelease> list() throws IOException, InterruptedException {
		return MapReleaseIndexJson.decode(StrictJson.parseDocument(fetch("v2/maps", 8 * 1024 * 1024)));
	}

	public List<MapFamily> families() throws IOException, InterruptedException {
		return MapFamilyJson.decode(StrictJson.parse(fetch("v3/map-families", 8 * 1024 * 1024)));
	}

	/**
	 * Zero matches and two or more matches both throw, so a release listed under several families
	 * is refused rather than given to the first one.
	 */
	public MapFamily family(MapRelease release) throws IOException, InterruptedException {
		var matches = families().stream().filter(f -> f.releases().stream()
				.anyMatch(v -> v.release().equals(release))).toList();
		if (matches.size() != 1) throw new CatalogueException(CatalogueException.Reason.DESCRIPTOR_MISMATCH,
				"Release has missing or ambiguous catalogue provenance");
		return matches.getFirst();
	}

	/**
	 * The descriptor is re-read by releaseId and must equal the selected value in full, so any
	 * catalogue change since listing fails here instead of being used silently.
	 */
	public MapRelease authenticate(MapRelease selected) throws IOException, InterruptedException {
		MapRelease descriptor = VersionedCatalogueJson.decodeRelease(
				StrictJson.parse(fetch("v2/map-releases/" + selected.releaseId(), 128 * 1024)));
		if (!descriptor.equals(selected)) throw new CatalogueException(
				CatalogueException.Reason.DESCRIPTOR_MISMATCH, "Pinned catalogue release changed");
		return descriptor;
	}

	public CartographyDefinition preview(MapRelease selected) throws Exception {
		return CartographyCodec.decode(previewBytes(selected));
	}

	public byte[] previewBytes(MapRelease selected) throws Exception {
		MapRelease release = authenticate(selected);
		PackageFile preview = release.preview();
		// The declared size is checked before downloading, so a missing preview or one over 4 MiB
		// is refused without a request.
		if (preview == null || preview.bytes() > 4L * 1024 * 1024) {
			throw new IOException("Preview unavailable");
		}
		byte[] bytes = fetch("v1/map-previews/" + preview.sha256(), 4 * 1024 * 1024);
		// HexFormat.of() writes lowercase hex, so the stored digest must be lowercase to match.
		if (bytes.length != preview.bytes() || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(bytes)).equals(preview.sha256())) throw new IOException("Preview integrity mismatch");
		// The decoded result is dropped; this only rejects bytes the codec cannot read.
		CartographyCodec.decode(bytes);
		return bytes;
	}

	public PanoramaManifest panorama(MapRelease selected, Path target,
			BooleanSupplier cancelled) throws Exception {
		MapRelease release = authenticate(selected);
		PanoramaDescriptor descriptor = release.panorama();
		if (descriptor == null) throw new IOException("Panorama unavailable");
		byte[] bytes = fetch("v2/map-media/" + descriptor.reference().contentDigest(), 64 * 1024);
		if (bytes.length != descriptor.manifest().bytes()
				|| !PackageHashes.sha256(bytes).equals(descriptor.reference().contentDigest())) {
			throw new IOException("Panorama manifest integrity mismatch");
		}
		PanoramaManifest manifest = PanoramaManifestCodec.decode(bytes);
		// Re-encoding must give back identical bytes, so only the codec's canonical form is
		// accepted.
		if (!java.util.Arrays.equals(bytes, PanoramaManifestCodec.encode(manifest))) {
			throw new IOException("Noncanonical panorama manifest");
		}
		Path base = target.toAbsolutePath().normalize();
		long total = bytes.length;
		// This first pass writes nothing; a bad face anywhere stops the call before the manifest
		// is stored. A path of ../x normalizes outside base and an empty path normalizes to base
		// itself, and both are rejected.
		for (var face : manifest.faces()) {
			Path destination = base.resolve(face.path()).normalize();
			if (!destination.startsWith(base) || destination.equals(base)) {
				throw new IOException("Panorama face path outside target");
			}
			total += face.bytes();
		}
		// Manifest and faces count together: six 8 MiB faces plus a 2,000-byte manifest exceed 48
		// MiB and are refused.
		if (total > 48L * 1024 * 1024) {
			throw new IOException("Panorama byte limit");
		}
		Files.createDirectories(target.resolve("faces"));
		Files.write(target.resolve("manifest.json"), bytes);
		for (var face : manifest.faces()) {
			// Polled once before each face, so faces already written stay on disk after
			// cancellation.
			if (cancelled.getAsBoolean()) throw new java.util.concurrent.CancellationException();
			bytes = fetch("v2/map-media/" + face.sha256(), 8 * 1024 * 1024);
			if (bytes.length != face.bytes() || !PackageHashes.sha256(bytes).equals(face.sha256())) {
				throw new IOException("Panorama face integrity mismatch");
			}
			Path destination = base.resolve(face.path()).normalize();
			if (!destination.startsWith(base) || destination.equals(base)) {
				throw new IOException("Panorama face path outside target");
			}
			Files.write(destination, bytes);
		}
		return manifest;
	}

	/**
	 * The IOException for a non-200 status is caught by the same handler, so bad status and
	 * transport errors both surface as UNAVAILABLE with the cause attached.
	 */
	private byte[] fetch(String relative, int maximum) throws IOException, InterruptedException {
		try {
			HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(origin.resolve(relative))
					.timeout(Duration.ofSeconds(30)).GET().build(),
					info -> new BoundedHttpBody(maximum));
			if (response.statusCode() != 200) throw new IOException("Catalogue request failed, HTTP "
					+ response.statusCode());
			return response.body();
		} catch (IOException failure) {
			throw new CatalogueException(CatalogueException.Reason.UNAVAILABLE,
					"Catalogue request failed", failure);
		}
	}

	@Override
	public void close() {
		client.shutdownNow();
	}
}
