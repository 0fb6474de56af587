/*
 * Stores the primary lobby's metadata under one root directory: the owner document, the installed,
 * last-ready and last-stable receipts, a deployment index, and one transaction record per
 * installation. Every document is written inside an envelope with a document type and format
 * version 1. Reads are strict: the envelope keys must match exactly, the payload must re-encode to
 * the same JSON tree, and each file has a size cap. Older documents with no envelope are still
 * decoded for a few types, and migrate() moves a legacy layout to the indexed one, with a stored
 * intent so that an interrupted run can resume. Transactions go through begin, journal,
 * clearActive and archive; each rereads the owner and index and rejects stale or mismatched state
 * before it writes.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.config.json.ExactIntegers;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;

final class PrimaryLobbyJournalStore {
	/**
	 * Journal requires its directory list to name exactly these entries in this order, and
	 * Journal.directory() finds the slot to replace by indexOf.
	 */
	static final List<String> DIRECTORIES = List.of("region", "entities", "poi");
	/**
	 * Default cap of 32768 bytes per metadata file; sizeLimit raises it for plan, page, cleanup
	 * and bundle-collection intent files.
	 */
	private static final int MAX_BYTES = 32 * 1024;
	/**
	 * The same Gson instance encodes documents and also re-encodes decoded values for the
	 * canonical check in decode.
	 */
	private static final Gson JSON = ExactIntegers.configure(new GsonBuilder()).create();
	private final Path root;
	/**
	 * Only replace() passes this to write; the one-argument constructor installs a checkpoint that
	 * does nothing.
	 */
	private final PrimaryLobbyInstaller.Checkpoint checkpoint;

	enum Phase { PREPARING, STAGED, CUTOVER, INSTALLED, COMMITTED, ROLLING_BACK, ROLLED_BACK }
	enum Step { UNTOUCHED, BACKUP_INTENT, BACKED_UP, INSTALL_INTENT, INSTALLED }

	/**
	 * Digests may be null, but a non-null digest must pass isDigest, the name must be one of
	 * DIRECTORIES, and the step must be non-null.
	 */
	record DirectoryProgress(String name, String originalDigest, String candidateDigest, Step step) {
		DirectoryProgress {
			if (!DIRECTORIES.contains(name) || originalDigest != null && !PrimaryLobbyFiles.isDigest(originalDigest)
					|| candidateDigest != null && !PrimaryLobbyFiles.isDigest(candidateDigest)) {
				throw new IllegalArgumentException("Invalid primary lobby directory record");
			}
			Objects.requireNonNull(step);
		}

		/**
		 * Each copy goes back through the canonical constructor, so the name and digest checks run
		 * again.
		 */
		DirectoryProgress step(Step next) {
			return new DirectoryProgress(this.name, this.originalDigest, this.candidateDigest, next);
		}

		DirectoryProgress staged(String digest) {
			return new DirectoryProgress(this.name, this.originalDigest, Objects.requireNonNull(digest), this.step);
		}
	}

	/**
	 * The candidate is required and previous is optional; the directory list is checked against
	 * the phase so that an impossible combination can never be built or decoded.
	 */
	record Journal(PrimaryLobbyReceipt candidate, PrimaryLobbyReceipt previous, Phase phase,
			List<DirectoryProgress> directories) {
		Journal {
			Objects.requireNonNull(candidate);
			Objects.requireNonNull(phase);
			// The copy keeps later changes to the caller's list out of this record and rejects
			// null elements.
			directories = List.copyOf(directories);
			// A previous receipt must belong to the same save owner and must name a different
			// installation from the candidate.
			if (previous != null && (!previous.saveOwnerId().equals(candidate.saveOwnerId())
					|| previous.installationId().equals(candidate.installationId()))) {
				throw new IllegalArgumentException("Invalid prior primary lobby receipt");
			}
			// Because the lists are compared with equals, a missing, extra, duplicated or
			// reordered directory is rejected.
			if (!directories.stream().map(DirectoryProgress::name).toList().equals(DIRECTORIES)) {
				throw new IllegalArgumentException("Invalid primary lobby directory inventory");
			}
			for (DirectoryProgress directory : directories) {
				// Four rules: any touched directory needs a candidate digest; STAGED needs a
				// digest for every directory; PREPARING and STAGED need every directory UNTOUCHED;
				// INSTALLED and COMMITTED need every directory INSTALLED. For example, STAGED with
				// "region" at BACKUP_INTENT throws. The other phases allow mixed steps.
				if (directory.step() != Step.UNTOUCHED && directory.candidateDigest() == null
						|| phase == Phase.STAGED && directory.candidateDigest() == null
						|| (phase == Phase.PREPARING || phase == Phase.STAGED)
								&& directory.step() != Step.UNTOUCHED
						|| (phase == Phase.INSTALLED || phase == Phase.COMMITTED)
								&& directory.step() != Step.INSTALLED) {
					throw new IllegalArgumentException("Invalid primary lobby transaction progress");
				}
			}
		}

		/**
		 * Settled states. migrate and clearActive use the phase to pick which receipt
		 * installed.json must hold: the candidate after COMMITTED, otherwise previous.
		 */
		boolean terminal() {
			return this.phase == Phase.COMMITTED || this.phase == Phase.ROLLED_BACK;
		}

		UUID id() {
			return this.candidate.installationId();
		}

		/**
		 * The constructor rechecks the phase rules, so moving to INSTALLED while any directory is
		 * below Step.INSTALLED throws.
		 */
		Journal phase(Phase next) {
			return new Journal(this.candidate, this.previous, next, this.directories);
		}

		Journal directory(DirectoryProgress progress) {
			ArrayList<DirectoryProgress> changed = new ArrayList<>(this.directories);
			// The replacement keeps its position by name, so the inventory order that the
			// constructor checks is preserved.
			changed.set(DIRECTORIES.indexOf(progress.name()), progress);
			return new Journal(this.candidate, this.previous, this.phase, changed);
		}
	}

	PrimaryLobbyJournalStore(Path root) {
		this(root, ignored -> {});
	}

	PrimaryLobbyJournalStore(Path root, PrimaryLobbyInstaller.Checkpoint checkpoint) {
		this.root = root;
		this.checkpoint = checkpoint;
	}

	/**
	 * These records mirror documents written without an envelope. read decodes them, and each
	 * current() converts to the present type.
	 */
	private record LegacyOwner(UUID ownerId, String purpose) { }
	private record LegacyIdentity(String releaseId, String templateId, long metadataRevision,
			long artifactRevision, String releaseManifestSha256) {
		LobbyReleaseIdentity current() {
			return new LobbyReleaseIdentity(this.releaseId, this.templateId, this.metadataRevision,
					this.artifactRevision, this.releaseManifestSha256);
		}
	}
	private record LegacyReceipt(UUID saveOwnerId, UUID installationId, LegacyIdentity identity,
			String primaryDimension, String verifiedBundleId) {
		PrimaryLobbyReceipt current() {
			return new PrimaryLobbyReceipt(this.saveOwnerId, this.installationId, this.identity.current(),
					this.primaryDimension, this.verifiedBundleId);
		}
	}
	private record LegacyDirectory(String name, String originalDigest, String candidateDigest, String step) {
		DirectoryProgress current() {
			// Step.valueOf throws on an unknown name. Inside read that failure becomes an
			// IdentityException.
			return new DirectoryProgress(this.name, this.originalDigest, this.candidateDigest, Step.valueOf(this.step));
		}
	}
	private record LegacyJournal(LegacyReceipt candidate, LegacyReceipt previous, String phase,
			List<LegacyDirectory> directories) {
		Journal current() {
			return new Journal(this.candidate.current(), this.previous == null ? null : this.previous.current(),
					Phase.valueOf(this.phase), this.directories.stream().map(LegacyDirectory::current).toList());
		}
	}

	/**
	 * Holds the index id and epoch chosen once for a migration, plus a digest of the legacy files,
	 * so a repeated run reuses the same ids and detects changed sources.
	 */
	private record Migration(UUID ownerId, UUID indexId, UUID epoch, String legacyDigest) { }

	/**
	 * A legacy layout returns journal.json directly. Otherwise the result is the active
	 * transaction's progress, or null when the index has no active installation.
	 */
	Journal journal() throws IOException {
		PrimaryLobbyOwnership owner = read(this.root.resolve("owner.json"), PrimaryLobbyOwnership.class);
		if (owner.layout() == PrimaryLobbyOwnership.Layout.LEGACY) {
			return this.legacyJournal();
		}
		PrimaryLobbyTransactionIndex index = this.index(owner);
		return index.activeInstallationId() == null ? null : this.transaction(owner, index.activeInstallationId()).progress();
	}

	/**
	 * Returns null when journal.json is absent.
	 */
	Journal legacyJournal() throws IOException {
		return readOptional(this.root.resolve("journal.json"), Journal.class);
	}

	/**
	 * Slots are enabled and reconciled before any document is read below.
	 */
	PrimaryLobbyOwnership migrate(PrimaryLobbyOwnership owner) throws IOException {
		MetadataWriteSlots.enable(this.root);
		this.reconcileOwnedSlots(owner);
		// An indexed owner is only validated: receipt owners are checked and every known
		// transaction record must load. Then the files are forced to disk and unenveloped receipts
		// are rewritten. The owner is returned unchanged.
		if (owner.layout() == PrimaryLobbyOwnership.Layout.INDEXED) {
			PrimaryLobbyTransactionIndex index = this.index(owner);
			requireOwner(owner, this.installed());
			requireOwner(owner, this.lastReady());
			StableLobbyReceipt stable = this.lastStable();
			if (stable != null) {
				requireOwner(owner, stable.installation());
			}
			for (UUID id : index.knownInstallationIds()) {
				this.transaction(owner, id);
			}
			this.establish(index);
			this.upgradeLegacyReceipt(this.root.resolve("installed.json"));
			this.upgradeLegacyReceipt(this.root.resolve("last-ready.json"));
			return owner;
		}
		Journal legacy = this.legacyJournal();
		PrimaryLobbyReceipt installed = this.installed();
		requireOwner(owner, installed);
		PrimaryLobbyReceipt lastReady = this.lastReady();
		requireOwner(owner, lastReady);
		// A stable receipt is accepted only in the indexed layout.
		if (this.lastStable() != null) {
			throw invalid("Legacy primary lobby has an unexpected stable receipt");
		}
		if (legacy != null) {
			requireOwner(owner, legacy.candidate());
			requireOwner(owner, legacy.previous());
		}
		// With no journal, installed.json must be absent. A settled journal must match
		// installed.json: the candidate if committed, otherwise previous. For example, ROLLED_BACK
		// with previous null requires no installed.json. An unsettled journal is not checked here.
		if (legacy == null && installed != null
				|| legacy != null && legacy.terminal() && !Objects.equals(installed,
						legacy.phase() == Phase.COMMITTED ? legacy.candidate() : legacy.previous())) {
			throw invalid("Legacy deployment journal does not match the installed receipt");
		}

		// The LinkedHashMap keeps this fixed file order, so the same legacy files always produce
		// the same digest for comparison with a stored intent.
		List<String> sourceFiles = List.of("owner.json", "journal.json", "installed.json", "last-ready.json");
		LinkedHashMap<String, String> originals = new LinkedHashMap<>();
		for (String file : sourceFiles) {
			Path path = this.root.resolve(file);
			if (PrimaryLobbyFiles.exists(path)) {
				originals.put(file, new String(bytes(path), StandardCharsets.UTF_8));
			}
		}
		String digest = PrimaryLobbyFiles.digest(JSON.toJson(originals).getBytes(StandardCharsets.UTF_8));
		Path intent = this.root.resolve("metadata-migration.json");
		Migration migration = readOptional(intent, Migration.class);
		// First run: an index without an intent is rejected, and fresh random ids are persisted in
		// the intent before any other file changes.
		if (migration == null) {
			if (PrimaryLobbyFiles.exists(this.indexPath())) {
				throw invalid("Deployment index has no migration intent");
			}
			migration = new Migration(owner.ownerId(), UUID.randomUUID(), UUID.randomUUID(), digest);
			write(intent, Migration.class, migration);
		} else if (!owner.ownerId().equals(migration.ownerId()) || !digest.equals(migration.legacyDigest())) {
			throw invalid("Primary lobby migration intent does not match legacy metadata");
		}
		Path archive = this.root.resolve("metadata-legacy");
		PrimaryLobbyFiles.mkdir(archive);
		// Copies already in the archive must equal their source text, so a repeated run only fills
		// in missing copies.
		for (Map.Entry<String, String> original : originals.entrySet()) {
			Path target = archive.resolve(original.getKey());
			if (!PrimaryLobbyFiles.exists(target)) {
				PrimaryLobbyFiles.write(target, original.getValue());
			} else if (!original.getValue().equals(new String(bytes(target), StandardCharsets.UTF_8))) {
				throw invalid("Primary lobby legacy metadata archive differs from its source");
			}
		}

		if (legacy != null) {
			PrimaryLobbyTransactionRecord record = PrimaryLobbyTransactionRecord.create(legacy);
			Path path = this.transactionPath(legacy.id());
			// A committed legacy transaction that is already last-ready is marked
			// CLEANUP_COMPLETE. That applies if its directory never existed or is still empty, or
			// if an earlier run already stored the completed record there.
			if (legacy.phase() == Phase.COMMITTED && legacy.candidate().equals(lastReady)
					&& (!PrimaryLobbyFiles.exists(path.getParent())
							|| this.migratedCleanupComplete(path.getParent(), record))) {
				record = record.update(legacy, PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_COMPLETE);
			}
			// The directory is created only after the check above, which reads a missing directory
			// as nothing left to retain.
			PrimaryLobbyFiles.mkdir(path.getParent());
			// A record left by an interrupted run must equal the one computed now; otherwise it is
			// written fresh.
			if (PrimaryLobbyFiles.exists(path)) {
				if (!record.equals(read(path, PrimaryLobbyTransactionRecord.class))) {
					throw invalid("Conflicting transaction record during metadata migration");
				}
			} else {
				write(path, PrimaryLobbyTransactionRecord.class, record);
			}
		}

		// The index takes the intent's ids, so a resumed run rebuilds an equal index. A legacy
		// journal becomes the active and only known installation.
		PrimaryLobbyOwnership indexed = owner.indexed(migration.indexId(), migration.epoch());
		PrimaryLobbyTransactionIndex index = new PrimaryLobbyTransactionIndex(owner.ownerId(),
				indexed.indexId(), indexed.migrationEpoch(), 0L,
				legacy == null ? null : legacy.id(),
				legacy == null ? List.of() : List.of(legacy.id()));
		// An index written by an earlier interrupted run must equal this one.
		if (PrimaryLobbyFiles.exists(this.indexPath())) {
			if (!index.equals(this.index(indexed))) {
				throw invalid("Conflicting deployment index during metadata migration");
			}
		} else {
			write(this.indexPath(), PrimaryLobbyTransactionIndex.class, index);
		}
		// owner.json is rewritten only after the archive, record and index exist. An earlier
		// interruption leaves the old owner in place, and the next run repeats the idempotent
		// steps above, guarded by the intent digest.
		write(this.root.resolve("owner.json"), PrimaryLobbyOwnership.class, indexed);
		this.upgradeLegacyReceipt(this.root.resolve("installed.json"));
		this.upgradeLegacyReceipt(this.root.resolve("last-ready.json"));
		return indexed;
	}

	/**
	 * Each document with a pending slot is validated by read before that slot is reconciled. The
	 * migration intent and the index are optional only while the owner has no index id, and each
	 * transaction's cleanup.json is optional only when its cleanup state is RETAINED.
	 */
	private void reconcileOwnedSlots(PrimaryLobbyOwnership owner) throws IOException {
		reconcileSlot(this.root.resolve("owner.json"), PrimaryLobbyOwnership.class, false);
		reconcileSlot(this.root.resolve("installed.json"), PrimaryLobbyReceipt.class, true);
		reconcileSlot(this.root.resolve("last-ready.json"), PrimaryLobbyReceipt.class, true);
		reconcileSlot(this.root.resolve("last-stable.json"), StableLobbyReceipt.class, true);
		reconcileSlot(this.root.resolve("metadata-migration.json"), Migration.class, owner.indexId() == null);
		reconcileSlot(this.indexPath(), PrimaryLobbyTransactionIndex.class, owner.indexId() == null);
		if (owner.indexId() == null) {
			return;
		}
		for (UUID id : this.index(owner).knownInstallationIds()) {
			Path record = this.transactionPath(id);
			reconcileSlot(record, PrimaryLobbyTransactionRecord.class, false);
			reconcileSlot(record.resolveSibling("cleanup.json"), PrimaryLobbyRetention.CleanupIntent.class,
					this.transaction(owner, id).cleanupState() == PrimaryLobbyTransactionRecord.CleanupState.RETAINED);
			Path stagingPlan = record.resolveSibling("staging-plan.json");
			reconcileSlot(stagingPlan, LobbyCopyPlanStore.Descriptor.class, true);
			LobbyCopyPlanStore.reconcilePageSlots(stagingPlan);
		}
	}

	/**
	 * Does nothing when no slot is present. When the file is required or exists, it is read first,
	 * so a malformed document fails before reconcile. For example, with absentAllowed true and no
	 * file, it goes straight to reconcile.
	 */
	static <T> void reconcileSlot(Path path, Class<T> type, boolean absentAllowed) throws IOException {
		if (!MetadataWriteSlots.present(path)) {
			return;
		}
		if (!absentAllowed || PrimaryLobbyFiles.exists(path)) {
			read(path, type);
		}
		MetadataWriteSlots.reconcile(path);
	}

	/**
	 * Forces the index, owner, installed receipt and active record, then their directories, ending
	 * with the root.
	 */
	private void establish(PrimaryLobbyTransactionIndex index) throws IOException {
		DurableFiles.forceFile(this.indexPath());
		DurableFiles.forceFile(this.root.resolve("owner.json"));
		if (this.installed() != null) {
			DurableFiles.forceFile(this.root.resolve("installed.json"));
		}
		if (index.activeInstallationId() != null) {
			Path record = this.transactionPath(index.activeInstallationId());
			DurableFiles.forceFile(record);
			DurableFiles.forceDirectory(record.getParent());
		}
		DurableFiles.forceDirectory(this.root);
	}

	/**
	 * read accepts the legacy form; the raw JSON is then checked for documentType, and only
	 * documents without it are rewritten in envelope form.
	 */
	private void upgradeLegacyReceipt(Path path) throws IOException {
		if (!PrimaryLobbyFiles.exists(path)) {
			return;
		}
		PrimaryLobbyReceipt receipt = read(path, PrimaryLobbyReceipt.class);
		if (!StrictJson.parse(bytes(path)).has("documentType")) {
			write(path, PrimaryLobbyReceipt.class, receipt);
		}
	}

	/**
	 * True when the directory is empty with no transaction.json, or when the stored record equals
	 * this one marked CLEANUP_COMPLETE. A directory holding other files but no record gives false.
	 */
	private boolean migratedCleanupComplete(Path directory, PrimaryLobbyTransactionRecord record)
			throws IOException {
		PrimaryLobbyTransactionRecord existing = readOptional(
				directory.resolve("transaction.json"), PrimaryLobbyTransactionRecord.class);
		if (existing == null) {
			// A directory left empty by an interrupted earlier run holds nothing to retain.
			try (Stream<Path> entries = Files.list(directory)) {
				return entries.findAny().isEmpty();
			}
		}
		return existing.equals(
				record.update(record.progress(), PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_COMPLETE));
	}

	/**
	 * The index must match the owner's owner id, index id and migration epoch.
	 */
	PrimaryLobbyTransactionIndex index(PrimaryLobbyOwnership owner) throws IOException {
		PrimaryLobbyTransactionIndex index = read(this.indexPath(), PrimaryLobbyTransactionIndex.class);
		if (!index.saveOwnerId().equals(owner.ownerId())
				|| !index.indexId().equals(owner.indexId())
				|| !index.migrationEpoch().equals(owner.migrationEpoch())) {
			throw invalid("Deployment index does not match the save owner");
		}
		return index;
	}

	/**
	 * Checking the progress id catches a record stored under another installation's directory.
	 */
	PrimaryLobbyTransactionRecord transaction(PrimaryLobbyOwnership owner, UUID id)
			throws IOException {
		PrimaryLobbyTransactionRecord record = read(this.transactionPath(id),
				PrimaryLobbyTransactionRecord.class);
		if (!record.saveOwnerId().equals(owner.ownerId()) || !record.progress().id().equals(id)) {
			throw invalid("Transaction record does not match its deployment index");
		}
		return record;
	}

	/**
	 * Only a PREPARING journal can start. A second begin for the same id fails because the record
	 * file already exists. The record is written before the index, so an index naming this id is
	 * never written before its record.
	 */
	void begin(Journal journal, PrimaryLobbyInstaller.Checkpoint checkpoint) throws IOException {
		PrimaryLobbyOwnership owner = read(this.root.resolve("owner.json"), PrimaryLobbyOwnership.class);
		requireOwner(owner, journal.candidate());
		PrimaryLobbyTransactionIndex index = this.index(owner);
		UUID id = journal.id();
		if (journal.phase() != Phase.PREPARING) {
			throw invalid("Cannot activate a progressed primary lobby transaction");
		}
		PrimaryLobbyTransactionIndex next = index.activate(id);
		Path path = this.transactionPath(id);
		PrimaryLobbyFiles.mkdir(path.getParent());
		if (PrimaryLobbyFiles.exists(path)) {
			throw invalid("Primary lobby transaction already exists");
		}
		write(path, PrimaryLobbyTransactionRecord.class, PrimaryLobbyTransactionRecord.create(journal));
		// Fires between the record write and the index write.
		checkpoint.reached("before-index-activation");
		this.replaceIndex(owner, index, next);
	}

	/**
	 * Accepts only the active installation, with the same candidate and previous as stored, and
	 * keeps the stored cleanup state. replace guards against a concurrent change.
	 */
	void journal(Journal journal) throws IOException {
		PrimaryLobbyOwnership owner = read(this.root.resolve("owner.json"), PrimaryLobbyOwnership.class);
		PrimaryLobbyTransactionIndex index = this.index(owner);
		UUID id = journal.id();
		if (!id.equals(index.activeInstallationId())) {
			throw invalid("No matching active primary lobby transaction");
		}
		PrimaryLobbyTransactionRecord prior = this.transaction(owner, id);
		if (!prior.progress().candidate().equals(journal.candidate())
				|| !Objects.equals(prior.progress().previous(), journal.previous())) {
			throw invalid("Primary lobby journal targets a different installation");
		}
		this.replace(prior, prior.update(journal, prior.cleanupState()));
	}

	/**
	 * Clears the index only when the journal is active, settled, identical to the stored progress,
	 * and installed.json holds the receipt its phase implies.
	 */
	void clearActive(PrimaryLobbyOwnership owner, Journal journal) throws IOException {
		PrimaryLobbyTransactionIndex index = this.index(owner);
		if (!journal.id().equals(index.activeInstallationId()) || !journal.terminal()
				|| !journal.equals(this.transaction(owner, journal.id()).progress())
				|| !Objects.equals(this.installed(),
						journal.phase() == Phase.COMMITTED ? journal.candidate() : journal.previous())) {
			throw invalid("Cannot clear an unsettled primary lobby transaction");
		}
		this.replaceIndex(owner, index, index.clear());
	}

	/**
	 * Compare-and-write: the stored record must still equal prior, otherwise the write is refused
	 * as stale.
	 */
	void replace(PrimaryLobbyTransactionRecord prior, PrimaryLobbyTransactionRecord next) throws IOException {
		Path path = this.transactionPath(prior.progress().id());
		if (!prior.equals(read(path, PrimaryLobbyTransactionRecord.class))) {
			throw invalid("Stale primary lobby transaction");
		}
		write(path, PrimaryLobbyTransactionRecord.class, next, this.checkpoint);
	}

	/**
	 * Writes history/<id>.json before updating the index. After an interruption between the two, a
	 * rerun finds an equal history file and only replaces the index.
	 */
	void archive(PrimaryLobbyOwnership owner, PrimaryLobbyTransactionRecord record) throws IOException {
		UUID id = record.progress().id();
		PrimaryLobbyTransactionIndex index = this.index(owner);
		PrimaryLobbyTransactionIndex next = index.archive(id);
		Path path = this.root.resolve("history").resolve(id + ".json");
		PrimaryLobbyFiles.mkdir(path.getParent());
		if (PrimaryLobbyFiles.exists(path)) {
			if (!record.equals(read(path, PrimaryLobbyTransactionRecord.class))) {
				throw invalid("Conflicting transaction history");
			}
		} else {
			write(path, PrimaryLobbyTransactionRecord.class, record);
		}
		this.replaceIndex(owner, index, next);
	}

	void verifyArchived(PrimaryLobbyTransactionRecord record) throws IOException {
		Path path = this.root.resolve("history").resolve(record.progress().id() + ".json");
		if (!record.equals(read(path, PrimaryLobbyTransactionRecord.class))) {
			throw invalid("Conflicting transaction history");
		}
	}

	/**
	 * Compare-and-write on the index: it is reread and must equal prior before next is written.
	 */
	private void replaceIndex(PrimaryLobbyOwnership owner, PrimaryLobbyTransactionIndex prior,
			PrimaryLobbyTransactionIndex next) throws IOException {
		if (!prior.equals(this.index(owner))) {
			throw invalid("Stale primary lobby deployment index");
		}
		write(this.indexPath(), PrimaryLobbyTransactionIndex.class, next);
	}

	private Path indexPath() {
		return this.root.resolve("deployment-index.json");
	}

	/**
	 * Each installation has its own directory; cleanup.json and staging-plan.json sit beside
	 * transaction.json.
	 */
	Path transactionPath(UUID id) {
		return this.root.resolve("transactions").resolve(id.toString()).resolve("transaction.json");
	}

	PrimaryLobbyReceipt installed() throws IOException {
		return readOptional(this.root.resolve("installed.json"), PrimaryLobbyReceipt.class);
	}

	/**
	 * null removes installed.json and forces the root directory so the removal persists. A null
	 * receipt with no file does nothing.
	 */
	void installed(PrimaryLobbyReceipt receipt) throws IOException {
		Path file = this.root.resolve("installed.json");
		if (receipt != null) {
			write(file, PrimaryLobbyReceipt.class, receipt);
		} else if (PrimaryLobbyFiles.exists(file)) {
			PrimaryLobbyFiles.checkFile(file);
			Files.delete(file);
			DurableFiles.forceDirectory(this.root);
		}
	}

	PrimaryLobbyReceipt lastReady() throws IOException {
		return readOptional(this.root.resolve("last-ready.json"), PrimaryLobbyReceipt.class);
	}

	StableLobbyReceipt lastStable() throws IOException {
		return readOptional(this.root.resolve("last-stable.json"), StableLobbyReceipt.class);
	}

	/**
	 * The file must pass checkFile before it and the root directory are forced.
	 */
	void forceLastStable() throws IOException {
		Path path = this.root.resolve("last-stable.json");
		PrimaryLobbyFiles.checkFile(path);
		DurableFiles.forceFile(path);
		DurableFiles.forceDirectory(this.root);
	}

	void lastStable(StableLobbyReceipt receipt) throws IOException {
		write(this.root.resolve("last-stable.json"), StableLobbyReceipt.class, receipt);
	}

	/**
	 * A null receipt passes, so optional receipts can be checked directly.
	 */
	private static void requireOwner(PrimaryLobbyOwnership owner, PrimaryLobbyReceipt receipt)
			throws IOException {
		if (receipt != null && !owner.ownerId().equals(receipt.saveOwnerId())) {
			throw invalid("Foreign primary lobby receipt");
		}
	}

	/**
	 * Absence surfaces from bytes(), which read calls before its wrapping try block, so a
	 * NoSuchFileException can reach here. Parse and decode failures are wrapped and still throw.
	 */
	private static <T> T readOptional(Path file, Class<T> type) throws IOException {
		try {
			return read(file, type);
		} catch (NoSuchFileException absent) {
			return null;
		}
	}

	static <T> void write(Path file, Class<T> type, T value) throws IOException {
		write(file, type, value, ignored -> { });
	}

	/**
	 * The size is checked on the UTF-8 bytes before the disk is touched; for example, a 40 KiB
	 * owner document exceeds 32768 and throws. Any pending slot is then validated and reconciled
	 * before the new content is written through the checkpoint.
	 */
	static <T> void write(Path file, Class<T> type, T value, PrimaryLobbyInstaller.Checkpoint checkpoint)
			throws IOException {
		JsonObject envelope = new JsonObject();
		envelope.addProperty("documentType", documentType(type));
		envelope.addProperty("formatVersion", 1);
		envelope.add("payload", JSON.toJsonTree(value));
		String content = JSON.toJson(envelope);
		if (content.getBytes(StandardCharsets.UTF_8).length > sizeLimit(file)) {
			throw invalid("Oversized primary lobby metadata " + file);
		}
		reconcileSlot(file, type, true);
		PrimaryLobbyFiles.write(file, content, checkpoint);
	}

	/**
	 * The legacy path applies only when none of the three envelope keys is present. A partial
	 * envelope, such as payload alone, fails the exact key-set check.
	 */
	static <T> T read(Path file, Class<T> type) throws IOException {
		byte[] metadata = bytes(file);
		try {
			JsonObject value = StrictJson.parse(metadata);
			// Documents without any envelope key are legacy formats, accepted only for a few types.
			if (!value.has("documentType") && !value.has("formatVersion") && !value.has("payload")) {
				if (type == PrimaryLobbyOwnership.class) {
					LegacyOwner legacy = decode(value, LegacyOwner.class, file);
					return type.cast(new PrimaryLobbyOwnership(legacy.ownerId(), legacy.purpose()));
				} else if (type == PrimaryLobbyReceipt.class) {
					return type.cast(decode(value, LegacyReceipt.class, file).current());
				} else if (type == Journal.class) {
					return type.cast(decode(value, LegacyJournal.class, file).current());
				}
				throw invalid("Primary lobby document requires a versioned envelope " + file);
			} else if (!value.keySet().equals(Set.of("documentType", "formatVersion", "payload"))
					|| !new JsonPrimitive(documentType(type)).equals(value.get("documentType"))
					|| StrictJson.integer(value, "formatVersion") != 1
					|| !value.get("payload").isJsonObject()) {
				throw invalid("Unsupported or invalid primary lobby metadata envelope " + file);
			}
			return decode(value.getAsJsonObject("payload"), type, file);
		} catch (PrimaryLobbyInstaller.IdentityException invalid) {
			throw invalid;
		} catch (IOException | RuntimeException invalid) {
			throw new PrimaryLobbyInstaller.IdentityException("Invalid primary lobby metadata " + file, invalid);
		}
	}

	/**
	 * Re-encoding must reproduce the input tree exactly. For example, an extra payload field that
	 * Gson ignores makes the trees differ, so the document is rejected; a null result is rejected
	 * too.
	 */
	private static <T> T decode(JsonObject value, Class<T> type, Path file) throws IOException {
		T decoded = JSON.fromJson(value, type);
		if (decoded == null || !JSON.toJsonTree(decoded).equals(value)) {
			throw invalid("Noncanonical primary lobby metadata " + file);
		}
		return decoded;
	}

	/**
	 * Reads at most limit+1 bytes without following links. Getting limit+1 bytes, such as 32769
	 * against 32768, proves the file is over the cap.
	 */
	private static byte[] bytes(Path file) throws IOException {
		PrimaryLobbyFiles.checkFile(file);
		try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
			int limit = sizeLimit(file);
			byte[] metadata = input.readNBytes(limit + 1);
			if (metadata.length > limit) {
				throw invalid("Oversized primary lobby metadata " + file);
			}
			return metadata;
		}
	}

	/**
	 * Files in a directory ending in "-plan-pages" get 1 MiB. Staging and copy plans and
	 * cleanup.json get 32 MiB. intent.json gets 32 MiB only when its grandparent is
	 * "bundle-collection", as in bundle-collection/x/intent.json. All others get 32 KiB.
	 */
	private static int sizeLimit(Path file) {
		if (file.getParent().getFileName().toString().endsWith("-plan-pages")) {
			return 1024 * 1024;
		}
		return switch (file.getFileName().toString()) {
			case "staging-plan.json", "copy-plan.json",
					"cleanup.json" -> 32 * 1024 * 1024;
			case "intent.json" -> file.getParent().getParent().getFileName().toString()
					.equals("bundle-collection") ? 32 * 1024 * 1024 : MAX_BYTES;
			default -> MAX_BYTES;
		};
	}

	/**
	 * read compares this tag with the stored documentType, so a file cannot be decoded as another
	 * type. An unlisted class throws.
	 */
	private static String documentType(Class<?> type) {
		if (type == PrimaryLobbyOwnership.class) {
			return "primary-lobby-owner";
		} else if (type == PrimaryLobbyReceipt.class) {
			return "primary-lobby-receipt";
		} else if (type == StableLobbyReceipt.class) {
			return "primary-lobby-stable";
		} else if (type == PrimaryLobbyTransactionRecord.class) {
			return "primary-lobby-transaction";
		} else if (type == PrimaryLobbyTransactionIndex.class) {
			return "primary-lobby-index";
		} else if (type == PrimaryLobbyRetention.CleanupIntent.class) {
			return "primary-lobby-cleanup";
		} else if (type == PrimaryLobbyOfflineRestore.Intent.class) {
			return "primary-lobby-offline-restore";
		} else if (type == BundleRepairIntent.class) {
			return "primary-lobby-bundle-repair";
		} else if (type == LobbyCopyPlanStore.Descriptor.class) {
			return "primary-lobby-copy-plan";
		} else if (type == LobbyCopyPlanStore.Page.class) {
			return "primary-lobby-copy-page";
		} else if (type == PrimaryLobbyAbandoned.Intent.class) {
			return "primary-lobby-abandoned-quarantine";
		} else if (type == PrimaryLobbyLegacyMetadata.Intent.class) {
			return "primary-lobby-legacy-metadata-quarantine";
		} else if (type == LobbyBundleCollection.Intent.class) {
			return "primary-lobby-bundle-collection";
		} else if (type == Migration.class) {
			return "primary-lobby-migration";
		}
		throw new IllegalArgumentException("Unknown primary lobby metadata type " + type);
	}

	private static PrimaryLobbyInstaller.IdentityException invalid(String message) {
		return new PrimaryLobbyInstaller.IdentityException(message);
	}
}
