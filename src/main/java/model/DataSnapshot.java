/*
 * Holds a timestamp plus recipe and category lists; the getters return the live lists, so callers
 * fill a snapshot by adding to them.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class DataSnapshot {
	private long timestamp;
	private final List<Recipe> recipes = new ArrayList<>();
	private final List<Category> categories = new ArrayList<>();
	
	public List<Category> getCategories() {
		return categories;
	}

	public List<Recipe> getRecipes() {
		return recipes;
	}
	
	public void setTimestamp(long timestamp)  {
		this.timestamp = timestamp;
	}
}
