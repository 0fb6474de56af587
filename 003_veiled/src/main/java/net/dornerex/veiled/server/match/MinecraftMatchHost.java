/*
 * Connects one match's game session to the running Minecraft server. It opens the journal, turns
 * pending match items into inventory stacks or ground entities, and sends shop and photograph
 * notices to online players. It also drives the navigation and cartography views, controls the map
 * world's clock, and prepares, restores and releases participants. tickNavigation is the per-tick
 * driver: it updates house occupancy, builds navigation and cartography on first use, and
 * publishes shop events. It then retries shop preparation and pending deliveries, each throttled
 * to once per 20 server ticks through the nextPreparationAttempt field and the nextDeliveryAttempt
 * map.
 */
package net.dornerex.veiled.server.match;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.history.output.MatchHistoryOutput;
import net.dornerex.veiled.game.items.economy.ShopOrderEvent;
import net.dornerex.veiled.game.items.item.model.DeliveryTarget;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.photography.PhotographRepository;
import net.dornerex.veiled.game.items.photography.PhotographyService;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionObserver;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchHost;
import net.dornerex.veiled.game.session.contract.MatchPresentation;
import net.dornerex.veiled.game.session.contract.MatchViews;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticRuntime;
import net.dornerex.veiled.infrastructure.voice.VoicePolicyService;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.infrastructure.world.preparation.PreparedMatchRuntime;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.position.PositionAnchor;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.mixin.persistence.PlayerListDataAccess;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopNotificationPayload;
import net.dornerex.veiled.network.payload.photography.PhotographOutcome;
import net.dornerex.veiled.network.payload.photography.PhotographResultPayload;
import net.dornerex.veiled.position.PlayerMovementPort;
import net.dornerex.veiled.position.RuntimePositionPlan;
import net.dornerex.veiled.presentation.journal.storage.MatchJournal;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.connection.PlayerPersistenceAnchor;
import net.dornerex.veiled.server.connection.PlayerSafetyPolicy;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryPolicy;
import net.dornerex.veiled.server.item.physical.GroundItemMaterializer;
import net.dornerex.veiled.server.item.physical.LanternLightManager;
import net.dornerex.veiled.server.item.physical.MatchItemCoordinator;
import net.dornerex.veiled.server.photography.PhotoStorageLease;
import net.dornerex.veiled.server.photography.PhotographStore;
import net.dornerex.veiled.server.runtime.InventoryPolicy;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class MinecraftMatchHost implements MatchHost {
   /**
    * Null until views() is first called, so viewPublisher() returns null before then.
    */
   private MatchViewPublisher viewPublisher;

   @Override
   public MatchJournal createJournal(GameSession session) {
      return MatchJournal.open(session);
   }

   /**
    * The cast only succeeds for a MatchJournal, such as the one from createJournal; any other
    * MatchHistoryOutput throws ClassCastException. The opening phase is started before the
    * introduction is written.
    */
   public void openJournal(GameSession session, MatchHistoryOutput output) {
      MatchJournal journal = (MatchJournal)output;

      journal.startOpening();

      journal.writeIntroduction(session);
   }
   private final ShopViewPublisher shopViews = new ShopViewPublisher();

   public ShopViewPublisher shopViews() { return shopViews; }
   private final MinecraftServer server;
   private final PreparedMatchRuntime runtime;
   private final Consumer<ServerPlayer> lobbyEntry;
   /**
    * Immutable copy taken in the constructor; playerName uses it as the fallback when a
    * participant is not online.
    */
   private final Map<UUID, String> participantNames;
   private final VoicePolicyService voice;
   private final MinecraftMovementPort movement;
   /**
    * Navigation and cartography stay null until the first tickNavigation call, and the request,
    * resynchronize and forget paths do nothing until then.
    */
   private MatchNavigation navigation;
   private MatchCartography cartography;
   private final HouseOccupancyTracker houseOccupancy = new HouseOccupancyTracker();
   private final ItemStackAdapter itemStacks = new ItemStackAdapter();
   private final GroundItemMaterializer groundItems = new GroundItemMaterializer();
   private final MatchItemCoordinator itemCoordinator = new MatchItemCoordinator(this);
   private final LanternLightManager lanternLights = new LanternLightManager();
   /**
    * Maps an item id to the server tick before which no new delivery attempt is made; a missing
    * entry means the item may be tried at once.
    */
   private final Map<UUID, Long> nextDeliveryAttempt = new HashMap<>();
   /**
    * Starts at 0, so the first unpaused tick tries shop preparation immediately.
    */
   private long nextPreparationAttempt;

   /**
    * Navigation and cartography are each built from the session of the first call only; later
    * calls with another session keep using the already-built objects.
    */
   public void tickNavigation(GameSession session) {
      this.houseOccupancy.tick(session, this);
      if (this.navigation == null) {
         this.navigation = new MatchNavigation(this, session, this.runtime.navigation());
      }
      this.navigation.tick();
      if (this.cartography == null) {
         this.cartography = new MatchCartography(this, session);
      }
      this.cartography.tick();
      this.lanternLights.tick(session, this.runtimeLevel(), this::player);
      this.publishShopEvents(session);
      this.retryShopPreparation(session);
      this.retryItemDeliveries(session);
      shopViews.tick(session, server);
   }

   @Override
   public void deliverMatchItems(GameSession session, List<MatchItem> items) {
      for (MatchItem item : items) {
         this.deliverMatchItem(session, item);
      }
   }

   /**
    * Every event whose buyer is online is sent, with its status lowercased using Locale.ROOT so
    * the wire text does not change with the server locale. Only sent events are passed to
    * acknowledgeEvents, so events for offline buyers are left out of the acknowledgement.
    */
   @Override
   public void publishShopEvents(GameSession session) {
      ArrayList<ShopOrderEvent> delivered = new ArrayList<>();
      for (ShopOrderEvent event : session.shop().events()) {
         ServerPlayer recipient = this.player(event.buyer());
         if (recipient == null) {
            continue;
         }
         ServerPlayNetworking.send(
            recipient,
            new ShopNotificationPayload(
               session.matchId().value(),
               event.definitionId(),
               event.status().name().toLowerCase(Locale.ROOT),
               event.amount()
            )
         );
         delivered.add(event);
      }
      // Called with an empty list when no buyer is online or there are no events.
      session.shop().acknowledgeEvents(delivered);
   }

   public void restoreMatchInventory(GameSession session, UUID playerId) {
      this.itemCoordinator.restorePlayerInventory(session, playerId);
   }

   @Override
   public void reconcileMatchInventory(GameSession session, UUID playerId) {
      this.itemCoordinator.reconcilePlayer(session, playerId);
   }

   @Override
   public Set<UUID> synchronizeTransformedItems(GameSession session, Set<UUID> itemIds) {
      return this.itemCoordinator.refreshTransformedItems(session, itemIds);
   }

   /**
    * Sends a "saved" result for each completion whose player is online. It returns an immutable
    * set of exactly those exposure ids, so the caller can tell which completions still had no
    * recipient.
    */
   public Set<UUID> deliverExposureCompletions(
      GameSession session, Map<UUID, PhotographyService.ExposureCompletion> completions
   ) {
      HashSet<UUID> delivered = new HashSet<>();
      completions.forEach((exposureId, completion) -> {
         ServerPlayer recipient = this.player(completion.playerId());
         if (recipient == null) {
            return;
         }
         ServerPlayNetworking.send(
            recipient,
            new PhotographResultPayload(
               session.matchId().value(),
               exposureId,
               PhotographOutcome.SAVED,
               "message.veiled.photograph.saved"
            )
         );
         delivered.add(exposureId);
      });
      return Set.copyOf(delivered);
   }

   /**
    * Does nothing while paused. Stale backoff entries are pruned first, so the map only holds ids
    * that are still pending. For example, at tick 100 an item that remains in Delivery after the
    * attempt is scheduled for tick 120, while an item that moved is cleared from the map.
    */
   private void retryItemDeliveries(GameSession session) {
      if (session.paused()) {
         return;
      }
      long now = this.server.getTickCount();
      Set<UUID> pending = session.items().pendingDeliveries();
      this.nextDeliveryAttempt.keySet().removeIf(id -> !pending.contains(id));
      for (UUID itemId : pending) {
         if (now < this.nextDeliveryAttempt.getOrDefault(itemId, 0L)) {
            continue;
         }
         this.deliverMatchItem(session, session.items().require(itemId));
         // The item is looked up again rather than reusing the earlier result, because
         // deliverMatchItem may have moved it out of Delivery.
         if (session.items().require(itemId).location() instanceof ItemLocation.Delivery) {
            this.nextDeliveryAttempt.put(itemId, now + 20L);
         } else {
            this.nextDeliveryAttempt.remove(itemId);
         }
      }
   }

   /**
    * The next attempt time is set before the try, so a throwing preparation also waits 20 ticks
    * instead of failing every tick. The exception is logged rather than rethrown, so the item
    * retries and shop view tick after this call still run.
    */
   private void retryShopPreparation(GameSession session) {
      if (session.paused()) {
         return;
      }
      long now = this.server.getTickCount();
      if (now < this.nextPreparationAttempt) {
         return;
      }
      this.nextPreparationAttempt = now + 20L;
      try {
         session.host().deliverMatchItems(
            session,
            session.itemSystems().retryShopPreparation(session.currentTick())
         );
      } catch (RuntimeException failure) {
         Veiled.LOGGER.error(
            "Shop order preparation retry failed for match {}",
            session.matchId().value(),
            failure
         );
      }
   }

   /**
    * Tries placements in order. First it reuses a slot that already shows this item, then it uses
    * a free slot allowed by the target. Next, for an AtPlayer target, it drops the item at the
    * player's feet, which needs the player online. For any other target it drops the item on a
    * safe floor in the recipient's house, which works even when the player is offline. If every
    * step fails, the item stays in Delivery and retryItemDeliveries tries again later.
    */
   private void deliverMatchItem(GameSession session, MatchItem item) {
      if (session.paused()) {
         return;
      }
      if (!(item.location() instanceof ItemLocation.Delivery delivery)) {
         return;
      }
      ServerPlayer recipient = this.player(delivery.recipientId());
      if (recipient != null) {
         // A slot that already holds this item's instance is updated in place, so a repeated
         // attempt does not create a second stack.
         int representedSlot = this.findItemSlot(recipient, item.id());
         if (representedSlot >= 0) {
            this.deliverToSlot(session, item, recipient, representedSlot);
            return;
         }
      }
      int inventorySlot = recipient == null ? -1 : this.findDeliverySlot(recipient, delivery);
      if (inventorySlot >= 0) {
         this.deliverToSlot(session, item, recipient, inventorySlot);
      } else if (delivery.target() instanceof DeliveryTarget.AtPlayer) {
         if (recipient != null) {
            this.dropAt(session, item, new Vec3(recipient.getX(), recipient.getY(), recipient.getZ()));
         }
      } else {
         GamePlayer gamePlayer = session.findPlayer(delivery.recipientId());
         if (gamePlayer != null) {
            PositionRegion house = session.slot(gamePlayer).house();
            BlockPos safe = this.findSafeHouseFloor(house);
            if (safe != null) {
               // The +0.5 offsets place the item at the centre of the found block.
               this.dropAt(session, item, new Vec3(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5));
            }
         }
      }
   }

   /**
    * The session move is recorded first, and the stack is built from the moved item so it carries
    * the Held location. Any stack already in that slot is overwritten.
    */
   private void deliverToSlot(GameSession session, MatchItem item, ServerPlayer recipient, int slot) {
      MatchItem moved = session.items().moveFromSystem(
         item.id(),
         new ItemLocation.Held(recipient.getUUID(), slot),
         session.currentTick()
      );
      recipient.getInventory().setItem(slot, this.itemStacks.create(moved));
      recipient.getInventory().setChanged();
      session.itemSystems().onItemMaterialized(item.id());
      this.publishShopEvents(session);
   }

   /**
    * Only slots allowed by VeiledInventoryPolicy are scanned. A slot matches when its
    * ITEM_INSTANCE component equals the item UUID's string form; stacks without the component do
    * not match.
    */
   private int findItemSlot(ServerPlayer player, UUID itemId) {
      Inventory inventory = player.getInventory();
      for (int slot = 0; slot < inventory.getContainerSize(); ++slot) {
         if (!VeiledInventoryPolicy.allowedSlot(slot)) {
            continue;
         }
         String representedId = inventory.getItem(slot).get(VeiledItems.ITEM_INSTANCE);
         if (itemId.toString().equals(representedId)) {
            return slot;
         }
      }
      return -1;
   }

   /**
    * A ReservedSlot target is used only when that exact slot is empty and has no fallback; every
    * other target takes the first empty hotbar slot, then the offhand.
    */
   private int findDeliverySlot(ServerPlayer player, ItemLocation.Delivery delivery) {
      if (delivery.target() instanceof DeliveryTarget.ReservedSlot reserved) {
         Inventory inventory = player.getInventory();
         return inventory.getItem(reserved.slot()).isEmpty() ? reserved.slot() : -1;
      }
      return this.findHotbarOrOffhandSlot(player);
   }

   /**
    * Because the entity id is derived from the item id, a repeated attempt finds the entity it
    * spawned before instead of spawning a duplicate. When spawning fails the method returns before
    * moving the item, so it stays in Delivery and is retried. The stack is set again after the
    * move so it reflects the Ground location.
    */
   private void dropAt(GameSession session, MatchItem item, Vec3 position) {
      UUID entityId = deliveryEntityId(item.id());
      ServerLevel level = this.runtimeLevel();
      Entity entity = level.getEntity(entityId);
      if (!(entity instanceof ItemEntity)) {
         entity = this.groundItems.create(level, entityId, position, this.itemStacks.create(item));
         if (!this.groundItems.spawn(level, (ItemEntity)entity)) {
            return;
         }
      }
      MatchItem moved = session.items().moveFromSystem(
         item.id(),
         new ItemLocation.Ground(entityId),
         session.currentTick()
      );
      ((ItemEntity)entity).setItem(this.itemStacks.create(moved));
      session.itemSystems().onItemMaterialized(item.id());
      this.publishShopEvents(session);
   }

   /**
    * A name-based UUID built from the item id, so the same item always maps to the same entity id
    * across calls.
    */
   private static UUID deliveryEntityId(UUID itemId) {
      return UUID.nameUUIDFromBytes(("veiled:delivery:" + itemId).getBytes(StandardCharsets.UTF_8));
   }

   /**
    * Returns the slot that received the stack, or -1 when the hotbar and offhand are all occupied,
    * in which case the inventory is left untouched.
    */
   private int insertHotbarOrOffhand(ServerPlayer player, ItemStack stack) {
      Inventory inventory = player.getInventory();
      int slot = this.findHotbarOrOffhandSlot(player);
      if (slot >= 0) {
         inventory.setItem(slot, stack);
         inventory.setChanged();
      }
      return slot;
   }

   /**
    * Hotbar slots 0 to 8 are checked in order before the offhand, and -1 is returned when none is
    * empty.
    */
   private int findHotbarOrOffhandSlot(ServerPlayer player) {
      Inventory inventory = player.getInventory();
      for (int slot = 0; slot < 9; ++slot) {
         if (inventory.getItem(slot).isEmpty()) {
            return slot;
         }
      }
      int offhand = Inventory.SLOT_OFFHAND;
      if (inventory.getItem(offhand).isEmpty()) {
         return offhand;
      }
      return -1;
   }

   /**
    * Searches square rings outward from the anchor so the nearest spots are found first. The
    * largest ring is min(6, ceil(radius)); for example, radius 2.3 gives rings 0 to 3, and radius
    * 10 stops at 6. Only cells on the current ring's edge whose centre lies inside the house's
    * horizontal region are checked.
    */
   private BlockPos findSafeHouseFloor(PositionRegion house) {
      PositionAnchor anchor = house.anchor();
      int centerX = Mth.floor(anchor.x());
      int centerY = Mth.floor(anchor.y());
      int centerZ = Mth.floor(anchor.z());
      for (int radius = 0; radius <= Math.min(6.0, Math.ceil(house.radius())); ++radius) {
         for (int dx = -radius; dx <= radius; ++dx) {
            for (int dz = -radius; dz <= radius; ++dz) {
               int ring = Math.max(Math.abs(dx), Math.abs(dz));
               if (ring != radius
                  || !house.horizontalRegion().contains(centerX + dx + 0.5, centerZ + dz + 0.5)) {
                  continue;
               }
               // Each column is checked from the anchor level down to three blocks below. A spot
               // qualifies when it has a floor with a sturdy top face and two collision-free
               // blocks above it; the block just above the floor is returned, and null means no
               // spot was found.
               for (int dy = 0; dy >= -3; --dy) {
                  BlockPos floor = new BlockPos(centerX + dx, centerY + dy, centerZ + dz);
                  BlockPos above = floor.above();
                  BlockPos second = above.above();
                  if (this.runtimeLevel().getBlockState(floor).isFaceSturdy(this.runtimeLevel(), floor, Direction.UP)
                     && this.runtimeLevel().getBlockState(above).getCollisionShape(this.runtimeLevel(), above).isEmpty()
                     && this.runtimeLevel().getBlockState(second).getCollisionShape(this.runtimeLevel(), second).isEmpty()) {
                     return above;
                  }
               }
            }
         }
      }
      return null;
   }

   public void requestNavigationGraph(ServerPlayer player, UUID context, long sequence, String hash) {
      if (this.navigation != null) {
         this.navigation.request(player, context, sequence, hash);
      }
   }

   public void requestCartography(ServerPlayer player, UUID context, long sequence, String hash) {
      if (this.cartography != null) {
         this.cartography.request(player, context, sequence, hash);
      }
   }

   public void resynchronizeCartography(UUID player) {
      if (this.cartography != null) {
         this.cartography.forget(player);
      }
   }

   /**
    * Sends players to the lobby by evacuating them through PlayerPersistenceAnchor to the given
    * location.
    */
   public MinecraftMatchHost(
      MinecraftServer server,
      PreparedMatchRuntime runtime,
      WorldLocation lobby,
      Map<UUID, String> participantNames,
      VoicePolicyService voice
   ) {
      this(server, runtime, player -> PlayerPersistenceAnchor.evacuate(player, lobby), participantNames, voice);
   }

   public MinecraftMatchHost(
      MinecraftServer server,
      PreparedMatchRuntime runtime,
      Consumer<ServerPlayer> lobbyEntry,
      Map<UUID, String> participantNames,
      VoicePolicyService voice
   ) {
      this.server = server;
      this.runtime = runtime;
      // Movement corrections are recorded under the acoustic context id of this runtime.
      this.movement = new MinecraftMovementPort(
         this,
         correction -> MovementCorrectionWindows.record(runtime.acoustics().contextId().value(), correction)
      );
      this.lobbyEntry = lobbyEntry;
      this.participantNames = Map.copyOf(participantNames);
      this.voice = voice;
   }

   /**
    * Each observation records its execution time and candidate count in the shared registry. Only
    * the deferred, prompt-waiting and failed statuses also bump a counter; other statuses add
    * nothing more.
    */
   public ResolutionObserver resolutionObserver(UUID matchId) {
      return new ResolutionObserver() {
         {
            Objects.requireNonNull(MinecraftMatchHost.this);
         }

         public void observed(ResolutionObserver.Observation observation) {
            PerformanceRegistry metrics = PerformanceRegistry.shared;
            metrics.record(PerformanceStage.RULE_RESOLUTION, observation.executionNanos());
            metrics.add(
               PerformanceCounter.RULE_CANDIDATES_PROCESSED,
               observation.candidatesProcessed()
            );
            switch (observation.status()) {
               case DEFERRED:
                  metrics.add(PerformanceCounter.RULE_PUMP_DEFERRED, 1L);
                  break;
               case WAITING_FOR_PROMPT:
                  metrics.add(PerformanceCounter.RULE_PUMP_PROMPT_WAIT, 1L);
                  break;
               case FAILED:
                  metrics.add(PerformanceCounter.RULE_PUMP_FAILED, 1L);
                  break;
               default:
                  break;
            }
         }

         public void failed(ResolutionObserver.Failure failure) {
            // Failures are passed on with this observer's match id so the server runtime can
            // report them per match.
            ServerRuntime.recordResolutionFailure(MinecraftMatchHost.this.server, matchId, failure);
         }
      };
   }

   public long currentTick() {
      return this.server.getTickCount();
   }

   private RuntimeMap runtimeMap() {
      return this.runtime.world();
   }

   public MapDefinition runtimeDefinition() {
      return this.runtime.world().definition();
   }

   public ServerLevel runtimeLevel() {
      return this.runtime.world().level();
   }

   public AcousticRuntime acoustics() {
      return this.runtime.acoustics();
   }

   public RuntimePositionPlan runtimePositions() {
      return this.runtime.positions();
   }

   public PlayerMovementPort movement() {
      return this.movement;
   }

   /**
    * Returns null when there is no server or the player is not in the player list, that is, not
    * online.
    */
   public ServerPlayer player(UUID id) {
      return this.server == null ? null : this.server.getPlayerList().getPlayer(id);
   }

   /**
    * Falls back from the live name to the recorded participant name, then to the UUID string.
    */
   public String playerName(UUID id) {
      ServerPlayer player = this.player(id);
      return player != null ? player.getName().getString() : this.participantNames.getOrDefault(id, id.toString());
   }

   /**
    * The region is not consulted; every region resolves to the runtime map's level.
    */
   public ServerLevel levelFor(PositionRegion region) {
      return this.runtimeMap().level();
   }

   public SpatialContextView spatialContext() {
      MapDefinition map = this.runtimeDefinition();
      return new SpatialContextView(
         this.acoustics().contextId(),
         SpatialContextKind.MATCH,
         this.runtimeWorldId(),
         map.id(),
         map.revision(),
         map.artifactRevision()
      );
   }

   public void teleport(ServerPlayer player, PositionRegion region) {
      MinecraftPlayerAdapter.teleport(player, this.levelFor(region), region);
   }

   private record MapClock(ServerLevel level, Holder<WorldClock> clock) {
   }

   /**
    * Every clock operation goes through here, and it throws IllegalStateException when the map's
    * dimension type has no default clock.
    */
   private MapClock mapClock() {
      ServerLevel level = this.runtimeMap().level();
      Holder<WorldClock> clock = level.dimensionType().defaultClock().orElseThrow(
         () -> new IllegalStateException(
            "Map world has no default clock: " + this.runtimeMap().runtimeId()
         )
      );
      return new MapClock(level, clock);
   }

   public void beginEvening() {
      moveToTimeMarker(ClockTimeMarkers.NIGHT);
   }

   /**
    * The clock is unpaused before the jump, so time keeps running after reaching the marker.
    */
   private void moveToTimeMarker(ResourceKey<ClockTimeMarker> marker) {
      MapClock mapClock = mapClock();
      ServerClockManager manager = mapClock.level().clockManager();
      manager.setPaused(mapClock.clock(), false);
      manager.moveToTimeMarker(mapClock.clock(), marker);
   }

   public void pauseWorldTime() {
      MapClock mapClock = mapClock();
      mapClock.level().clockManager().setPaused(mapClock.clock(), true);
   }

   public void resumeWorldTime() {
      MapClock mapClock = mapClock();
      mapClock.level().clockManager().setPaused(mapClock.clock(), false);
   }

   /**
    * Moves time forward to tick 18000 of the current day, or of the next day if that point has
    * already passed, then pauses the clock. For example, at 50000 the day base is 48000 and the
    * target is 66000; at 67000 the target 66000 has passed, so 90000 is used. Time is therefore
    * never moved backward.
    */
   public void freezeAtMidnight() {
      MapClock mapClock = mapClock();
      ServerClockManager manager = mapClock.level().clockManager();
      long current = manager.getInstance(mapClock.clock()).totalTicks();
      long dayBase = Math.floorDiv(current, 24000L) * 24000L;
      long midnight = dayBase + 18000L;
      if (current > midnight) {
         midnight += 24000L;
      }
      manager.setTotalTicks(mapClock.clock(), midnight);
      manager.setPaused(mapClock.clock(), true);
   }

   public void beginMorning() {
      moveToTimeMarker(ClockTimeMarkers.DAY);
   }

   public MatchPresentation presentation(GameSession session) {
      return new MinecraftPresentation(session, this.server, this, this.voice);
   }

   /**
    * Built once with the first session passed in; later calls return the same publisher whatever
    * session they receive.
    */
   public MatchViews views(GameSession session) {
      if (this.viewPublisher == null) {
         this.viewPublisher = new MatchViewPublisher(
            session,
            this,
            player -> ServerRuntime.get(this.server).observerInteractions().capture(player)
         );
      }
      return this.viewPublisher;
   }

   public MatchViewPublisher viewPublisher() {
      return this.viewPublisher;
   }

   /**
    * Does nothing for a player who is not online. When no GameManager is found, voice routing is
    * marked as transitioning instead of leaving scenes. The teleport is timed under the
    * participant-teleport stage.
    */
   public void initializeParticipant(UUID id, PositionRegion house) {
      ServerPlayer player = this.player(id);
      if (player == null) {
         return;
      }
      PlayerSafetyPolicy.initializeNewMatch(player);
      player.setGameMode(GameType.ADVENTURE);
      GameManager manager = ServerRuntime.find(this.server);
      if (manager != null) {
         manager.scenes().leave(player);
      } else {
         VoiceRoutingRegistry.forServer(this.server).transitioning(player);
      }
      grantSpyglass(player);
      try (PerformanceTimer.Scope scope = PerformanceTimer.start(PerformanceStage.PARTICIPANT_TELEPORT)) {
         this.teleport(player, house);
      }
   }

   /**
    * Overwrites whatever stack is in hotbar slot 0.
    */
   private static void grantSpyglass(ServerPlayer player) {
      Inventory inventory = player.getInventory();
      inventory.setItem(0, new ItemStack(Items.SPYGLASS));
      inventory.setChanged();
   }

   /**
    * Cartography and navigation state for the player are dropped even if the player is not yet
    * online; inventory and position are not touched here.
    */
   public void prepareReconnectedParticipant(UUID id) {
      this.resynchronizeCartography(id);
      if (this.navigation != null) {
         this.navigation.forget(id);
      }
      ServerPlayer player = this.player(id);
      if (player == null) {
         return;
      }
      PlayerSafetyPolicy.enforce(player);
      player.setGameMode(GameType.ADVENTURE);
   }

   public void enforceRestrictedInventory(UUID id) {
      ServerPlayer player = this.player(id);
      if (player != null) {
         VeiledInventoryPolicy.enforceRestrictedStorage(player);
      }
   }

   /**
    * Lantern light and navigation state are removed even for an offline player. For an online
    * player, the inventory is cleared before the lobby move. Player data is saved only while a
    * network connection is attached.
    */
   public void releaseParticipant(UUID id) {
      this.lanternLights.removePlayer(id, this.runtimeLevel());
      if (this.navigation != null) {
         this.navigation.forget(id);
      }
      ServerPlayer player = this.player(id);
      if (player == null) {
         return;
      }
      PlayerSafetyPolicy.enforce(player);
      InventoryPolicy.clear(player);
      player.setGameMode(GameType.ADVENTURE);
      this.lobbyEntry.accept(player);
      if (player.connection != null) {
         ((PlayerListDataAccess)this.server.getPlayerList()).veiled$playerDataStorage().save(player);
      }
   }

   @Override
   public String runtimeWorldId() {
      return this.runtimeMap().level().dimension().identifier().toString();
   }

   /**
    * Each call builds a new lease over the directory veiled/runtime/<matchId>/photographs under
    * the world root.
    */
   public PhotographRepository photographRepository(UUID matchId) {
      Path directory = this.server
         .getWorldPath(LevelResource.ROOT)
         .resolve("veiled/runtime")
         .resolve(matchId.toString())
         .resolve("photographs");
      return new PhotoStorageLease(new PhotographStore(directory));
   }
}
