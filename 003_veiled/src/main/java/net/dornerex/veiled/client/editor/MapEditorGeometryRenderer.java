/*
 * Draws the map editor's world-space wireframes on each level render pass: marker rings with
 * facing arrows, day locations, trigger volumes, the play-area contour, slot pairing and
 * seat-order links, and an issue pin. These static lines are built by buildGeometry and cached in
 * static fields under a GeometryKey of their inputs. Every frame copies that cache, appends lines
 * that change constantly (live room border markers, cartography page regions, the captured-corner
 * box), and submits them all as translucent lines in camera-relative space. register must run once
 * to hook render into the submit event.
 */
package net.dornerex.veiled.client.editor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.dornerex.veiled.client.panorama.RoomBorderMarkers;
import net.dornerex.veiled.client.panorama.minecraft.MinecraftPanoramaCapture;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.spatial.TriggerVolume;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.network.view.cartography.MapEditorRegionView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.dornerex.veiled.position.boundary.BoundaryCompiler;
import net.dornerex.veiled.position.boundary.BoundaryReason;
import net.dornerex.veiled.position.boundary.BoundaryVolume;
import net.dornerex.veiled.position.boundary.CompiledBoundaryVolume;
import net.dornerex.veiled.position.boundary.VerticalPolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class MapEditorGeometryRenderer {
  /**
   * Index in this list is the bit position in the overlay mask of the cache key, e.g. "play-area"
   * at index 6 sets bit 64.
   */
  private static final List<String> OVERLAYS = List.of("day","meeting","houses","seats","execution","issues","play-area","pairing","order");
  private static final BoundaryCompiler boundaries = new BoundaryCompiler();
  /**
   * A null key never equals a fresh key, so clearing it forces the next valid frame to rebuild.
   */
  private static GeometryKey cachedKey;
  private static List<Line> cachedGeometry = List.of();
  private MapEditorGeometryRenderer() {}
  public static void register() { LevelRenderEvents.COLLECT_SUBMITS.register(MapEditorGeometryRenderer::render); }
  private static void render(LevelRenderContext ctx) {
    // Nothing is drawn while a panorama capture has a view; the cache is kept for when drawing
    // resumes.
    if (MinecraftPanoramaCapture.view() != null) return;
    Minecraft client = Minecraft.getInstance();
    MapEditorView view = ClientMapEditorState.view();
    var camera = ctx.levelState().cameraRenderState;
    // When any required state is missing or the editor's level is not the current dimension, the
    // cache is dropped as well as the frame.
    if (client.level == null || client.player == null || view == null || camera == null || camera.pos == null || !client.level.dimension().identifier().toString().equals(view.levelId())) { cachedKey = null; cachedGeometry = List.of(); return; }
    var focused = MapEditorMarkers.focused(client, view);
    // Toggling any listed overlay changes the mask and therefore the key, triggering a rebuild.
    int visibleOverlays = 0; for (int i = 0; i < OVERLAYS.size(); i++) if (ClientMapEditorState.overlay(OVERLAYS.get(i))) visibleOverlays |= 1 << i;
    // The play-area contour is drawn at the player's height, so player Y enters the key only when
    // that contour is shown; otherwise 0 keeps vertical movement from invalidating the cache.
    // Doubles compare exactly, so any Y change rebuilds.
    double playY = ClientMapEditorState.overlay("play-area") && view.playArea() != null ? client.player.getY() : 0.0D;
    GeometryKey key = new GeometryKey(view, visibleOverlays, focused == null ? null : focused.target(), ClientMapEditorState.selectedTarget(), ClientMapEditorState.issueLocation(), playY);
    // Static geometry is rebuilt only when its inputs change.
    if (!key.equals(cachedKey)) { cachedGeometry = buildGeometry(client, view, focused); cachedKey = key; }
    PoseStack pose = ctx.poseStack();
    pose.pushPose();
    // Shifting by the negated camera position lets every line keep plain world coordinates.
    pose.translate(-camera.pos.x(), -camera.pos.y(), -camera.pos.z());
    // The cached list comes from List.copyOf and is immutable, so per-frame lines go into a fresh
    // copy.
    List<Line> geometry = new ArrayList<>(cachedGeometry);
    for (BlockPos liveMarker : RoomBorderMarkers.visible(camera.pos)) addCube(geometry, liveMarker.getX(), liveMarker.getY(), liveMarker.getZ(), liveMarker.getX() + 1.0D, liveMarker.getY() + 1.0D, liveMarker.getZ() + 1.0D, 0xFF36BFD0);
    var cartography = ClientMapEditorState.cartography();
    var page = cartography == null ? null : cartography.page(ClientMapEditorState.cartographyPage());
    if (page != null) for (var region : page.worldRegions()) {
      var points = region.outline();
      // The outline is closed by wrapping the index; each point gets a bottom edge, a top edge and
      // a vertical post. The 2D point's y becomes world Z.
      for (int i = 0; i < points.size(); i++) {
        var a = points.get(i);
        var b = points.get((i + 1) % points.size());
        Vec3 lowA = new Vec3(a.x(), region.minY(), a.y());
        Vec3 highA = new Vec3(a.x(), region.maxY(), a.y());
        geometry.add(new Line(lowA, new Vec3(b.x(), region.minY(), b.y()), 0xB036BFD0, 2F));
        geometry.add(new Line(highA, new Vec3(b.x(), region.maxY(), b.y()), 0xB036BFD0, 2F));
        geometry.add(new Line(lowA, highA, 0xB036BFD0, 2F));
      }
    }
    BlockPos captured = ClientMapEditorState.capturedRegionCorner();
    if (captured != null) {
      BlockPos target = client.player.blockPosition();
      // The box covers both the captured block and the player's block inclusively: mins, then
      // maxes plus one. Captured (0,64,0) and player (3,64,-2) give x 0..4, y 64..65, z -2..1.
      addCube(geometry, Math.min(captured.getX(), target.getX()), Math.min(captured.getY(), target.getY()), Math.min(captured.getZ(), target.getZ()), Math.max(captured.getX(), target.getX()) + 1.0D, Math.max(captured.getY(), target.getY()) + 1.0D, Math.max(captured.getZ(), target.getZ()) + 1.0D, 0xFFE46820);
    }
    // The lambda closes over this frame's list; the lines are emitted when the collector draws the
    // submission.
    ctx.submitNodeCollector().submitCustomGeometry(pose, RenderTypes.linesTranslucent(), (entry, consumer) -> geometry.forEach(line -> draw(entry, consumer, line)));
    pose.popPose();
  }
  /**
   * Reads issue location, overlays and selection from ClientMapEditorState as well as the view.
   */
  private static List<Line> buildGeometry(Minecraft client, MapEditorView view, MapEditorMarkers.Marker focused) {
    List<Line> geometry = new ArrayList<>();
    var issueLocation = ClientMapEditorState.issueLocation();
    if (issueLocation != null) { addRing(geometry, issueLocation.x() + 0.5D, issueLocation.y() + 0.05D, issueLocation.z() + 0.5D, 0.8D, 0xFFFF5555, 4F, false); Vec3 issue = new Vec3(issueLocation.x() + 0.5D, issueLocation.y(), issueLocation.z() + 0.5D); geometry.add(new Line(issue, issue.add(0D, 4D, 0D), 0xFFFF5555, 4F)); }
    for (var marker : MapEditorMarkers.markers(view)) {
      if (!ClientMapEditorState.overlay(marker.overlay())) continue;
      var region = marker.region();
      // With the issues overlay on, the marker's kind becomes WARNING or INVALID when the view has
      // issues for its target.
      var kind = ClientMapEditorState.overlay("issues") ? MapEditorIssueStyles.kind(view, marker.target(), marker.kind()) : marker.kind();
      int color = 0xD0000000 | EditorMarkerStyle.textColor(kind);
      // Focused or selected markers are drawn twice as thick.
      float width = marker.equals(focused) || marker.target().equals(ClientMapEditorState.selectedTarget()) ? 4F : 2F;
      // Warning and invalid markers get dashed rings.
      addRing(geometry, region.x(), region.y() + 0.08D, region.z(), region.radius(), color, width, kind == EditorMarkerKind.WARNING || kind == EditorMarkerKind.INVALID);
      if (marker.kind() != EditorMarkerKind.MEETING) {
        double yaw = Math.toRadians(region.yaw()); double pitch = Math.toRadians(region.pitch());
        Vec3 origin = new Vec3(region.x(), region.y() + 0.15D, region.z());
        // Unit vector from yaw and pitch in degrees: yaw 0, pitch 0 points to +Z, yaw 90 to -X,
        // and positive pitch points down. The arrow is at most 2 blocks long.
        Vec3 direction = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        addArrow(geometry, origin, origin.add(direction.scale(Math.min(region.radius(), 2D))), color, width);
      }
    }
    if (ClientMapEditorState.overlay("day")) for (var location : view.spatial().locations()) {
      var target = location.target(); addRing(geometry, target.x(), target.y() + 0.08D, target.z(), target.radius(), 0xD036BFD0, 2F, false);
      double yaw = Math.toRadians(target.yaw()), pitch = Math.toRadians(target.pitch());
      Vec3 origin = new Vec3(target.x(), target.y() + 0.15D, target.z());
      Vec3 direction = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
      addArrow(geometry, origin, origin.add(direction.scale(Math.min(target.radius(), 2D))), 0xD036BFD0, 2F);
    }
    if (ClientMapEditorState.overlay("play-area")) for (TriggerVolume volume : view.spatial().triggerVolumes()) addCube(geometry, volume.minX(), volume.minY(), volume.minZ(), volume.maxX(), volume.maxY(), volume.maxZ(), 0xB0E46820);
    // Drawn at the player's current height, which is why that height is part of the cache key.
    if (ClientMapEditorState.overlay("play-area") && view.playArea() != null) addPlayAreaContour(geometry, view.playArea().shape(), client.player.getY() + 0.08D);
    for (int i = 0; i < view.slots().size(); i++) {
      // next wraps to the first slot, so the seat order forms a closed loop.
      var slot = view.slots().get(i); var next = view.slots().get((i + 1) % view.slots().size());
      if (ClientMapEditorState.overlay("pairing") && slot.house() != null && slot.seat() != null) geometry.add(new Line(center(slot.house()), center(slot.seat()), 0x8055FFAA, 1F));
      // The size check stops a single slot from linking its seat to itself.
      if (ClientMapEditorState.overlay("order") && view.slots().size() > 1 && slot.seat() != null && next.seat() != null) addArrow(geometry, center(slot.seat()), center(next.seat()), 0xB055FFFF, 1F);
    }
    // Immutable so the cached list cannot change between frames.
    return List.copyOf(geometry);
  }
  private static void addPlayAreaContour(List<Line> geometry, PlayArea shape, double y) {
    CompiledBoundaryVolume compiled;
    // A shape the compiler rejects with IllegalArgumentException simply gets no contour.
    try { compiled = boundaries.compile(new BoundaryVolume("editor", BoundaryReason.MAP, shape, new VerticalPolicy.Unbounded())); }
    catch (IllegalArgumentException ignored) { return; }
    var points = compiled.contour();
    for (int i = 0; i < points.size(); i++) {
      // Contour points are relative to the compiled origin and are shifted back into world space.
      var a = points.get(i).add(compiled.origin());
      var b = points.get((i + 1) % points.size()).add(compiled.origin());
      geometry.add(new Line(new Vec3(a.x(), y, a.z()), new Vec3(b.x(), y, b.z()), 0xB0FFFFFF, 2F));
    }
  }
  private static Vec3 center(MapEditorRegionView region) { return new Vec3(region.x(), region.y() + 0.15D, region.z()); }
  private static void addCube(List<Line> geometry, double x1, double y1, double z1, double x2, double y2, double z2, int color) {
    Vec3[] corners = {new Vec3(x1,y1,z1), new Vec3(x2,y1,z1), new Vec3(x2,y1,z2), new Vec3(x1,y1,z2), new Vec3(x1,y2,z1), new Vec3(x2,y2,z1), new Vec3(x2,y2,z2), new Vec3(x1,y2,z2)};
    // Corners 0–3 form the bottom face and 4–7 the top; each pass adds a bottom edge, a top edge
    // and a vertical edge, giving 12 edges.
    for (int i = 0; i < 4; i++) { geometry.add(new Line(corners[i], corners[(i + 1) % 4], color, 2F)); geometry.add(new Line(corners[i + 4], corners[(i + 1) % 4 + 4], color, 2F)); geometry.add(new Line(corners[i], corners[i + 4], color, 2F)); }
  }
  private static void addRing(List<Line> geometry, double x, double y, double z, double radius, int color, float width, boolean dashed) {
    // Segment count grows with radius at 12 per block, bounded to 48..512: radius 2 gives 24,
    // raised to 48; radius 10 gives 120.
    int segments = Math.clamp((int) Math.ceil(radius * 12D), 48, 512);
    // Dashing keeps segments whose index mod 4 is 0 or 1 and skips 2 and 3.
    for (int i = 0; i < segments; i++) { if (dashed && i % 4 >= 2) continue; double a = Math.PI * 2D * i / segments, b = Math.PI * 2D * (i + 1) / segments; geometry.add(new Line(new Vec3(x + Math.cos(a) * radius, y, z + Math.sin(a) * radius), new Vec3(x + Math.cos(b) * radius, y, z + Math.sin(b) * radius), color, width)); }
  }
  private static void addArrow(List<Line> geometry, Vec3 start, Vec3 end, int color, float width) {
    // Arrows shorter than 0.01 blocks are skipped.
    Vec3 axis = end.subtract(start); if (axis.lengthSqr() < 0.0001D) return;
    geometry.add(new Line(start, end, color, width));
    // Head barbs reach back min(0.5, length/3) and spread sideways half that in the horizontal
    // plane: a 3-block arrow gets 0.5 back and 0.25 aside.
    Vec3 back = axis.normalize().scale(-Math.min(0.5D, axis.length() / 3D));
    Vec3 side = new Vec3(-axis.z, 0D, axis.x).normalize().scale(back.length() / 2D);
    geometry.add(new Line(end, end.add(back).add(side), color, width)); geometry.add(new Line(end, end.add(back).subtract(side), color, width));
  }
  private static void draw(PoseStack.Pose entry, VertexConsumer consumer, Line line) {
    // The line render type takes the segment's direction as each vertex's normal.
    Vec3 normal = line.b().subtract(line.a()).normalize();
    for (Vec3 point : List.of(line.a(), line.b())) consumer.addVertex(entry, (float) point.x, (float) point.y, (float) point.z).setColor(line.color()).setNormal(entry, (float) normal.x, (float) normal.y, (float) normal.z).setLineWidth(line.width());
  }
  private record Line(Vec3 a, Vec3 b, int color, float width) {}
  /**
   * Record equality over every input of buildGeometry's static lines.
   */
  private record GeometryKey(MapEditorView view, int overlays, EditorTarget focus, EditorTarget selection, IssueLocation issue, double playAreaY) {}
}
