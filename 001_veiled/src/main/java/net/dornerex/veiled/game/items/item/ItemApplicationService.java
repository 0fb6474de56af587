/*
 * Validates and applies players' item commands for a match, then maps service exceptions to
 * ItemOperationResult or NotebookOperationOutcome error codes. Item checks read ownership, kind,
 * location and revision from ItemService, and accepted changes become ItemMutation batches applied
 * at a given tick. Most commands are keyed by actor and request id in one of three
 * RequestReplayLog instances. A retry carrying the same command gets the recorded outcome back
 * instead of running again, while a different command under a used key is rejected. Popup commands
 * go to the seal, contract, mail and fingerprint services, page edits and tear-outs go to
 * NotebookService, and exposure calls go to PhotographyService. Any service but ItemService may be
 * null, and close() sets a flag that most command paths check.
 */
package net.dornerex.veiled.game.items.item;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.dornerex.veiled.game.items.document.ContractService;
import net.dornerex.veiled.game.items.document.MailService;
import net.dornerex.veiled.game.items.document.NotebookOperationOutcome;
import net.dornerex.veiled.game.items.document.NotebookService;
import net.dornerex.veiled.game.items.document.SealService;
import net.dornerex.veiled.game.items.document.StaleDocumentRevisionException;
import net.dornerex.veiled.game.items.item.definitions.ItemUsageScope;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemMutation;
import net.dornerex.veiled.game.items.item.model.ItemOperationResult;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.model.StaleItemRevisionException;
import net.dornerex.veiled.game.items.item.transaction.ItemRequest;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.items.item.transaction.RequestReplayLog;
import net.dornerex.veiled.game.items.photography.ExposureStatus;
import net.dornerex.veiled.game.items.photography.PendingExposure;
import net.dornerex.veiled.game.items.photography.PhotographyService;
import net.dornerex.veiled.game.items.photography.UploadPreparation;
import net.dornerex.veiled.game.session.state.MatchPhase;

/**
 * Holds no item state of its own; its mutable state is the three replay logs and the closed flag,
 * and the item, document and photo state lives in the injected services.
 */
public final class ItemApplicationService {
    private final ItemService items;
    private final PhotographyService photography;
    private final SealService seals;
    private final ContractService contracts;
    private final MailService mail;
    private final NotebookService notebooks;
    private final FingerprintService fingerprints;
    /**
     * Lets the shared requests log hold either an item result or a notebook tear-out outcome under
     * one key space; each reader unwraps only its own variant and treats the other as
     * INVALID_TARGET.
     */
    private sealed interface OrdinaryOutcome permits OrdinaryOutcome.Item, OrdinaryOutcome.Notebook {
        record Item(ItemOperationResult result) implements OrdinaryOutcome {}
        record Notebook(NotebookOperationOutcome result) implements OrdinaryOutcome {}
    }
    /**
     * Stores a SHA-256 fingerprint of the page text instead of the text itself, so two saves are
     * the same request only when notebook, page, expected revision and content all match under
     * record equality.
     */
    private record SaveRequest(UUID notebook, int page, long revision, String fingerprint) {}
    /**
     * Focal length is kept as Double.doubleToLongBits, so equality is bitwise: 0.0 and -0.0 count
     * as different requests, while every NaN collapses to one canonical value and compares equal.
     */
    private record ExposureRequest(UUID camera, long focalLengthBits, boolean flash, MatchPhase phase) {}
    /**
     * Shared by every ItemRequest-based command, including popups and notebook tear-outs, so one
     * request id can be used for only one of them per actor.
     */
    private final RequestReplayLog<ItemRequest, OrdinaryOutcome> requests = new RequestReplayLog<>();
    /**
     * A separate instance from requests, used only for page saves, so its records and capacity are
     * independent of the item command log.
     */
    private final RequestReplayLog<SaveRequest, NotebookOperationOutcome> saves =
            new RequestReplayLog<>(32, 1024);
    private final RequestReplayLog<ExposureRequest, PendingExposure> exposures = new RequestReplayLog<>();
    /**
     * Set only by close(); item commands test it after the replay lookup, so a retry of a key
     * already recorded is answered from the log first.
     */
    private boolean closed;

    /**
     * With only ItemService, moves, container clicks, placement, retrieval and limited tools work;
     * attachments, popups and notebook operations are rejected, and the exposure methods that
     * check photography throw IllegalStateException.
     */
    public ItemApplicationService(ItemService items) {
        this(items, null, null, null, null, null, null);
    }

    /**
     * Parameter order puts fingerprints before notebooks, unlike the field order, so callers must
     * pass them in this order; only items is required.
     */
    public ItemApplicationService(
            ItemService items,
            PhotographyService photography,
            SealService seals,
            ContractService contracts,
            MailService mail,
            FingerprintService fingerprints,
            NotebookService notebooks
    ) {
        this.items = Objects.requireNonNull(items);
        this.photography = photography;
        this.seals = seals;
        this.contracts = contracts;
        this.mail = mail;
        this.fingerprints = fingerprints;
        this.notebooks = notebooks;
    }

    /**
     * Every move is checked before any is applied, and the first failing move decides the cached
     * rejection, so the batch is never partly applied here; items.apply receives the whole list at
     * once.
     */
    public ItemOperationResult moveItems(UUID actor, UUID requestId, List<ItemMutation.Move> moves, long tick) {
        // The copy freezes the command used both as the replay identity and as the applied batch,
        // so later changes to the caller's list affect neither; List.copyOf also rejects null
        // elements.
        List<ItemMutation.Move> command = List.copyOf(moves);
        ItemRequest request = new ItemRequest.Move(command);
        ItemOperationResult cached = cached(actor, requestId, request);
        if (cached != null) return cached;
        // Closed-state rejections are cached like any other outcome, so retrying the same request
        // id returns the same rejection.
        if (closed) return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
        Objects.requireNonNull(actor);
        Objects.requireNonNull(requestId);
        ItemOperationResult result;
        try {
            for (ItemMutation.Move move : command) {
                // Only items whose usage scope is MATCH_ITEM may be moved by this path; anything
                // else is reported as INCOMPATIBLE_SLOT.
                if (items.usageScope(move.itemId()) != ItemUsageScope.MATCH_ITEM) {
                    return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INCOMPATIBLE_SLOT));
                }
                if (!items.controls(actor, move.itemId())) {
                    return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.NOT_OWNER));
                }
                // A move into a hand slot must target the actor's own hands, never another
                // player's.
                if (move.destination() instanceof ItemLocation.Held held && !held.playerId().equals(actor)) {
                    return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
                }
                // Moving into a container also requires control of the parent container, not just
                // of the moved item.
                if (move.destination() instanceof ItemLocation.Contained target
                        && !items.controls(actor, target.parentItemId())) {
                    return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.NOT_OWNER));
                }
            }
            items.apply(command, tick);
            // The success lists the moved item ids in the order the caller gave them.
            result = ItemOperationResult.success(command.stream().map(ItemMutation.Move::itemId).toList());
        } catch (IllegalStateException occupiedOrInvalid) {
            // Stale revisions arrive as an IllegalStateException subtype, so they are told apart
            // here; any other IllegalStateException from apply is reported as SLOT_OCCUPIED.
            result = ItemOperationResult.rejected(occupiedOrInvalid instanceof StaleItemRevisionException
                    ? ItemOperationResult.ItemError.STALE_REVISION
                    : ItemOperationResult.ItemError.SLOT_OCCUPIED);
        } catch (IllegalArgumentException invalid) {
            result = ItemOperationResult.rejected(ItemOperationResult.ItemError.INCOMPATIBLE_SLOT);
        }
        return cache(actor, requestId, request, result);
    }

    /**
     * Basic overload for clients that don't track the occupant: it reads the slot's current
     * occupant and revision and passes them as the expectation. Its replay identity,
     * ContainerBasic, leaves out the occupant fields, so a retry matches even if the slot has
     * changed since.
     */
    public ItemOperationResult clickContainerSlot(
            UUID actor,
            UUID requestId,
            UUID containerId,
            int containerSlot,
            int inventorySlot,
            UUID carriedItemId,
            long expectedContainerItemRevision,
            long expectedCarriedItemRevision,
            long tick
    ) {
        ItemRequest commandFingerprint = new ItemRequest.ContainerBasic(
                containerId,
                containerSlot,
                inventorySlot,
                carriedItemId,
                expectedContainerItemRevision,
                expectedCarriedItemRevision
        );
        ItemOperationResult cached = cached(actor, requestId, commandFingerprint);
        if (cached != null) return cached;
        // When the slot is empty the id is null and -1 is passed as the expected revision; the
        // private method never compares it, because it checks revisions only for a non-null
        // occupant.
        var occupantId = items.containers().itemAt(items, containerId, containerSlot);
        var occupant = occupantId == null ? null : items.require(occupantId);
        return clickContainerSlot(actor, requestId, containerId, containerSlot, inventorySlot, carriedItemId,
                expectedContainerItemRevision, expectedCarriedItemRevision, occupantId,
                occupant == null ? -1 : occupant.revision(), tick, commandFingerprint);
    }

    /**
     * Strict overload: the client supplies the occupant id and revision it saw, and both are part
     * of the replay identity, so reusing a request id with a different expectation is a conflict.
     */
    public ItemOperationResult clickContainerSlot(
            UUID actor,
            UUID requestId,
            UUID containerId,
            int containerSlot,
            int inventorySlot,
            UUID carriedItemId,
            long expectedContainerItemRevision,
            long expectedCarriedItemRevision,
            UUID expectedOccupantId,
            long expectedOccupantRevision,
            long tick
    ) {
        return clickContainerSlot(actor, requestId, containerId, containerSlot, inventorySlot, carriedItemId,
                expectedContainerItemRevision, expectedCarriedItemRevision, expectedOccupantId,
                expectedOccupantRevision, tick, new ItemRequest.Container(
                        containerId,
                        containerSlot,
                        inventorySlot,
                        carriedItemId,
                        expectedContainerItemRevision,
                        expectedCarriedItemRevision,
                        expectedOccupantId,
                        expectedOccupantRevision
                ));
    }

    /**
     * Shared path for both public overloads. It checks the container, the inventory slot and the
     * occupant, then either picks the occupant up into an empty hand or places the carried item,
     * swapping the occupant back into the hand slot the carried item leaves.
     */
    private ItemOperationResult clickContainerSlot(
            UUID actor,
            UUID requestId,
            UUID containerId,
            int containerSlot,
            int inventorySlot,
            UUID carriedItemId,
            long expectedContainerItemRevision,
            long expectedCarriedItemRevision,
            UUID expectedOccupantId,
            long expectedOccupantRevision,
            long tick,
            ItemRequest request
    ) {
        ItemOperationResult cached = cached(actor, requestId, request);
        if (cached != null) return cached;
        if (closed) return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
        try {
            MatchItem container = items.require(containerId);
            // If both checks fail, STALE_REVISION wins because the ternary tests the revision
            // first. Example: expected 6, actual 7 gives STALE_REVISION whatever the control
            // result; actual 6 with no control gives NOT_OWNER.
            if (!items.controls(actor, containerId) || container.revision() != expectedContainerItemRevision) {
                return cache(actor, requestId, request, ItemOperationResult.rejected(container.revision() != expectedContainerItemRevision
                        ? ItemOperationResult.ItemError.STALE_REVISION
                        : ItemOperationResult.ItemError.NOT_OWNER));
            }
            // A negative inventory slot is rejected before any held-slot lookup.
            if (inventorySlot < 0) return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
            var occupantId = items.containers().itemAt(items, containerId, containerSlot);
            var currentOccupant = occupantId == null ? null : items.require(occupantId);
            // The occupant is read again here, so a change between the client's view and now is
            // reported as STALE_REVISION. The && binds tighter than ||: the revision compares only
            // when an occupant exists.
            if (!Objects.equals(occupantId, expectedOccupantId)
                    || currentOccupant != null && currentOccupant.revision() != expectedOccupantRevision)
                return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.STALE_REVISION));
            List<ItemMutation.Move> moves = new ArrayList<>(2);
            // Empty hand: this is a pick-up, which needs an occupant in the container slot and a
            // free held slot.
            if (carriedItemId == null) {
                if (occupantId == null) return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
                MatchItem occupant = items.require(occupantId);
                if (items.occupant(new ItemLocation.Held(actor, inventorySlot)) != null) {
                    return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.SLOT_OCCUPIED));
                }
                // The occupant's current revision is used, since the client's expectation was
                // already matched above.
                moves.add(new ItemMutation.Move(
                        occupantId,
                        new ItemLocation.Held(actor, inventorySlot),
                        occupant.revision()
                ));
            } else {
                MatchItem carried = items.require(carriedItemId);
                // The carried item must sit in the actor's hand at exactly inventorySlot, which is
                // also where a swapped-out occupant lands.
                if (!(carried.location() instanceof ItemLocation.Held held)
                        || !held.playerId().equals(actor)
                        || held.slot() != inventorySlot) {
                    return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.NOT_OWNER));
                }
                if (carried.revision() != expectedCarriedItemRevision) {
                    return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.STALE_REVISION));
                }
                // Acceptance depends on the container's kind, the slot index and the carried
                // item's kind.
                if (!items.containers().accepts(container.kind(), containerSlot, carried.kind())) {
                    return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INCOMPATIBLE_SLOT));
                }
                // Carried item first, then the displaced occupant; both moves go to items.apply in
                // one call.
                moves.add(new ItemMutation.Move(
                        carried.id(),
                        new ItemLocation.Contained(containerId, containerSlot),
                        carried.revision()
                ));
                if (occupantId != null) {
                    MatchItem occupant = items.require(occupantId);
                    moves.add(new ItemMutation.Move(
                            occupantId,
                            new ItemLocation.Held(actor, inventorySlot),
                            occupant.revision()
                    ));
                }
            }
            items.apply(moves, tick);
            return cache(actor, requestId, request,
                    ItemOperationResult.success(moves.stream().map(ItemMutation.Move::itemId).toList()));
        } catch (StaleItemRevisionException stale) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.STALE_REVISION));
        } catch (IllegalStateException occupied) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.SLOT_OCCUPIED));
        } catch (IllegalArgumentException invalid) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
        }
    }

    /**
     * Installs an attachment into a camera slot in two places: the item location in ItemService
     * and the camera's own record in PhotographyService. validateAttachment runs before anything
     * changes, so its failure leaves both untouched.
     */
    public ItemOperationResult installAttachment(UUID actor, UUID requestId, UUID cameraId, UUID attachmentId, int slot, long tick) {
        ItemRequest request = new ItemRequest.Install(cameraId, attachmentId, slot);
        ItemOperationResult cached = cached(actor, requestId, request);
        if (cached != null) return cached;
        if (closed || photography == null) return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
        try {
            MatchItem camera = items.require(cameraId), attachment = items.require(attachmentId);
            // One NOT_OWNER result covers a non-camera target and missing control of either the
            // camera or the attachment.
            if (camera.kind() != ItemKind.CAMERA || !items.controls(actor, cameraId)
                    || !items.controls(actor, attachmentId)) {
                return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.NOT_OWNER));
            }
            if (!items.containers().accepts(ItemKind.CAMERA, slot, attachment.kind())) {
                return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INCOMPATIBLE_SLOT));
            }
            if (!photography.hasCamera(cameraId)) {
                return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
            }
            photography.validateAttachment(cameraId, slot, attachmentId);
            ItemLocation destination = new ItemLocation.Contained(cameraId, slot);
            UUID occupant = items.containers().itemAt(items, cameraId, slot);
            // A slot that already holds this same attachment is allowed, so installing it again is
            // not SLOT_OCCUPIED.
            if (occupant != null && !occupant.equals(attachmentId)) {
                return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.SLOT_OCCUPIED));
            }
            // The move is skipped when the attachment is already at that slot, so a repeat install
            // only calls photography.installAttachment again.
            if (!destination.equals(attachment.location())) items.apply(
                    List.of(new ItemMutation.Move(attachmentId, destination, attachment.revision())), tick);
            photography.installAttachment(cameraId, slot, attachmentId);
            return cache(actor, requestId, request, ItemOperationResult.success(List.of(cameraId, attachmentId)));
        } catch (StaleItemRevisionException stale) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.STALE_REVISION));
        } catch (IllegalStateException occupied) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.SLOT_OCCUPIED));
        } catch (IllegalArgumentException invalid) {
            // An IllegalArgumentException, including one from validateAttachment, maps to
            // INCOMPATIBLE_SLOT.
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INCOMPATIBLE_SLOT));
        }
    }

    /**
     * Popup commands are cached once, at the end, with whatever their handler returned; the
     * handlers themselves never touch the log. If a handler throws something other than the two
     * exceptions attempt maps, nothing is recorded.
     */
    public ItemOperationResult applyPopup(
            UUID actor,
            UUID requestId,
            ItemPopupCommand command,
            Supplier<ItemPopupCommand.Context> freshContext
    ) {
        ItemRequest request = new ItemRequest.Popup(Objects.requireNonNull(command));
        ItemOperationResult recorded = cached(actor, requestId, request);
        if (recorded != null) return recorded;
        ItemOperationResult result = ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        if (!closed) {
            // The context supplier runs only after the replay check and only while open, so
            // replays and closed rejections never build a context; it must not return null.
            var context = Objects.requireNonNull(freshContext.get());
            // Switching without a default covers all five popup command types, so adding one fails
            // to compile until it is handled here.
            result = switch (command) {
                case ItemPopupCommand.SealDocument seal -> sealDocument(actor, seal, context);
                case ItemPopupCommand.SendLetter letter -> sendLetter(actor, letter, context);
                case ItemPopupCommand.SignContract sign -> signContract(actor, sign, context);
                case ItemPopupCommand.RegisterWill will -> registerWill(actor, will, context);
                case ItemPopupCommand.Inspect inspect -> investigate(actor, inspect, context);
            };
        }
        return cache(actor, requestId, request, result);
    }

    /**
     * A read-only lookup that returns null for null arguments, for an unknown key, or when the key
     * holds a notebook outcome rather than an item result.
     */
    public ItemOperationResult recordedResult(UUID actor, UUID requestId) {
        if (actor == null || requestId == null) return null;
        return requests.result(new RequestReplayLog.Key(actor, requestId)) instanceof OrdinaryOutcome.Item item
                ? item.result() : null;
    }
    /**
     * Checks run in this order: service and torn-page kind, then the FREE_DAY phase, then the
     * recipient, then the seal material. The first failure decides the error.
     */
    private ItemOperationResult sealDocument(
            UUID actor,
            ItemPopupCommand.SealDocument command,
            ItemPopupCommand.Context context
    ) {
        if (seals == null || !hasKind(command.sourceItem(), ItemKind.TORN_PAGE)) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        }
        if (context.phase() != MatchPhase.FREE_DAY) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_PHASE);
        }
        if (!otherLivingParticipant(actor, command.recipient(), context)) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        }
        if (context.seal() == null) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.MISSING_MATERIAL);
        }
        // SealService failures map as IllegalArgumentException to MISSING_MATERIAL and
        // IllegalStateException to INVALID_TARGET; the success lists the page and the seal used.
        return attempt(() -> {
            seals.seal(actor, command.sourceItem(), context.seal(), command.kind(), command.recipient(), context.tick());
            return List.of(command.sourceItem(), context.seal());
        }, ItemOperationResult.ItemError.MISSING_MATERIAL, ItemOperationResult.ItemError.INVALID_TARGET);
    }

    /**
     * Unlike sealing, this has no phase or recipient check; it needs only the contract item and a
     * seal in the context.
     */
    private ItemOperationResult signContract(
            UUID actor,
            ItemPopupCommand.SignContract command,
            ItemPopupCommand.Context context
    ) {
        if (contracts == null || !hasKind(command.sourceItem(), ItemKind.CONTRACT)) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        }
        if (context.seal() == null) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.MISSING_MATERIAL);
        }
        return attempt(() -> {
            var result = contracts.finalizeContract(actor, command.sourceItem(), context.seal(), context.tick());
            // The success lists the original contract, the copy ContractService produced, and the
            // seal.
            return List.of(result.originalItemId(), result.copyItemId(), context.seal());
        }, ItemOperationResult.ItemError.NOT_OWNER, ItemOperationResult.ItemError.INVALID_TARGET);
    }

    private ItemOperationResult sendLetter(
            UUID actor,
            ItemPopupCommand.SendLetter command,
            ItemPopupCommand.Context context
    ) {
        // The recipient is checked together with service and kind, so a bad recipient reports
        // INVALID_TARGET before the phase is tested.
        if (mail == null || !hasKind(command.sourceItem(), ItemKind.LETTER)
                || !otherLivingParticipant(actor, command.recipient(), context)) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        }
        if (context.phase() != MatchPhase.NIGHT_SELECTION) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_PHASE);
        }
        return attempt(() -> {
            // The letter is handed to MailService for the next round: sent in round 3, it is
            // scheduled with round 4.
            mail.sendLetter(actor, command.sourceItem(), command.recipient(), context.round() + 1, context.tick());
            return List.of(command.sourceItem());
        }, ItemOperationResult.ItemError.INVALID_TARGET, ItemOperationResult.ItemError.NOT_OWNER);
    }

    private ItemOperationResult registerWill(
            UUID actor,
            ItemPopupCommand.RegisterWill command,
            ItemPopupCommand.Context context
    ) {
        // Only FREE_DAY is allowed, and the recipient comes from the will item itself through
        // mail.willRecipient, not from the command.
        if (mail == null || !hasKind(command.sourceItem(), ItemKind.LAST_WILL)) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        }
        if (context.phase() != MatchPhase.FREE_DAY) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_PHASE);
        }
        return attempt(() -> {
            // willRecipient is called inside attempt, so its exceptions are mapped like those of
            // registerWill.
            mail.registerWill(actor, command.sourceItem(), mail.willRecipient(command.sourceItem()), context.tick());
            return List.of(command.sourceItem());
        }, ItemOperationResult.ItemError.INVALID_TARGET, ItemOperationResult.ItemError.NOT_OWNER);
    }

    /**
     * Maps only IllegalArgumentException and IllegalStateException to the caller's chosen errors;
     * any other exception escapes to applyPopup.
     */
    private static ItemOperationResult attempt(
            Supplier<List<UUID>> operation,
            ItemOperationResult.ItemError invalidArgument,
            ItemOperationResult.ItemError invalidState
    ) {
        try {
            return ItemOperationResult.success(operation.get());
        } catch (IllegalArgumentException invalid) {
            return ItemOperationResult.rejected(invalidArgument);
        } catch (IllegalStateException invalid) {
            return ItemOperationResult.rejected(invalidState);
        }
    }

    /**
     * Spends one use of fingerprint powder to read who has held a target item. The context's
     * authorization must match the actor, item, match, revision, route and location before
     * anything is consumed.
     */
    private ItemOperationResult investigate(
            UUID actor,
            ItemPopupCommand.Inspect command,
            ItemPopupCommand.Context context
    ) {
        if (fingerprints == null) return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        try {
            MatchItem powder = items.require(command.sourceItem());
            MatchItem target = items.require(command.targetItem());
            if (powder.kind() != ItemKind.FINGERPRINT_POWDER || !items.controls(actor, powder.id())) {
                return ItemOperationResult.rejected(ItemOperationResult.ItemError.NOT_OWNER);
            }
            var authorization = context.target();
            // The authorization is tied to this actor, this exact item and the item's match; a
            // missing one is INVALID_TARGET.
            if (authorization == null || !authorization.actor().equals(actor)
                    || !authorization.item().equals(target.id())
                    || !authorization.match().equals(target.matchId())) {
                return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
            }
            // The target must still be at the revision both the client and the authorization
            // recorded, so a change after authorization is STALE_REVISION.
            if (target.revision() != command.expectedTargetRevision()
                    || target.revision() != authorization.revision()) {
                return ItemOperationResult.rejected(ItemOperationResult.ItemError.STALE_REVISION);
            }
            // INVENTORY needs a target off the ground that the actor controls, and GROUND needs a
            // target on the ground. The switch has no default, so these are all the routes.
            boolean reachable = switch (authorization.route()) {
                case INVENTORY -> !(target.location() instanceof ItemLocation.Ground)
                        && items.controls(actor, target.id());
                case GROUND -> target.location() instanceof ItemLocation.Ground;
            };
            // Beyond the route type, the target must still be at the exact location recorded in
            // the authorization.
            if (!reachable || !target.location().equals(authorization.location())) {
                return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
            }
            if (powder.remainingUses() == 0) {
                return ItemOperationResult.rejected(ItemOperationResult.ItemError.MISSING_MATERIAL);
            }
            // The holder list is fetched before the powder's uses are lowered.
            List<UUID> holders = fingerprints.investigate(target.id(), context.tick());
            // Example: 3 uses drop to 2; with 1 left, the count goes to 0 and the powder moves to
            // Consumed in the same apply batch.
            if (powder.remainingUses() == 1) {
                items.apply(List.of(
                        new ItemMutation.SetUses(powder.id(), 0),
                        new ItemMutation.Move(powder.id(), new ItemLocation.Consumed(), powder.revision())
                ), context.tick());
            } else {
                items.apply(List.of(new ItemMutation.SetUses(
                        powder.id(),
                        powder.remainingUses() - 1
                )), context.tick());
            }
            // Unlike the other successes, the ids returned are the holders FingerprintService
            // reported, not the items changed.
            return ItemOperationResult.success(holders);
        } catch (IllegalArgumentException invalid) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        } catch (IllegalStateException invalid) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.MISSING_MATERIAL);
        }
    }

    /**
     * An unknown id, which require reports with IllegalArgumentException, counts as the wrong
     * kind, so callers answer INVALID_TARGET.
     */
    private boolean hasKind(UUID itemId, ItemKind kind) {
        try {
            return items.require(itemId).kind() == kind;
        } catch (IllegalArgumentException missing) {
            return false;
        }
    }

    /**
     * False for a null recipient, for the actor themself, and for anyone not in the context's
     * living participants.
     */
    private static boolean otherLivingParticipant(
            UUID actor,
            UUID recipient,
            ItemPopupCommand.Context context
    ) {
        return recipient != null
                && !recipient.equals(actor)
                && context.livingParticipants().contains(recipient);
    }
    /**
     * Runs as an ordinary move, so it shares moveItems' checks, caching and identity; the Move is
     * built without an expected revision.
     */
    public ItemOperationResult placeItem(UUID actor, UUID requestId, UUID itemId, ItemLocation.Placed destination, long tick) {
        return moveItems(actor, requestId, List.of(new ItemMutation.Move(itemId, destination)), tick);
    }

    /**
     * Only a LANTERN currently in a Placed location can be taken back, and only into an empty hand
     * slot of the actor. The caller's expectedRevision goes into the Move, so apply detects
     * staleness.
     */
    public ItemOperationResult retrievePlacedItem(UUID actor, UUID requestId, UUID itemId, int destinationSlot, long expectedRevision, long tick) {
        ItemRequest request = new ItemRequest.Retrieve(itemId, destinationSlot, expectedRevision);
        ItemOperationResult cached = cached(actor, requestId, request);
        if (cached != null) return cached;
        try {
            MatchItem item = items.require(itemId);
            if (item.kind() != ItemKind.LANTERN || !(item.location() instanceof ItemLocation.Placed)) {
                return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
            }
            ItemLocation.Held destination = new ItemLocation.Held(actor, destinationSlot);
            if (items.occupant(destination) != null) {
                return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.SLOT_OCCUPIED));
            }
            items.apply(List.of(new ItemMutation.Move(itemId, destination, expectedRevision)), tick);
            return cache(actor, requestId, request, ItemOperationResult.success(List.of(itemId)));
        } catch (StaleItemRevisionException stale) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.STALE_REVISION));
        } catch (IllegalStateException occupied) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.SLOT_OCCUPIED));
        } catch (IllegalArgumentException invalid) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
        }
    }

    /**
     * Spends one use of a crowbar or lockpick. Checks run in order: control and kind, then
     * revision, then remaining uses.
     */
    public ItemOperationResult useLimitedTool(UUID actor, UUID requestId, UUID itemId, long expectedRevision, long tick) {
        ItemRequest request = new ItemRequest.UseTool(itemId, expectedRevision);
        ItemOperationResult cached = cached(actor, requestId, request);
        if (cached != null) return cached;
        try {
            MatchItem item = items.require(itemId);
            // The && groups the two kind tests, so this rejects either missing control or a kind
            // that is neither CROWBAR nor LOCKPICK.
            if (!items.controls(actor, itemId) || item.kind() != ItemKind.CROWBAR && item.kind() != ItemKind.LOCKPICK) {
                return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.NOT_OWNER));
            }
            if (item.revision() != expectedRevision) {
                return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.STALE_REVISION));
            }
            if (item.remainingUses() < 1) {
                return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.MISSING_MATERIAL));
            }
            // Example: 2 uses become 1; at 1 the count goes to 0 and the tool is moved to Consumed
            // in one apply batch.
            if (item.remainingUses() == 1) {
                items.apply(List.of(
                        new ItemMutation.SetUses(itemId, 0),
                        new ItemMutation.Move(itemId, new ItemLocation.Consumed(), item.revision())
                ), tick);
            } else {
                items.apply(List.of(new ItemMutation.SetUses(itemId, item.remainingUses() - 1)), tick);
            }
            return cache(actor, requestId, request, ItemOperationResult.success(List.of(itemId)));
        } catch (StaleItemRevisionException stale) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.STALE_REVISION));
        } catch (IllegalStateException invalid) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.MISSING_MATERIAL));
        } catch (IllegalArgumentException invalid) {
            return cache(actor, requestId, request, ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET));
        }
    }

    public NotebookOperationOutcome tearOutPage(UUID actor, UUID requestId, UUID notebookId, int page,
                                                int destinationSlot, long expectedDocumentRevision,
                                                long tick) {
        // Assumes the destination slot is free; callers that checked it pass the flag through the
        // longer overload.
        return tearOutPage(actor, requestId, notebookId, page, destinationSlot,
                expectedDocumentRevision, tick, true);
    }

    /**
     * Uses the shared requests log directly rather than cached(), because the recorded value is a
     * notebook outcome. A null actor or request id and a key conflict return INVALID_TARGET
     * without recording anything.
     */
    public NotebookOperationOutcome tearOutPage(UUID actor, UUID requestId, UUID notebookId, int page,
                                                int destinationSlot, long expectedDocumentRevision,
                                                long tick, boolean destinationAvailable) {
        var invalid = new NotebookOperationOutcome.Rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        if (actor == null || requestId == null) return invalid;
        var key = new RequestReplayLog.Key(actor, requestId);
        var request = new ItemRequest.TearOut(notebookId, page, destinationSlot, expectedDocumentRevision);
        var admission = requests.admit(key, request);
        if (admission instanceof RequestReplayLog.Admission.Conflict
                || admission instanceof RequestReplayLog.Admission.Unavailable) return invalid;
        if (admission instanceof RequestReplayLog.Admission.Replay<OrdinaryOutcome> replay) {
            // A key that holds an item result replays here as INVALID_TARGET.
            return replay.result() instanceof OrdinaryOutcome.Notebook outcome
                    ? outcome.result() : invalid;
        }
        // The caller's availability flag is tested before the closed and service checks, and its
        // SLOT_OCCUPIED outcome is recorded.
        if (!destinationAvailable) return cacheNotebook(key, request,
                new NotebookOperationOutcome.Rejected(ItemOperationResult.ItemError.SLOT_OCCUPIED));
        if (closed || notebooks == null) return cacheNotebook(key, request, invalid);
        try {
            return cacheNotebook(key, request,
                    notebooks.tearOut(actor, notebookId, page, destinationSlot,
                            expectedDocumentRevision, tick));
        } catch (StaleDocumentRevisionException stale) {
            return cacheNotebook(key, request,
                    new NotebookOperationOutcome.Rejected(ItemOperationResult.ItemError.STALE_REVISION));
        } catch (IllegalStateException occupied) {
            return cacheNotebook(key, request,
                    new NotebookOperationOutcome.Rejected(ItemOperationResult.ItemError.SLOT_OCCUPIED));
        } catch (IllegalArgumentException failure) {
            return cacheNotebook(key, request,
                    new NotebookOperationOutcome.Rejected(ItemOperationResult.ItemError.NOT_OWNER));
        }
    }

    /**
     * Page saves use their own log keyed by content fingerprint. Null text or text longer than
     * 4096 UTF-16 units is rejected before the log is touched, so that rejection is not recorded.
     */
    public NotebookOperationOutcome editNotebookPage(UUID actor, UUID requestId, UUID notebookId, int page,
                                                     long expectedRevision, String text) {
        var invalid = new NotebookOperationOutcome.Rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        if (actor == null || requestId == null) return invalid;
        var key = new RequestReplayLog.Key(actor, requestId);
        if (text == null || text.length() > 4096) return invalid;
        var request = new SaveRequest(notebookId, page, expectedRevision, fingerprint(text));
        var admission = saves.admit(key, request);
        if (admission instanceof RequestReplayLog.Admission.Conflict
                || admission instanceof RequestReplayLog.Admission.Unavailable) return invalid;
        // A replay returns the recorded outcome unchanged, including the Saved text from the first
        // run.
        if (admission instanceof RequestReplayLog.Admission.Replay<NotebookOperationOutcome> replay) {
            return replay.result();
        }
        NotebookOperationOutcome outcome;
        try {
            // The closed check sits after admission, so a closed-state rejection is recorded and
            // replays as the same INVALID_TARGET.
            if (closed || notebooks == null) return saves.remember(key, request, invalid);
            var edited = notebooks.edit(actor, notebookId, page, expectedRevision, text);
            outcome = new NotebookOperationOutcome.Saved(edited.id(), edited.revision(), edited.text());
        } catch (StaleDocumentRevisionException stale) {
            outcome = new NotebookOperationOutcome.Rejected(ItemOperationResult.ItemError.STALE_REVISION);
        } catch (IllegalArgumentException invalidArgument) {
            outcome = new NotebookOperationOutcome.Rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        } catch (IllegalStateException unavailable) {
            outcome = new NotebookOperationOutcome.Rejected(ItemOperationResult.ItemError.NOT_OWNER);
        }
        return saves.remember(key, request, outcome);
    }

    // SHA-256 over each UTF-16 code unit, high byte first, so saves can be compared by content.
    private static String fingerprint(String text) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < text.length(); i++) {
                char value = text.charAt(i);
                // Each char adds two bytes, so 'A' (0x0041) adds 0x00 then 0x41, and the digest
                // covers every char's full value.
                digest.update((byte) (value >>> 8));
                digest.update((byte) value);
            }
            // HexFormat.of() gives lowercase hex, 64 characters for the 32-byte digest.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException unavailable) {
            // Every Java platform must provide SHA-256, so this only wraps the checked exception.
            throw new IllegalStateException(unavailable);
        }
    }

    /**
     * Unlike the item commands, failures here throw instead of returning a rejection:
     * IllegalArgumentException on a conflicting command, IllegalStateException when the log can't
     * admit the request or photography is unavailable.
     */
    public PendingExposure beginExposure(
            UUID actor,
            UUID requestId,
            UUID cameraId,
            double focalLengthMm,
            boolean flash,
            MatchPhase phase,
            long tick
    ) {
        var key = new RequestReplayLog.Key(actor, requestId);
        var request = new ExposureRequest(cameraId, Double.doubleToLongBits(focalLengthMm), flash, phase);
        var admission = exposures.admit(key, request);
        if (admission instanceof RequestReplayLog.Admission.Conflict) {
            throw new IllegalArgumentException("Request ID was reused with a different command");
        }
        if (admission instanceof RequestReplayLog.Admission.Unavailable) {
            throw new IllegalStateException("Exposure request is expired or replay capacity is full");
        }
        // A retry gets back the same PendingExposure, so no second exposure is reserved for one
        // request id.
        if (admission instanceof RequestReplayLog.Admission.Replay<PendingExposure> replay) {
            return replay.result();
        }
        if (!closed && photography != null) {
            // The exposure is remembered only when photography.beginExposure returns; if it
            // throws, no result is recorded.
            return exposures.remember(key, request, photography.beginExposure(
                    actor, cameraId, focalLengthMm, flash, phase, tick));
        }
        throw new IllegalStateException("Photography is unavailable");
    }

    /**
     * Not logged, so each call reaches PhotographyService; the IOException comes from it and is
     * passed on.
     */
    public UUID finishExposure(UUID actor, UUID exposureId, byte[] image, long tick) throws IOException {
        if (!closed && photography != null) {
            return photography.finishExposure(actor, exposureId, image, tick);
        }
        throw new IllegalStateException("Photography is unavailable");
    }

    /**
     * A pass-through with no replay log, guarded by the closed flag and the service being present.
     */
    public UploadPreparation prepareUpload(UUID actor, UUID exposureId, long tick) {
        if (!closed && photography != null) return photography.prepareUpload(actor, exposureId, tick);
        throw new IllegalStateException("Photography is unavailable");
    }

    /**
     * Same guard as finishExposure; each call goes straight to PhotographyService.
     */
    public UUID commitStoredExposure(UUID actor, UUID exposureId, long tick) {
        if (!closed && photography != null) {
            return photography.commitStoredExposure(actor, exposureId, tick);
        }
        throw new IllegalStateException("Photography is unavailable");
    }

    /**
     * Ignores the closed flag and does nothing when there is no photography service.
     */
    public void cancelExposure(UUID actor, UUID exposureId) {
        if (photography != null) photography.cancelExposure(actor, exposureId);
    }

    /**
     * Finds the exposure recorded for a request id and cancels it only while its status is still
     * RESERVED. The recorded exposure, or null if none, is returned either way, so callers can
     * tell which exposure the request made.
     */
    public PendingExposure cancelExposureRequest(UUID actor, UUID requestId) {
        if (photography == null) return null;
        var exposure = exposures.result(new RequestReplayLog.Key(actor, requestId));
        if (exposure != null
                && photography.exposure(exposure.exposureId()).status() == ExposureStatus.RESERVED) {
            photography.cancelExposure(actor, exposure.exposureId());
        }
        return exposure;
    }

    /**
     * A silent no-op without photography; it neither checks the closed flag nor uses a replay log.
     */
    public void recordCaptureMetadata(
            UUID exposureId,
            String dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            String phase,
            UUID targetEntityId
    ) {
        if (photography != null) {
            photography.recordCaptureMetadata(exposureId, dimension, x, y, z, yaw, pitch, phase,
                    targetEntityId);
        }
    }
    /**
     * Returning null means "not seen before, proceed"; any non-null value is final. Null ids and
     * key conflicts are answered with INVALID_TARGET without being recorded.
     */
    private ItemOperationResult cached(UUID actor, UUID requestId, ItemRequest command) {
        if (actor == null || requestId == null) return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        var admission = requests.admit(new RequestReplayLog.Key(actor, requestId), command);
        if (admission instanceof RequestReplayLog.Admission.Conflict
                || admission instanceof RequestReplayLog.Admission.Unavailable) {
            return ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        }
        if (admission instanceof RequestReplayLog.Admission.Replay<OrdinaryOutcome> replay) {
            return replay.result() instanceof OrdinaryOutcome.Item item
                    ? item.result()
                    : ItemOperationResult.rejected(ItemOperationResult.ItemError.INVALID_TARGET);
        }
        return null;
    }

    /**
     * Records the result under the same key and request that cached() admitted, then hands it
     * back, so each exit can be written as one return statement.
     */
    private ItemOperationResult cache(UUID actor, UUID requestId, ItemRequest request, ItemOperationResult result) {
        requests.remember(
                new RequestReplayLog.Key(actor, requestId),
                request,
                new OrdinaryOutcome.Item(result)
        );
        return result;
    }

    /**
     * Wraps the outcome as OrdinaryOutcome.Notebook so it can share the requests log with item
     * results.
     */
    private NotebookOperationOutcome cacheNotebook(
            RequestReplayLog.Key key,
            ItemRequest request,
            NotebookOperationOutcome result
    ) {
        requests.remember(key, request, new OrdinaryOutcome.Notebook(result));
        return result;
    }

    /**
     * The flag is set before the logs close, so command paths that check it start rejecting at
     * once.
     */
    public void close() {
        closed = true;
        requests.close();
        saves.close();
        exposures.close();
    }
}
