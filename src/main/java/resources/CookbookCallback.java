package resources;

import java.util.List;

import model.Category;
import model.Picture;
import model.Recipe;

/**
 * Used to communicate the parser results back to the caller.
 *
 */
public interface CookbookCallback {
	void onCategories(List<Category> categories, String[] order);
	void onImages(List<Picture> images);
	boolean shouldAdd(Recipe recipe);
}
