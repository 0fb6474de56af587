/*
 * Keeps per-item photography state for cameras, lenses and film in three in-memory maps keyed by
 * item id, checking each entry against the item service's kinds, locations and container slot
 * rules. Slot 0 holds a lens, slot 1 film and slot 2 a flashbulb, as the switches dispatch. A lens
 * must be registered before it can be validated or installed, while film state is created on first
 * use from the item's remaining uses. Transactional changes go through prepared companions that
 * capture state up front, re-check it by reference in validateCurrent, and write it only in
 * applyPrepared.
 */
package net.dornerex.veiled.game.items.photography;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemMutation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.items.item.transaction.PreparedItemCompanion;

final class CameraEquipmentService {
	private final ItemService items;
	/**
	 * Values are immutable records that are replaced rather than edited, which lets the companions
	 * detect a change by reference identity.
	 */
	private final Map<UUID, CameraState> cameras = new HashMap<>();
	private final Map<UUID, LensState> lenses = new HashMap<>();
	private final Map<UUID, FilmState> films = new HashMap<>();

	CameraEquipmentService(ItemService items) {
		this.items = items;
	}

	public void registerCamera(CameraState camera) {
		// The second condition is reached only when the kind is CAMERA, so a wrong-kind item is
		// never stored. A duplicate keeps the existing entry and throws.
		if (items.require(camera.cameraId()).kind() != ItemKind.CAMERA
				|| cameras.putIfAbsent(camera.cameraId(), camera) != null) {
			throw new IllegalStateException("Camera is already registered or has the wrong item kind");
		}
	}

	public void ensureCamera(CameraState camera) {
		if (items.require(camera.cameraId()).kind() != ItemKind.CAMERA) {
			throw new IllegalArgumentException("Camera item has the wrong kind");
		}
		// Unlike registerCamera, a repeat call is accepted and the stored state is kept, ignoring
		// the argument.
		cameras.putIfAbsent(camera.cameraId(), camera);
	}

	public boolean hasCamera(UUID cameraId) {
		return cameras.containsKey(cameraId);
	}

	public void validateAttachment(UUID cameraId, int slot, ItemKind attachmentKind) {
		requireCamera(cameraId);
		// This check uses kinds only; it does not check whether the item is actually in that slot.
		if (!items.containers().accepts(ItemKind.CAMERA, slot, attachmentKind)) {
			throw new IllegalArgumentException("Attachment is incompatible with the camera slot");
		}
	}

	public void validateAttachment(UUID cameraId, int slot, UUID attachmentId) {
		var attachment = items.require(attachmentId);
		validateAttachment(cameraId, slot, attachment.kind());
		// An unregistered film passes here. Any kind other than FILM_BW is taken as colour film.
		switch (slot) {
			case 0 -> requireRegisteredLens(attachmentId);
			case 1 -> {
				var existing = films.get(attachmentId);
				var expected = attachment.kind() == ItemKind.FILM_BW ? FilmState.Type.BLACK_AND_WHITE : FilmState.Type.COLOR;
				if (existing != null && existing.type() != expected) {
					throw new IllegalStateException("Film type changed");
				}
			}
			case 2 -> { }
			default -> throw new IllegalArgumentException("Invalid camera attachment slot");
		}
	}

	public void installAttachment(UUID cameraId, int slot, UUID itemId) {
		var attachment = items.require(itemId);
		// The install helpers then require the item to already be contained in this camera slot,
		// so the container move must come first.
		validateAttachment(cameraId, slot, itemId);
		switch (slot) {
			case 0 -> installLens(cameraId, itemId, requireRegisteredLens(itemId));
			case 1 -> installFilm(cameraId, itemId,
					attachment.kind() == ItemKind.FILM_BW ? FilmState.Type.BLACK_AND_WHITE : FilmState.Type.COLOR);
			case 2 -> installFlashbulb(cameraId, itemId);
			default -> throw new IllegalArgumentException("Invalid camera attachment slot");
		}
	}

	public void applyAttachmentTransaction(UUID cameraId, int slot, UUID itemId,
			List<ItemMutation.Move> moves, long tick) {
		// All validation inside prepareAttachment runs now, before the moves and the companion are
		// handed to the item service. No items are created.
		items.applyAndCreate(moves, List.of(), tick, prepareAttachment(cameraId, slot, itemId));
	}

	private PreparedItemCompanion prepareAttachment(UUID cameraId, int slot, UUID itemId) {
		var attachment = items.require(itemId);
		var cameraItem = items.require(cameraId);
		validateAttachment(cameraId, slot, itemId);
		var camera = requireCamera(cameraId);
		// Film is looked up here only for slot 1 and lenses only for slot 0, so validateCurrent
		// checks only the map for that slot.
		var lens = slot == 0 ? lenses.get(itemId) : null;
		var film = slot == 1 ? films.get(itemId) : null;
		// A lens attachment re-clamps the current focal length to the lens's range. The other
		// slots keep the same camera object.
		var nextCamera = lens == null ? camera : new CameraState(cameraId, lens.clamp(camera.focalLengthMm()));
		// New film state is built only when slot 1 film has none yet. It is seeded from the item's
		// remaining uses, and existing film state is left untouched.
		var newFilm = slot == 1 && film == null
				? new FilmState(itemId, attachment.kind() == ItemKind.FILM_BW
				? FilmState.Type.BLACK_AND_WHITE : FilmState.Type.COLOR, attachment.remainingUses())
				: null;
		return new PreparedItemCompanion() {
			// Rejects the transaction if any state captured above changed in the meantime
			@Override public void validateCurrent() {
				// Every comparison uses identity, so even an equal but replaced record counts as a
				// change.
				if (items.require(cameraId) != cameraItem
						|| items.require(itemId) != attachment
						|| cameras.get(cameraId) != camera
						|| (slot == 0 && lenses.get(itemId) != lens)
						|| (slot == 1 && films.get(itemId) != film)) {
					throw new IllegalStateException("Camera attachment changed before installation");
				}
			}

			@Override public void applyPrepared() {
				// Identity here means no lens was attached, so the camera entry is left as it was.
				if (nextCamera != camera) {
					cameras.put(cameraId, nextCamera);
				}
				if (newFilm != null) {
					films.put(itemId, newFilm);
				}
			}
		};
	}

	public LensState lensForCamera(UUID cameraId) {
		// Only an empty lens slot yields the domain reason NO_LENS. A wrong-kind item or an
		// unregistered lens throws a plain IllegalStateException instead.
		if (items.containers().itemAt(items, cameraId, 0) == null) {
			throw new CameraRejectedException(CameraRejectionReason.NO_LENS);
		}
		var lensId = requireAttachment(cameraId, 0, ItemKind.LENS);
		return requireLens(lensId);
	}

	public void installLens(UUID cameraId, UUID lensId, LensState lens) {
		requireContained(cameraId, lensId, 0, ItemKind.LENS);
		var camera = requireCamera(cameraId);
		var existing = lenses.get(lensId);
		// Re-installing with an equal LensState is accepted. A lens already known with different
		// bounds is rejected before either map changes.
		if (existing != null && !existing.equals(lens)) {
			throw new IllegalStateException("Lens state changed");
		}
		lenses.put(lensId, lens);
		cameras.put(cameraId, new CameraState(cameraId, lens.clamp(camera.focalLengthMm())));
	}

	public void registerLens(UUID lensId, int minimumMm, int maximumMm) {
		if (items.require(lensId).kind() != ItemKind.LENS) {
			throw new IllegalArgumentException("Item is not a lens");
		}
		var proposed = new LensState(minimumMm, maximumMm);
		// Registering the same bounds again does nothing, and different bounds throw. The first
		// definition stays stored in both cases.
		var existing = lenses.putIfAbsent(lensId, proposed);
		if (existing != null && !existing.equals(proposed)) {
			throw new IllegalStateException("Lens definition changed");
		}
	}

	public void installFilm(UUID cameraId, UUID filmId, FilmState.Type type) {
		// The expected item kind follows from the film type: BLACK_AND_WHITE must be FILM_BW, and
		// anything else must be FILM_COLOR.
		requireContained(cameraId, filmId, 1,
				type == FilmState.Type.BLACK_AND_WHITE ? ItemKind.FILM_BW : ItemKind.FILM_COLOR);
		ensureFilm(filmId, type);
	}

	public void installFlashbulb(UUID cameraId, UUID flashbulbId) {
		requireContained(cameraId, flashbulbId, 2, ItemKind.FLASHBULB);
	}

	public FilmState initializeFilm(UUID filmId, FilmState.Type type) {
		if (films.containsKey(filmId)) {
			throw new IllegalStateException("Film already initialized");
		}
		// The initial film state copies the item's remaining uses at this moment.
		var state = new FilmState(filmId, type, items.require(filmId).remainingUses());
		films.put(filmId, state);
		return state;
	}

	public FilmState ensureFilm(UUID filmId, FilmState.Type type) {
		var existing = films.get(filmId);
		if (existing != null) {
			if (existing.type() != type) {
				throw new IllegalStateException("Film type changed");
			}
			return existing;
		}
		// This is reached only when no state exists, so the duplicate check in initializeFilm
		// cannot fire here.
		return initializeFilm(filmId, type);
	}

	public FilmState filmState(UUID filmId) {
		return requireFilm(filmId);
	}

	public double focalLengthMm(UUID cameraId) {
		return requireCamera(cameraId).focalLengthMm();
	}

	CameraState requireCamera(UUID cameraId) {
		var camera = cameras.get(cameraId);
		if (camera == null) {
			throw new IllegalArgumentException("Unknown camera");
		}
		return camera;
	}

	LensState requireLens(UUID lensId) {
		var lens = lenses.get(lensId);
		if (lens == null) {
			throw new IllegalStateException("Camera has no lens");
		}
		return lens;
	}

	private LensState requireRegisteredLens(UUID lensId) {
		var lens = lenses.get(lensId);
		if (lens == null) {
			throw new IllegalStateException("Lens was not initialized");
		}
		return lens;
	}

	FilmState requireFilm(UUID filmId) {
		var film = films.get(filmId);
		if (film == null) {
			throw new IllegalStateException("Camera has no film");
		}
		return film;
	}

	void requireContained(UUID cameraId, UUID itemId, int slot, ItemKind kind) {
		var item = items.require(itemId);
		// The location must equal a Contained location for exactly this camera and slot. Items
		// held, placed elsewhere or in another slot all fail.
		if (item.kind() != kind || !item.location().equals(new ItemLocation.Contained(cameraId, slot))) {
			throw new IllegalArgumentException("Camera attachment is invalid");
		}
	}

	UUID requireAttachment(UUID cameraId, int slot, ItemKind kind) {
		var itemId = items.containers().itemAt(items, cameraId, slot);
		// Because && binds tighter than ||, a null kind skips only the kind check, and any item in
		// the slot is then accepted.
		if (itemId == null || kind != null && items.require(itemId).kind() != kind) {
			throw new IllegalStateException("Camera attachment is missing or invalid");
		}
		return itemId;
	}

	void requireHeld(UUID itemId, UUID player, ItemKind kind) {
		var item = items.require(itemId);
		// The pattern binds held only when the location is Held; the player must then match as
		// well.
		if (item.kind() != kind || !(item.location() instanceof ItemLocation.Held held)
				|| !held.playerId().equals(player)) {
			throw new IllegalArgumentException("Item is not held");
		}
	}

	void setFocalLength(UUID cameraId, double focal) {
		// The focal length is stored without clamping to any lens, but the CameraState constructor
		// still rejects non-finite or non-positive values.
		cameras.put(cameraId, new CameraState(cameraId, focal));
	}

	PreparedItemCompanion prepareFilmConsumption(FilmState film, FilmState consumed) {
		return new PreparedItemCompanion() {
			@Override public void validateCurrent() {
				// Exposure is refused if the film entry was replaced since the caller read it,
				// even by an equal record.
				if (films.get(film.filmId()) != film) {
					throw new IllegalStateException("Film changed before exposure");
				}
			}

			@Override public void applyPrepared() {
				films.put(film.filmId(), consumed);
			}
		};
	}
}
