/*
 * Edits the rating, difficulty, source, remark, preparation and cooking times and servings. load
 * stores the recipe, and fillFields copies it into the rating bars and text fields. save reads
 * those widgets back, or falls back to the stored recipe when no view with the rating bar is
 * attached. reset saves the current widget values into a new Recipe and detaches the view, so
 * edits survive the view being rebuilt and reappear on the next bind.
 */
package app.recipe.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import de.brarovo.Kochbuch.activity.RecipeActivity;

import model.Recipe;

import resources.AppUtils;

public class RecipeRatingEditor implements RecipeSection
{
	private View view;
	private Recipe recipe;

	private void fillFields()
	{
		// Checks the rating bar as well as the view, since the root passed to bind may lack this
		// section's widgets; without them nothing is filled.
		if(view == null || view.findViewById(de.brarovo.Kochbuch.R.id.txtBewertung) == null || recipe == null)
			return;

		((RatingBar) view.findViewById(de.brarovo.Kochbuch.R.id.txtBewertung)).setRating(recipe.getRating());
		((RatingBar) view.findViewById(de.brarovo.Kochbuch.R.id.txtSchwierigkeitsgrad))
				.setRating(recipe.getDifficulty());
		AppUtils.setTextKeepSelection(view.findViewById(de.brarovo.Kochbuch.R.id.txtQuelle), recipe.getSource());
		AppUtils.setTextKeepSelection(view.findViewById(de.brarovo.Kochbuch.R.id.txtAnmerkung), recipe.getRemark());
		AppUtils.setTextKeepSelection(view.findViewById(de.brarovo.Kochbuch.R.id.txtZubereitungszeit),
				recipe.getPrepTime());
		AppUtils.setTextKeepSelection(view.findViewById(de.brarovo.Kochbuch.R.id.txtKochzeit), recipe.getCookingTime());
		AppUtils.setTextKeepSelection(view.findViewById(de.brarovo.Kochbuch.R.id.txtPersonenZahl), recipe.getServings());
	}

	@Override
	public void reset()
	{
		Recipe saved = new Recipe();
		save(saved);
		recipe = saved;
		view = null;
	}

	@Override
	public void bind(View root, RecipeActivity host)
	{
		view = root;
		fillFields();
	}

	@Override
	public void load(Recipe recipeToFill, Cursor cursor)
	{
		recipe = recipeToFill;
		fillFields();
	}

	@Override
	public void save(Recipe target)
	{
		// Same test as fillFields. Without the widgets, the last loaded or reset values are copied
		// over; with no recipe at all, the target is left unchanged.
		if(view == null || view.findViewById(de.brarovo.Kochbuch.R.id.txtBewertung) == null)
		{
			if(recipe != null)
			{
				target.setRating(recipe.getRating());
				target.setDifficulty(recipe.getDifficulty());
				target.setSource(recipe.getSource());
				target.setRemark(recipe.getRemark());
				target.setPrepTime(recipe.getPrepTime());
				target.setCookingTime(recipe.getCookingTime());
				target.setServings(recipe.getServings());
			}
			return;
		}
		// The cast truncates the float rating, so a bar showing 3.5 is stored as 3.
		target.setRating((int) ((RatingBar) view.findViewById(de.brarovo.Kochbuch.R.id.txtBewertung)).getRating());
		target.setDifficulty(
				(int) ((RatingBar) view.findViewById(de.brarovo.Kochbuch.R.id.txtSchwierigkeitsgrad)).getRating());
		target.setSource(((EditText) view.findViewById(de.brarovo.Kochbuch.R.id.txtQuelle)).getText().toString());
		target.setRemark(((EditText) view.findViewById(de.brarovo.Kochbuch.R.id.txtAnmerkung)).getText().toString());
		target.setPrepTime(((EditText) view.findViewById(de.brarovo.Kochbuch.R.id.txtZubereitungszeit)).getText()
				.toString());
		target.setCookingTime(((EditText) view.findViewById(de.brarovo.Kochbuch.R.id.txtKochzeit)).getText().toString());
		target.setServings(((EditText) view.findViewById(de.brarovo.Kochbuch.R.id.txtPersonenZahl)).getText().toString());
	}

	@Override
	public void setTextScale(float scale)
	{
	}

	@Override
	public void destroy()
	{
	}
}
