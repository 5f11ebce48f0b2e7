/*
 * Performs a three-way recipe merge against a common base: each scalar field is resolved
 * independently, and the category id and picture lists are merged by membership. When both sides
 * changed a field differently, their value wins. Each call builds and returns a new Recipe.
 */
package resources;

import java.util.ArrayList;
import java.util.List;
import model.Recipe;

public class ThreeWayMerge {

	/**
	 * Returns the side that changed from base, for example base 2, ours 2, theirs 4 gives 4, and
	 * base 2, ours 3, theirs 2 gives 3. theirs must be non-null, and base too unless theirs equals
	 * ours.
	 */
	public static <T> T mergeValue(T base, T ours, T theirs) {
		if (theirs.equals(ours)) {
			return theirs;
		} else if (base.equals(ours)) {
			return theirs;
		} else if (base.equals(theirs)) {
			return ours;
		} else {
			return theirs; // both changed differently: theirs wins
		}

	}

	public static Recipe merge(Recipe base, Recipe ours, Recipe theirs) {
		Recipe merged = new Recipe();

		// 3 way merge of each field
		merged.setName(mergeValue(base.getName(), ours.getName(), theirs.getName()));
		merged.setIngredients(mergeValue(base.getIngredients(), ours.getIngredients(), theirs.getIngredients()));
		merged.setPreparation(mergeValue(base.getPreparation(), ours.getPreparation(), theirs.getPreparation()));
		merged.setRemark(mergeValue(base.getRemark(), ours.getRemark(), theirs.getRemark()));
		merged.setSource(mergeValue(base.getSource(), ours.getSource(), theirs.getSource()));
		merged.setCookingTime(mergeValue(base.getCookingTime(), ours.getCookingTime(), theirs.getCookingTime()));
		merged.setPrepTime(mergeValue(base.getPrepTime(), ours.getPrepTime(), theirs.getPrepTime()));
		merged.setServings(mergeValue(base.getServings(), ours.getServings(), theirs.getServings()));
		merged.setRating(mergeValue(base.getRating(), ours.getRating(), theirs.getRating()));
		merged.setDifficulty(mergeValue(base.getDifficulty(), ours.getDifficulty(), theirs.getDifficulty()));

		// lists are merged element by element
		merged.getCategoryIds().addAll(mergeLists(base.getCategoryIds(), ours.getCategoryIds(), theirs.getCategoryIds()));
		merged.getPictures().addAll(mergeLists(base.getPictures(), ours.getPictures(), theirs.getPictures()));

		return merged;
	}

	/**
	 * Keeps base elements that both sides still hold, then appends new elements from theirs and
	 * then from ours, skipping duplicates. For example, base [a,b], ours [b,c] and theirs [a,b,d]
	 * gives [b,d,c], so a removal on either side wins.
	 */
	private static <T> List<T> mergeLists(List<T> base, List<T> ours, List<T> theirs) {
		List<T> merged = new ArrayList<T>();

		for (T value : base) {
			if (theirs.contains(value) && ours.contains(value)) {
				merged.add(value);
			}
		}
		for (T value : theirs) {
			if (!(base.contains(value) || merged.contains(value))) {
				merged.add(value);
			}
		}
		for (T value : ours) {
			if (!(base.contains(value) || merged.contains(value))) {
				merged.add(value);
			}
		}

		return merged;
	}

}
