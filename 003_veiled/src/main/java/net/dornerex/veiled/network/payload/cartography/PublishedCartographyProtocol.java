/*
 * Groups the payload records for paging a catalogue of published cartography and transferring one
 * document. Catalogue carries one page of rows. Request names a document by its key. Manifest,
 * Fragment and Failure carry the document or an error, and Cancel carries only an epoch and
 * request id. Request, Manifest, Fragment, Failure and Cancel all lead with the same epoch and
 * request id pair. Document keys are encoded by the shared writeKey and readKey helpers, so every
 * record lays out its key identically.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.release.MapFamilyKey;
import net.dornerex.veiled.network.view.cartography.CartographyCatalogueEntry;
import net.dornerex.veiled.network.view.cartography.CartographyDocumentKey;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PublishedCartographyProtocol {
    /**
     * Largest number of rows in one Catalogue. Both the decoder and the Catalogue constructor
     * enforce it.
     */
    public static final int PAGE_SIZE = 32;
    /**
     * Caps the page count through ceiling division: (10000 + 32 - 1) / 32 = 313, so pages may
     * range from 1 to 313.
     */
    public static final int MAX_ENTRIES = 10000;

    private PublishedCartographyProtocol() {}

    public record Catalogue(
            UUID epoch,
            long revision,
            int page,
            int pages,
            List<CartographyCatalogueEntry> entries
    ) implements CustomPacketPayload {
        public static final Type<Catalogue> TYPE = new Type<>(Veiled.id("published_cartography_catalogue_v2"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Catalogue> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.epoch);
                    b.writeVarLong(p.revision);
                    b.writeVarInt(p.page);
                    b.writeVarInt(p.pages);
                    // The row count goes ahead of the rows so the reader knows how many to read.
                    // Each nullable field (document, family) is written as a presence boolean,
                    // followed by its value only when that boolean is true.
                    b.writeVarInt(p.entries.size());
                    for (CartographyCatalogueEntry e : p.entries) {
                        b.writeUtf(e.id(), 256);
                        b.writeUtf(e.mapId(), 256);
                        b.writeUtf(e.displayName(), 128);
                        b.writeBoolean(e.document() != null);
                        if (e.document() != null) {
                            writeKey(b, e.document());
                        }
                        b.writeBoolean(e.packageAvailable());
                        b.writeBoolean(e.compatible());
                        b.writeBoolean(e.selected());
                        b.writeBoolean(e.maySelect());
                        b.writeBoolean(e.family() != null);
                        if (e.family() != null) {
                            b.writeUUID(e.family().catalogueId());
                            b.writeUtf(e.family().publisherId(), 128);
                            b.writeUtf(e.family().mapId(), 128);
                        }
                        b.writeUtf(e.versionLabel(), 128);
                        b.writeVarLong(e.publicationSequence());
                        b.writeBoolean(e.preferred());
                    }
                },
                b -> {
                    final UUID epoch = b.readUUID();
                    final long revision = b.readVarLong();
                    final int page = b.readVarInt();
                    final int pages = b.readVarInt();
                    final int count = b.readVarInt();
                    // The count is rejected before the list is allocated and before any row is
                    // read. A negative count or one above 32 fails at this point instead of sizing
                    // an ArrayList from untrusted input.
                    if (count < 0 || count > PAGE_SIZE) {
                        throw new IllegalArgumentException("Invalid catalogue row count");
                    }

                    final ArrayList<CartographyCatalogueEntry> entries = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // Java evaluates constructor arguments left to right, so these reads run
                        // in the writer's order. Each presence boolean is consumed before its
                        // optional key or family. Reordering the arguments would misalign every
                        // field after the change.
                        entries.add(new CartographyCatalogueEntry(
                                b.readUtf(256), b.readUtf(256), b.readUtf(128),
                                b.readBoolean() ? readKey(b) : null,
                                b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                                b.readBoolean() ? new MapFamilyKey(b.readUUID(), b.readUtf(128), b.readUtf(128)) : null,
                                b.readUtf(128), b.readVarLong(), b.readBoolean()
                        ));
                    }
                    return new Catalogue(epoch, revision, page, pages, entries);
                }
        );

        public Catalogue {
            // Keeps its own unmodifiable copy of the entries, so later changes to the caller's
            // list do not reach the payload.
            entries = List.copyOf(entries);
            // Decoded pages pass through these checks too. For example, pages = 1 allows only page
            // 0, and pages = 314 is rejected. A page with no entries is allowed.
            if (revision < 0 || pages < 1 || pages > (MAX_ENTRIES + PAGE_SIZE - 1) / PAGE_SIZE
                    || page < 0 || page >= pages || entries.size() > PAGE_SIZE) {
                throw new IllegalArgumentException("Invalid catalogue page");
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Request(UUID epoch, UUID requestId, CartographyDocumentKey key) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Veiled.id("request_published_cartography"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.epoch);
                    b.writeUUID(p.requestId);
                    writeKey(b, p.key);
                },
                b -> new Request(b.readUUID(), b.readUUID(), readKey(b))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Manifest(UUID epoch, UUID requestId, CartographyDocumentKey key, int length, int fragments)
            implements CustomPacketPayload {
        public static final Type<Manifest> TYPE = new Type<>(Veiled.id("published_cartography_manifest"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Manifest> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.epoch);
                    b.writeUUID(p.requestId);
                    writeKey(b, p.key);
                    b.writeVarInt(p.length);
                    b.writeVarInt(p.fragments);
                },
                b -> new Manifest(b.readUUID(), b.readUUID(), readKey(b), b.readVarInt(), b.readVarInt())
        );

        public Manifest {
            // Length and fragment count are checked against the key's sha256 by
            // CartographyManifestPayload.validate. The decoder builds through this constructor, so
            // received manifests are checked as well.
            CartographyManifestPayload.validate(key.sha256(), length, fragments, 0L);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Fragment(UUID epoch, UUID requestId, CartographyDocumentKey key, int index, byte[] bytes)
            implements CustomPacketPayload {
        public static final Type<Fragment> TYPE = new Type<>(Veiled.id("published_cartography_fragment"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Fragment> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.epoch);
                    b.writeUUID(p.requestId);
                    writeKey(b, p.key);
                    b.writeVarInt(p.index);
                    b.writeByteArray(p.bytes);
                },
                b -> new Fragment(b.readUUID(), b.readUUID(), readKey(b), b.readVarInt(),
                        b.readByteArray(16384))
        );

        public Fragment {
            // Index must be between 0 and 255 and the payload between 1 and 16384 bytes. One
            // request can therefore span at most 256 × 16384 = 4,194,304 bytes. The reader's
            // readByteArray limit matches the upper bound.
            if (index < 0 || index >= 256
                    || bytes.length < 1 || bytes.length > 16384) {
                throw new IllegalArgumentException("Invalid published fragment");
            }
            // Copies the array on the way in so the caller cannot change a constructed fragment.
            bytes = bytes.clone();
        }

        public byte[] bytes() {
            // Returns a copy so holders of the result cannot change the stored bytes.
            return bytes.clone();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Failure(UUID epoch, UUID requestId, String errorKey) implements CustomPacketPayload {
        public static final Type<Failure> TYPE = new Type<>(Veiled.id("published_cartography_failure"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Failure> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.epoch);
                    b.writeUUID(p.requestId);
                    // An error key longer than 256 characters fails to encode. The reader uses the
                    // same limit.
                    b.writeUtf(p.errorKey, 256);
                },
                b -> new Failure(b.readUUID(), b.readUUID(), b.readUtf(256))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Cancel(UUID epoch, UUID requestId) implements CustomPacketPayload {
        public static final Type<Cancel> TYPE = new Type<>(Veiled.id("cancel_published_cartography"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cancel> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.epoch);
                    b.writeUUID(p.requestId);
                },
                b -> new Cancel(b.readUUID(), b.readUUID())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Writes the four key strings in a fixed order, and readKey reads them back in that order. The
     * sha256 field is limited to 64 characters, the length of a hex SHA-256 digest.
     */
    private static void writeKey(RegistryFriendlyByteBuf b, CartographyDocumentKey key) {
        b.writeUtf(key.sourceId(), 256);
        b.writeUtf(key.mapId(), 256);
        b.writeUtf(key.releaseIdentity(), 256);
        b.writeUtf(key.sha256(), 64);
    }

    private static CartographyDocumentKey readKey(RegistryFriendlyByteBuf b) {
        return new CartographyDocumentKey(b.readUtf(256), b.readUtf(256), b.readUtf(256), b.readUtf(64));
    }
}
