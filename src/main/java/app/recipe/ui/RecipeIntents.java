/*
 * Static helpers that start the recipe display activity and show the category edit dialog. An
 * existing recipe is opened with its key, name and image path as extras; a new recipe is opened
 * with the new-recipe action and a category key.
 */
package app.recipe.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import de.brarovo.Kochbuch.activity.ZeigeRezept;

import app.database.RecipeDao;

import dialogs.CategoryEditDialog;

public class RecipeIntents
{
	public static void openRecipe(long key, CharSequence name, CharSequence imagePath, View targetView, View titleLabel, Activity host)
	{
		Intent intent = new Intent(host, ZeigeRezept.class);
		intent.putExtra("RezeptKey", key);
		intent.putExtra("RezeptName", name);
		intent.putExtra("RezeptBild", imagePath);
		host.startActivity(intent);
	}

	public static void openNewRecipe(long categoryKey, Context host)
	{
		Intent intent = new Intent(host, ZeigeRezept.class);
		intent.setAction("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT");
		intent.putExtra("kategorieKey", categoryKey);
		host.startActivity(intent);
	}

	public static void openCategoryEditor(long selectedId, FragmentManager fragmentManager, RecipeDao dao)
	{
		// -1 means no category is selected. In that case insertNewCategory is called first and its
		// result is passed with ADD mode; any other id opens the dialog in EDIT mode for that id.
		CategoryEditDialog dialog = (selectedId == -1)
				? CategoryEditDialog.newInstance("ADD", dao.insertNewCategory())
				: CategoryEditDialog.newInstance("EDIT", selectedId);
		dialog.show(fragmentManager, "editCategory");
	}
}
