package de.brarovo.Kochbuch.activity;

import android.content.Context;
import android.database.Cursor;

import app.database.RecipeDao;
import model.Category;
import app.recipe.ui.CursorLoader;

class RecipeLoader extends CursorLoader {
  private final String query;
  private final long categoryId;
  private Category loadedRecipe;

  public RecipeLoader(Context context, RecipeDao store, String query,
      long categoryId) {
    super(context, store);
    this.query = query;
    this.categoryId = categoryId;
  }

  public Category getRecipe() {
    return loadedRecipe;
  }

  @Override
  public Cursor loadInBackground() {
    // The category is queried first and kept for getRecipe(). A text query gives a suggestion
    // cursor, otherwise the category's recipes are listed.
    loadedRecipe = source.queryCategory(categoryId);
    if (query != null)
      return source
          .querySuggestionsByText(query);
    else
      return source
          .queryRecipesByCategory(categoryId);
  }
}
