/*
 * Pairs a captured public world with a recipe, and enumeration hands that world to the recipe.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;

/** Public world inputs enumerated by a recipe. */
public record WorldRecipeInputs(
    PublicWorldQuery.Inputs world, Recipe recipe) implements DomainInputs {
  /**
   * Both parts are required, so enumeration never calls into a null recipe or world.
   */
  public WorldRecipeInputs { Objects.requireNonNull(world); Objects.requireNonNull(recipe); }

  @Override public ExactWork<List<InformationValue>> beginEnumeration() {
    return recipe.beginEnumeration(world);
  }

  public interface Recipe {
    ExactWork<List<InformationValue>> beginEnumeration(
        PublicWorldQuery.Inputs world);
  }
}
