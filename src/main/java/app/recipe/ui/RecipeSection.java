/*
 * Contract each recipe-activity section implements to move its fields between a view and a Recipe
 * across view rebinding.
 */
package app.recipe.ui;

import android.database.Cursor;
import android.view.View;

import de.brarovo.Kochbuch.activity.RecipeActivity;

import model.Recipe;

public interface RecipeSection
{
	void reset();

	void bind(View root, RecipeActivity host);

	void load(Recipe recipeToFill, Cursor cursor);

	void save(Recipe target);

	void setTextScale(float scale);

	void destroy();
}
