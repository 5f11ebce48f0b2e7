/*
 * Asks whether to remove a category; the title, message and category key arrive as fragment
 * arguments, so a recreated dialog shows the same text. The yes button gets
 * RemoveKategorieClickListener together with the whole argument bundle, and the no button only
 * closes the dialog.
 */
package de.brarovo.Kochbuch.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import de.brarovo.Kochbuch.R;

/**
 * Dialog, der fragt, ob eine Kategorie entfernt werden soll
 * 
 */
public class RemoveKategorieDialog extends DialogFragment {
	
	public static RemoveKategorieDialog newInstance(String title, String message, long key) {
		RemoveKategorieDialog frag = new RemoveKategorieDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putLong("key", key);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(args.getString("title"));
		b.setMessage(args.getString("message"));
		b.setPositiveButton(getText(R.string.ja), new RemoveKategorieClickListener(this, args));
		b.setNegativeButton(getText(R.string.nein), null);
		return b.create();
	}
}
