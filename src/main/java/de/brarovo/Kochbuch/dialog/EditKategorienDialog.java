/*
 * Shows a multi-choice list of the categories for a recipe and gets its data through the
 * DataListener callbacks of a hosting ListenerActivity. onDataLoaded must deliver the recipe and a
 * category cursor before onCreateDialog builds the list. Otherwise, or if the host is not a
 * ListenerActivity, the dialog dismisses itself. The checked array is passed to the AlertDialog
 * and to CategoryCheckListener, and onSaveData writes its true entries back into the recipe's
 * category list. The dialog adds itself as a data listener when it is built and removes itself
 * when it is dismissed.
 */
package de.brarovo.Kochbuch.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.activity.DataListener;
import de.brarovo.Kochbuch.activity.ListenerActivity;
import de.brarovo.Kochbuch.data.Rezept;

import java.util.List;

public class EditKategorienDialog extends DialogFragment implements DataListener {
	private ListenerActivity host;
	private Cursor cursor;
	private List selectedIds;
	boolean[] checked;
	private long[] ids;

	/**
	 * Konstruktor des Kategorienauswahldialogs
	 * 
	 * @return
	 */
	public static EditKategorienDialog newInstance() {
		Bundle args = new Bundle();

		EditKategorienDialog frag = new EditKategorienDialog();
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (!(getActivity() instanceof ListenerActivity)) {
			dismiss();
			return super.onCreateDialog(savedInstanceState);
		}
		host = (ListenerActivity) getActivity();
		host.addDataListener(this);
		
		// The cursor is set only by onDataLoaded. If no data has arrived yet or there are no
		// categories, the dialog closes.
		if (cursor == null || cursor.getCount() == 0) {
			dismiss();
			return super.onCreateDialog(savedInstanceState);
		}
		
		cursor.moveToFirst();
		
		// The three arrays run in parallel with one slot per cursor row: position i holds the
		// shown name, the row's _id and whether that id is among the recipe's selected ids.
		String[] items = new String[cursor.getCount()];
		checked = new boolean[cursor.getCount()];
		ids = new long[cursor.getCount()];
		int i = 0;
		int id = cursor.getColumnIndex("_id");
		int idName = cursor.getColumnIndex("name");
		do {
			items[i] = cursor.getString(idName);
			ids[i] = cursor.getLong(id);
			// contains compares with equals, so a category shows as checked only if the list holds
			// an equal Long value.
			checked[i] = selectedIds.contains(Long.valueOf(ids[i]));
			i++;
		} while (cursor.moveToNext());

		return new AlertDialog.Builder(getContext())
			.setTitle(R.string.kategorien)
			.setMultiChoiceItems(items, checked, new CategoryCheckListener(this))
			.setPositiveButton(R.string.close, null)
			.create();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		host.removeDataListener(this);
		super.onDismiss(dialog);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataLoaded(Rezept data, Cursor cursor) {
		selectedIds = data.getKategorien();
		this.cursor = cursor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveData(Rezept data) {
		// Before the dialog is built, checked is null and the recipe's categories stay as loaded.
		// Otherwise the list is cleared and refilled, so unchecking every row leaves it empty.
		if (checked != null) {
			data.getKategorien().clear();
			for (int i = 0; i < checked.length; i++) {
				if (checked[i])
					data.getKategorien().add(Long.valueOf(ids[i]));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRefresh() {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onViewCreated(View vc, ListenerActivity a) {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReset() {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProgress(float progress) {}
}
