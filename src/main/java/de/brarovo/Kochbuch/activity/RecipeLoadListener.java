/*
 * Receives the outcome of a recipe load together with a cursor.
 */
package de.brarovo.Kochbuch.activity;

import android.database.Cursor;

import model.Recipe;

interface RecipeLoadListener {
  void onRecipeLoaded(Recipe result, Cursor cursor);
}
