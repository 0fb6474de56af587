/*
 * Collects pairs of world and map points used to fit a map projection. Calibration samples are
 * added until requiredSamples is reached, and later verification samples are checked against the
 * fitted preview. The caller builds the candidate projection from calibrationWorlds and
 * calibrationPoints with the next pair already appended, and addCalibration keeps that candidate
 * as the preview only when the count exactly reaches the requirement.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.dornerex.veiled.map.cartography.model.WorldXZ;

final class CartographyCalibrationState {
   private final List<Sample> calibration = new ArrayList<>();
   private final List<Sample> verification = new ArrayList<>();
   private boolean advanced;
   private MapProjection preview;

   /**
    * Returns copies, so callers cannot change the stored samples.
    */
   List<Sample> calibrationSamples() {
      return List.copyOf(this.calibration);
   }

   List<Sample> verificationSamples() {
      return List.copyOf(this.verification);
   }

   boolean advanced() {
      return this.advanced;
   }

   /**
    * Switching mode changes the required count, so all samples and the preview are discarded.
    */
   void setAdvanced(boolean advanced) {
      this.advanced = advanced;
      this.reset();
   }

   MapProjection preview() {
      return this.preview;
   }

   boolean hasWorld(WorldXZ world) {
      return this.calibration.stream().anyMatch(sample -> sample.world().equals(world));
   }

   int sampleCount() {
      return this.calibration.size();
   }

   int requiredSamples() {
      return this.advanced ? 3 : 2;
   }

   List<WorldXZ> calibrationWorlds(WorldXZ next) {
      ArrayList<WorldXZ> result = new ArrayList<>();
      this.calibration.forEach(sample -> result.add(sample.world()));
      result.add(next);
      return result;
   }

   List<MapPoint> calibrationPoints(MapPoint next) {
      ArrayList<MapPoint> result = new ArrayList<>();
      this.calibration.forEach(sample -> result.add(sample.map()));
      result.add(next);
      return result;
   }

   void addCalibration(WorldXZ world, MapPoint map, MapProjection candidate) {
      this.calibration.add(new Sample(world, map));
      // Uses exact equality, so only the sample that completes the set installs a preview. In
      // basic mode the second sample sets it, and a third sample leaves it unchanged.
      if (this.calibration.size() == this.requiredSamples()) {
         this.preview = candidate;
      }
   }

   void addVerification(WorldXZ world, MapPoint map) {
      this.verification.add(new Sample(world, map));
   }

   void reset() {
      this.calibration.clear();
      this.verification.clear();
      this.preview = null;
   }

   record Sample(WorldXZ world, MapPoint map) {
   }
}
