package de.brarovo.Kochbuch.activity;

import android.content.Context;
import android.database.Cursor;

import app.database.RecipeDao;
import model.Category;
import app.recipe.ui.CursorLoader;

class RecipeLoader extends CursorLoader {
  private final String query;
  private final long categoryId;
  private Category loadedCategory;

  public RecipeLoader(Context context, RecipeDao store, String query,
      long categoryId) {
    super(context, store);
    this.query = query;
    this.categoryId = categoryId;
  }

  public Category getCategory() {
    return loadedCategory;
  }

  @Override
  public Cursor loadInBackground() {
    // The category is queried first and kept for getCategory(). A text query gives a suggestion
    // cursor, otherwise the category's recipes are listed.
    loadedCategory = source.queryCategory(categoryId);
    if (query != null)
      return source
          .querySuggestionsByText(query);
    else
      return source
          .queryRecipesByCategory(categoryId);
  }
}
