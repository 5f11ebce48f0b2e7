package de.brarovo.Kochbuch.activity;

import android.content.Context;
import android.database.Cursor;

import app.database.RecipeDao;
import app.recipe.ui.CursorLoader;

/**
 * Waits 200 ms before querying the most recently viewed recipes. An interrupt ends the wait.
 */
class RecentRecipeCursorLoader extends CursorLoader {
    public RecentRecipeCursorLoader(Context context, RecipeDao source) {
        super(context, source);
    }

    @Override
    public Cursor loadInBackground() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // ignored
        }
        return source.queryMaxAccessRecipes();
    }
}
