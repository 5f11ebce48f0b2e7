/*
 * Forwards search intents and finishes at once: a search query is passed on to Rezepte, and a view
 * intent opens the recipe whose id is the last path segment of its data URI.
 */
package de.brarovo.Kochbuch.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.database.RecipeDao;

import app.recipe.ui.RecipeIntents;

public class Suchen extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_SEARCH.equals(action)) {
            String volltextSuchmuster = intent.getStringExtra(SearchManager.QUERY);
            Intent searchIntent = new Intent(this, Rezepte.class);
            searchIntent.putExtra(SearchManager.QUERY, volltextSuchmuster);
            startActivity(searchIntent);
        } else if (Intent.ACTION_VIEW.equals(action)) {

			Uri data = getIntent().getData();
			String strNutzerdaten = getIntent().getStringExtra(SearchManager.EXTRA_DATA_KEY);

			String base64encodedRecipeData = null;
			if (strNutzerdaten != null) {
				base64encodedRecipeData = RecipeDao.firstJsonString(strNutzerdaten);
			}
			// The last path segment must be a decimal recipe id; the extra data goes through
			// firstJsonString when present, otherwise null is passed.
			RecipeIntents.openRecipe(Long.parseLong(data.getLastPathSegment()), "", base64encodedRecipeData, null, null, this);
		}

        // finish runs for every action, including unhandled ones, so this activity never stays
        // open.
        finish();	        
    }
}
