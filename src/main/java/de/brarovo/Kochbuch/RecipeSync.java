/*
 * Applies data arriving from the cloud (images, categories, recipes) to the local database through
 * callback methods, deciding per record whether to insert, overwrite, merge, keep local or delete.
 * Category ids are translated through keyMap, which is handed to both the category pass and the
 * recipe passes so they share one mapping. New recipes are inserted at once, but their
 * recipe-to-category links are queued in two parallel arrays and written 450 at a time. flush()
 * must be called after the last shouldAdd so the final partial batch is written.
 */
package de.brarovo.Kochbuch;

import android.database.Cursor;

import de.brarovo.Kochbuch.picture.PictureCache2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Category;
import model.Picture;
import model.Recipe;
import resources.CookbookCallback;
import resources.ThreeWayMerge;
import app.database.RecipeDao;

public class RecipeSync implements CookbookCallback {
	private final RecipeDao database;
	private final PictureCache2 pictureStore;
	private final boolean hasExistingRows;
	/**
	 * Shared id mapping passed to remapCategoryId and remapIds, so every pass translates cloud
	 * category ids the same way.
	 */
	private final Map<Long, Long> keyMap = new HashMap<>();

	/**
	 * Parallel buffers: index i pairs the recipe id in pendingKeys with the category id in
	 * pendingValues; pendingCount is how many pairs are filled.
	 */
	private final long[] pendingKeys = new long[450];
	private final long[] pendingValues = new long[450];
	private int pendingCount = 0;

	public RecipeSync(RecipeDao dao, PictureCache2 store) {
		this.database = dao;
		this.pictureStore = store;
		// Evaluated once. When the query for -1 returns no row, shouldAdd inserts every recipe
		// without looking for a local match.
		try (Cursor existing = dao.queryRecipesByCategory(-1L)) {
			this.hasExistingRows = existing.moveToNext();
		}
	}

	/**
	 * Inserts the recipe immediately and queues one link pair per category id, writing the buffer
	 * when it is full. Example: with pendingCount 448 and three categories, the first two fill it
	 * to 450 and trigger a write, and the third lands at index 0.
	 */
	private void addToBatch(Recipe recipe) {
		long recipeId = database.insertRecipe(recipe);
		for (long categoryId : recipe.getCategoryIds()) {
			pendingKeys[pendingCount] = recipeId;
			pendingValues[pendingCount] = categoryId;
			pendingCount++;
			if (pendingCount == pendingKeys.length) {
				database.insertRecipeCategoryLinks(pendingKeys, pendingValues, pendingCount);
				pendingCount = 0;
			}
		}
	}

	@Override
	public void onImages(List<Picture> images) {
		// Three cases per picture: a new name is inserted, a changed hash drops the cached file
		// and stores the new hash with upload pending cleared, and an equal hash only calls
		// deletePicture with true.
		for (Picture incoming : images) {
			Picture existing = database.findImage(incoming.getName());
			if (existing == null) {
				database.insertImage(incoming);
			} else if (!existing.getHash().equals(incoming.getHash())) {
				pictureStore.deletePicture(incoming.getName(), false);
				existing.setHash(incoming.getHash());
				existing.setUploadPending(false);
				database.updateImage(existing);
			} else {
				pictureStore.deletePicture(incoming.getName(), true);
			}
		}
	}

	@Override
	public void onCategories(List<Category> categories, String[] cloudIds) {
		for (Category cloud : categories) {
			// A result of -1 means the uid has no local match.
			long localId = database.remapCategoryId(cloud.getUid(), keyMap);
			// The category uid is unknown locally, so a same-named default category is adopted if
			// one exists, otherwise the cloud category is inserted as is.
			if (localId == -1) {
				// Deleted categories with no local match are skipped entirely.
				if (cloud.isDeleted()) continue;
				localId = database.findDefaultCategoryId(cloud.getName());
				if (localId == -1) database.insertCategory(cloud);
				else {
					Category local = database.queryCategory(localId);
					local.setUid(cloud.getUid());
					// An empty base string makes this a two-way merge of cloud and local
					// descriptions.
					local.setDescription(ThreeWayMerge.mergeValue("", cloud.getDescription(), local.getDescription()));
					database.updateCategory(local);
				}
			} else if (database.isCategoryModified(localId)) {
				Category local = database.queryCategory(localId);
				if (!cloud.isDeleted() || !local.isDeleted()) {
					if ("".equals(local.getName()))
						local.setName(cloud.getName());
					if ("".equals(local.getDescription()))
						local.setDescription(cloud.getDescription());
					database.updateCategory(local);
					database.setCategoryModified(true, localId);
				} else database.deleteCategory(localId, false);
			} else {
				// Unedited local category: the cloud version overwrites it under the local id, or
				// deletes it.
				cloud.setId(localId);
				if (!cloud.isDeleted()) {
					database.updateCategory(cloud);
				} else {
					database.deleteCategory(localId, false);
				}
			}
		}
		// Position i in cloudIds is passed as the index for the id stored there; empty entries are
		// skipped, and a non-numeric entry makes Long.parseLong throw NumberFormatException.
		for (int i = 0; i < cloudIds.length; i++) {
			if (!"".equals(cloudIds[i])) database.updateCategoryIndex(i, Long.parseLong(cloudIds[i]));
		}
	}

	@Override
	public boolean shouldAdd(Recipe recipe) {
		// Category ids are run through the shared mapping before the recipe is inserted or merged.
		database.remapIds(recipe.getCategoryIds(), keyMap);
		// If the database table was empty, batch inserts
		if (!hasExistingRows) {
			addToBatch(recipe);
		} else {
			long localId = database.findRecipeIdByUid(recipe.getUid());
			if (localId == -1) {
				// An incoming deleted recipe with no local match is neither inserted nor merged, yet the
				// entry still counts as handled.
				if (!recipe.isDeleted()) {
					// No uid match, so an equivalent local recipe is looked for; if found, it is
					// merged with an empty Recipe as base, given the cloud uid, and marked
					// modified only when the merge changed it.
					long existingId = database.findOriginalRecipeId(recipe);
					if (existingId == -1) addToBatch(recipe);
					else {
						Recipe existing = database.getRecipe(existingId);
						existing.getCategoryIds().addAll(database.getCategoryIds(existingId));
						Recipe merged = ThreeWayMerge.merge(new Recipe(), recipe, existing);
						merged.setId(existingId);
						database.updateRecipe(merged);
						database.setRecipeUid(recipe.getUid(), existingId);
						database.setRecipeModified(!existing.equals(merged), existingId);
					}
				}
			} else if (database.isRecipeModified(localId)) {
				Recipe existing = database.getRecipe(localId);
				existing.getCategoryIds().addAll(database.getCategoryIds(localId));
				// Returns false and leaves the local row untouched unless both sides are
				// deleted.
				if (!recipe.isDeleted() || !existing.isDeleted()) {
					return false;
				}
				database.deleteRecipe(existing.getId(), false);
			} else {
				// Unedited local recipe: the cloud version replaces it under the local id, or
				// deletes it.
				recipe.setId(localId);
				if (!recipe.isDeleted()) {
					database.updateRecipe(recipe);
				} else database.deleteRecipe(recipe.getId(), false);
			}
		}
		return true;
	}

	public void flush() {
		// Writes whatever pairs remain, even when pendingCount is 0.
		database.insertRecipeCategoryLinks(pendingKeys, pendingValues, pendingCount);
		pendingCount = 0;
	}

	/**
	 * For each record, loads the local recipe by uid with its categories and asks lookup for a
	 * base version; only when a base exists is a three-way merge of base, cloud and local saved,
	 * and the recipe is then marked modified.
	 */
	public void mergeRecords(List<Recipe> records, RecipeLookup lookup) {
		for (Recipe cloud : records) {
			long localId = database.findRecipeIdByUid(cloud.getUid());
			Recipe existing = database.getRecipe(localId);
			existing.getCategoryIds().addAll(database.getCategoryIds(localId));
			Recipe entry = lookup.lookup(Long.valueOf(cloud.getUid()));
			if (entry != null) {
				database.remapIds(entry.getCategoryIds(), keyMap);
				Recipe merged = ThreeWayMerge.merge(entry, cloud, existing);
				merged.setId(localId);
				database.updateRecipe(merged);
				database.setRecipeModified(true, localId);
			}
		}
	}

	/**
	 * Supplies the base version of a recipe for mergeRecords; returning null skips the merge for
	 * that uid.
	 */
	interface RecipeLookup {
		Recipe lookup(Long uid);
	}
}
