/*
 * Lets the user pick categories for a recipe in a multi-choice dialog while it acts as one of the
 * hosting RecipeActivity's recipe sections. load must run before the dialog is built, because it
 * supplies the recipe's linked category ids and a cursor of all categories. onCreateDialog
 * registers the fragment with the activity and copies the cursor into parallel name, id and
 * checked arrays. Taps update the checked array, save writes the checked ids back into the recipe,
 * and onDismiss unregisters the fragment.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.activity.RecipeActivity;
import model.Recipe;
import app.recipe.ui.RecipeSection;

import java.util.List;

public class CategoryPickerDialog extends DialogFragment implements RecipeSection {
	private List<Long> linkedIds;
	private Cursor kategorien;
	private boolean[] checked;
	private long[] ids;
	private RecipeActivity activity;

	public static CategoryPickerDialog newInstance() {
		Bundle args = new Bundle();
		CategoryPickerDialog fragment = new CategoryPickerDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void load(Recipe r, Cursor cursor) {
		linkedIds = r.getCategoryIds();
		kategorien = cursor;
	}

	@Override
	public void save(Recipe r) {
		// If save runs before the dialog has built its arrays, the recipe's categories stay as
		// they were.
		if (checked == null)
			return;
        // The list is rebuilt from the arrays: ids {3, 7, 9} with checked {true, false, true}
        // leave it as [3, 9].
        r.getCategoryIds().clear();
		for (int i = 0; i < checked.length; ++i) {
			if (checked[i])
				r.getCategoryIds().add(ids[i]);
		}
	}

	@Override
	public void setTextScale(final float scale) {
	}

	@Override
	public void bind(final View parent, final RecipeActivity activity) {
	}

	@Override
	public void reset() {
	}

	@Override
	public void destroy() {
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() instanceof RecipeActivity) {
			activity = (RecipeActivity) getActivity();
			activity.addPlugin(this);
		} else {
			dismiss();
			return super.onCreateDialog(savedInstanceState);
		}

		// A null or empty cursor closes the fragment at once and falls back to the default dialog.
		if (kategorien != null && kategorien.moveToFirst()) {
			String[] items = new String[kategorien.getCount()];
			checked = new boolean[kategorien.getCount()];
			ids = new long[kategorien.getCount()];
			int indexId = kategorien.getColumnIndex("_id");
			int indexName = kategorien.getColumnIndex("name");
			int i = 0;
			do {
				items[i] = kategorien.getString(indexName);
				ids[i] = kategorien.getLong(indexId);
				// ids[i] is boxed to a Long, so contains compares by value against the ids that
				// load stored.
				checked[i] = linkedIds.contains(ids[i]);
				++i;
			} while (kategorien.moveToNext());
			return new AlertDialog.Builder(getContext())
					.setTitle(R.string.kategorien)
					.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> {
						// The listener writes into the same array that is handed to the builder,
						// so save later sees every tap.
						checked[which] = isChecked;
					}).setPositiveButton(R.string.close, null).create();
		}
		dismiss();
		return super.onCreateDialog(savedInstanceState);
    }

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Pairs with addPlugin in onCreateDialog.
		activity.removePlugin(this);
		super.onDismiss(dialog);
	}
}
