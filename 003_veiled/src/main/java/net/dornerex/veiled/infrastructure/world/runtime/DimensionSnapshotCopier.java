/*
 * Copies the region, entities and poi folders of a dimension into a target folder in two passes.
 * The first pass walks every path to total the file sizes, checking along the way for cancellation
 * and for symbolic links. It then checks that total plus headroom against the target store's
 * usable space. Only after that does the second pass copy each present tree through FileTreeOps. A
 * missing region folder is rejected up front, while a missing entities or poi folder is skipped.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.archive.StorageBudget;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;

public final class DimensionSnapshotCopier {
	private static final List<String> DIMENSION_DIRECTORIES = List.of("region", "entities", "poi");

	public void copyDimension(Path source, Path target) throws IOException {
		// The supplier always answers false, so nothing short of a failure stops the copy.
		copyDimension(source, target, () -> false);
	}

	public void copyDimension(Path source, Path target, BooleanSupplier cancelled) throws IOException {
		Path region = source.resolve("region");
		if (!Files.isDirectory(region)) {
			throw new IllegalArgumentException("Dimension has no region directory: " + source);
		}
		Files.createDirectories(target);
		long required = 0L;
		for (String directory : DIMENSION_DIRECTORIES) {
			Path sourceDirectory = source.resolve(directory);
			if (!Files.exists(sourceDirectory)) {
				continue;
			}
			try (Stream<Path> files = Files.walk(sourceDirectory)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					if (cancelled.getAsBoolean()) {
						throw new CancellationException();
					}
					// Any link, whether to a file or a folder, aborts the whole snapshot before a
					// single byte is copied.
					if (Files.isSymbolicLink(file)) {
						throw new IOException("Symlink in dimension snapshot");
					}
					if (Files.isRegularFile(file)) {
						required = Math.addExact(required, Files.size(file));
					}
				}
			} catch (ArithmeticException exception) {
				throw new IOException("Runtime world storage budget overflow", exception);
			}
		}
		// Adds 64 MiB of headroom, so 100 MiB of source files must find at least 164 MiB usable on
		// the target's file store.
		StorageBudget.require(Files.getFileStore(target).getUsableSpace(), Math.addExact(required, 64L * 1024L * 1024L));
		for (String directory : DIMENSION_DIRECTORIES) {
			Path sourceDirectory = source.resolve(directory);
			if (!Files.exists(sourceDirectory)) {
				continue;
			}
			copyTree(sourceDirectory, target.resolve(directory), cancelled);
		}
	}

	private static void copyTree(Path source, Path target, BooleanSupplier cancelled) throws IOException {
		FileTreeOps.copyTree(source, target, cancelled);
	}
}
