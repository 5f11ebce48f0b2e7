/*
 * Edits the name and description of one category and is opened with an action of ADD or EDIT and
 * the category's database key. onCreateDialog picks the title from the action and loads the
 * category into the two text fields. saveKategorie writes only when the fields differ from the
 * loaded category, then flags the category as changed and starts SyncService with a DATA_CHANGED
 * intent. Cancelling an ADD deletes the category by its key, so for ADD the row already exists
 * before the dialog opens. While resumed, the dialog receives new-data and save-data broadcasts
 * through KategorieSyncReceiver.
 */
package de.brarovo.Kochbuch.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.SyncService;
import de.brarovo.Kochbuch.ViewUtils;
import de.brarovo.Kochbuch.data.Kategorie;

/**
 * Dialog, der Bearbeitungsoptionen für eine Kategorie beherbergt
 * 
 */
public class KategorieBearbeitenDialog extends DialogFragment {
	KochbuchApplication app;
	/**
	 * Set when the dialog is built and cleared in onDestroyView; fillFields writes nothing while
	 * it is null.
	 */
	private View dialogView;
	/**
	 * The category as last loaded or saved: saveKategorie compares the fields against it and takes
	 * the uuid, last-modified time and key from it.
	 */
	private Kategorie kategorie;

	/**
	 * action is compared with the literal strings ADD and EDIT; any other value gives a dialog
	 * without a title and no deletion on cancel.
	 */
	public static KategorieBearbeitenDialog newInstance(String action, long kategorieKey) {
		KategorieBearbeitenDialog frag = new KategorieBearbeitenDialog();
		Bundle args = new Bundle();
		args.putString("action", action);
		args.putLong("kategorieKey", kategorieKey);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		app = (KochbuchApplication) getActivity()
				.getApplication();
		super.onAttach(activity);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final AlertDialog.Builder b = new AlertDialog.Builder(
				getActivity());

		if (args.getString("action").equals("ADD"))
			b.setTitle(R.string.neuekategorie);
		else if (args.getString("action").equals("EDIT"))
			b.setTitle(R.string.kategorieumbenennen);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		dialogView = inflater.inflate(R.layout.kategorie_bearbeiten, null);
		b.setView(dialogView);
		
		b.setPositiveButton(getText(R.string.speichern), new SaveClickListener(this));
		b.setNegativeButton(getText(R.string.abbrechen), new CancelClickListener(this, args));
		// The fields are loaded from the database only on first creation. After recreation they
		// keep their text and only the category is read again, for saving.
		if (savedInstanceState == null)
			loadKategorie();
		else
			kategorie = app.getDatabase().getKategorie(args.getLong("kategorieKey", 0));
		return b.create();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Wird das Hinzufügen abgebrochen, muss die neue Kategorie wieder gelöscht werden
		if (getArguments().getString("action").equals("ADD"))
			app.getDatabase().deleteKategorie(getArguments().getLong("kategorieKey", 0), true);
		super.onCancel(dialog);
	}
	
	@Override
	public void onDestroyView() {
		dialogView = null;
		super.onDestroyView();
	}

	/**
	 * Schreibt die Daten der übergebenen Kategorie in die Editfelder des Dialogs
	 * 
	 * @param kategorie
	 */
	private void fillFields(Kategorie kategorie) {
		if (dialogView != null) {
			ViewUtils.setText((EditText) dialogView
					.findViewById(R.id.txtName), kategorie.getName());
			ViewUtils.setText((EditText) dialogView
					.findViewById(R.id.txtBeschreibung), kategorie.getBeschreibung());
		}
	}

	/**
	 * Reads the category by the key argument, defaulting to 0. A missing category or one flagged
	 * as deleted closes the dialog; otherwise its name and description go into the fields.
	 */
	final void loadKategorie() {
		kategorie = app.getDatabase().getKategorie(getArguments().getLong("kategorieKey", 0));

		if (kategorie == null || kategorie.isDeleted())
			dismiss();
		else
			fillFields(kategorie);
	}
	
	private final BroadcastReceiver syncReceiver = new KategorieSyncReceiver(this);
	
	/**
	 * The receiver is registered in onResume and removed in onPause, so broadcasts sent while the
	 * dialog is paused are not delivered to it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(
				"de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.SAVE_DATA");
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(syncReceiver, intentFilter);
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(syncReceiver);
		super.onPause();
	}

	/**
	 * Speichert die geänderte Kategorie in der Datenbank und stößt die
	 * Synchronisierung an.
	 */
	final void saveKategorie() {
		// Ohne Namensfeld wird nichts gespeichert
		Kategorie changes = new Kategorie();
		EditText name = (EditText) dialogView.findViewById(R.id.txtName);
		if (name == null)
			return;
		changes.setName(name.getText().toString());
		changes.setBeschreibung(((EditText) dialogView.findViewById(R.id.txtBeschreibung))
				.getText().toString());

		// When the comparison runs, changes holds only name and description, and the uuid,
		// timestamp and key are copied afterwards, so whether anything is written depends on which
		// fields Kategorie.equals compares.
		if (!changes.equals(kategorie)) {
			changes.setUuid(kategorie.getUuid());
			changes.setLastModified(kategorie.getLastModified());
			changes.setKey(kategorie.getKey());
			app.getDatabase().updateKategorie(changes);
			// The change flag is set before the DATA_CHANGED intent goes out, so the category is
			// already marked when the sync service is asked to run.
			app.getDatabase().setKategorieChanged(true, kategorie.getKey());
			// Synchronisierung anstoßen
			getActivity().startService(
					new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null,
							getActivity(), SyncService.class));
			// Änderungen für ggf. erneutes Öffnen des Dialogs komplett
			// schreiben
			kategorie = changes;
		}
	}
}
