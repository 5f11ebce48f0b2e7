/*
 * Shows the names of a recipe's selected categories and opens a category picker dialog. load takes
 * the recipe's own category-id list and a category cursor, and updateLabel walks that cursor,
 * listing each row whose _id is in the list. save copies the ids into the target recipe. reset
 * snapshots the ids into a fresh list and drops the label and cursor, so the selection survives
 * until bind attaches a new view and redraws the label.
 */
package app.recipe.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.brarovo.Kochbuch.activity.RecipeActivity;

import dialogs.CategoryPickerDialog;

import model.Recipe;

import java.util.ArrayList;
import java.util.List;

public class RecipeCategoryEditor implements RecipeSection
{
	private AppCompatActivity host;
	private TextView label;
	private List<Long> selectedIds;
	private Cursor cursor;

	private void copySelectedIds(List<Long> targetIds)
	{
		// Skips when there is nothing to copy or both are the same list, since clear() would
		// otherwise empty the source before addAll reads it.
		if(selectedIds != null && selectedIds != targetIds)
		{
			targetIds.clear();
			targetIds.addAll(selectedIds);
		}
	}

	private void updateLabel()
	{
		if(host == null || label == null || selectedIds == null)
			return;
		final StringBuilder categoryNames = new StringBuilder();
		if(cursor != null && cursor.moveToFirst())
		{
			final int idColumn = cursor.getColumnIndex("_id");
			final int nameColumn = cursor.getColumnIndex("name");
			do
			{
				if(selectedIds.contains(cursor.getLong(idColumn)))
				{
					categoryNames.append(cursor.getString(nameColumn));
					// Every name, the last one included, is followed by the system line separator.
					categoryNames.append(System.getProperty("line.separator"));
				}
			} while(cursor.moveToNext());
		}
		label.setText(categoryNames.toString());
	}

	private static void openCategories(RecipeActivity host, View view)
	{
		CategoryPickerDialog.newInstance().show(host.getSupportFragmentManager(), "editKategorien");
	}

	@Override
	public void reset()
	{
		List<Long> ids = new ArrayList<>();
		copySelectedIds(ids);
		selectedIds = ids;
		label = null;
		cursor = null;
	}

	@Override
	public void bind(View root, RecipeActivity host)
	{
		this.host = host;
		label = root.findViewById(de.brarovo.Kochbuch.R.id.lblKategorien);
		root.findViewById(de.brarovo.Kochbuch.R.id.cmdKategorienBearbeiten)
				.setOnClickListener((view) -> openCategories(host, view));
		updateLabel();
	}

	@Override
	public void load(Recipe recipeToFill, Cursor cursor)
	{
		this.cursor = null;
		selectedIds = recipeToFill.getCategoryIds();
		this.cursor = cursor;
		updateLabel();
	}

	@Override
	public void save(Recipe target)
	{
		copySelectedIds(target.getCategoryIds());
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
