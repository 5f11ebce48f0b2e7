/*
 * Finds or adds one headless fragment under the tag RetainFragment and keeps it through
 * configuration changes, so the loadTask field outlives the activity. Its LoadTask loads or
 * creates a recipe, then queries category names, and on the main thread passes both to whichever
 * activity is attached, which must implement RecipeLoadListener.
 */
package de.brarovo.Kochbuch.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.database.RecipeDao;
import model.Recipe;

/**
 * This non-UI fragment keeps the asynchronous tasks, which load data from the database, across rotation.
 */
public class RetainFragment extends Fragment {
	/**
	 * Set by the caller while a load runs and cleared by the listener; a non-null value means a
	 * load is in progress.
	 */
	public LoadTask loadTask;

	public static RetainFragment obtain(FragmentManager fragmentManager) {
		RetainFragment fragment = (RetainFragment) fragmentManager
				.findFragmentByTag("RetainFragment");
		if (fragment == null) {
			fragment = new RetainFragment();
			fragment.setArguments(new Bundle());
			fragmentManager.beginTransaction().add(fragment, "RetainFragment").commit();
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public LoadTask createTask(RecipeDao database, boolean log,
			long categoryId) {
		return new LoadTask(database, log, categoryId);
	}

	class LoadTask extends AsyncTask<Long, Integer, Boolean> {
		private final RecipeDao store;
		private final boolean keepOpen;
		private final long categoryId;
		private Cursor cursor;
		private Recipe result;

		public LoadTask(RecipeDao store, boolean keepOpen,
				long categoryId) {
			this.store = store;
			this.keepOpen = keepOpen;
			this.categoryId = categoryId;
		}

		private Recipe loadRecipe(long rezeptID,
				boolean logAsOpen, RecipeDao store,
				long categoryId) {
			Recipe recipe;
			// An id of -1 asks for a new recipe: it is saved first so the store assigns an id,
			// with the category added when one was given.
			if (rezeptID == -1) {
				recipe = new Recipe();
				if (categoryId != -1) {
					recipe.getCategoryIds().add(categoryId);
				}

				rezeptID = store.saveRecipe(recipe);
				recipe.setId(rezeptID);
			} else {
				recipe = store.getRecipe(rezeptID);
				// Returns null for an unknown or deleted id, which the listener treats as the
				// recipe being gone.
				if (recipe == null || recipe.isDeleted())
					return null;
				recipe.getCategoryIds().addAll(
						store.getCategoryIds(recipe.getId()));
			}
			if (logAsOpen) {
				store.logRecipeAccess(recipe.getId());
			}
			return recipe;
		}

		@Override
		protected Boolean doInBackground(Long... params) {
			result = loadRecipe(params[0], keepOpen, store,
					categoryId);
			cursor = store.queryCategoryNames();
			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// After the fragment is detached getActivity returns null and the result is dropped;
			// doInBackground always returns TRUE.
			if (result && getActivity() != null)
				((RecipeLoadListener) getActivity()).onRecipeLoaded(
						this.result, cursor);
		}
	}
}
