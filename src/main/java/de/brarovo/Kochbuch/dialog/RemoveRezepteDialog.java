/*
 * Asks whether to remove one or more recipes; the title, message and the array of recipe keys are
 * kept as fragment arguments so they survive recreation. Only the yes button has a listener,
 * RemoveRezepteClickListener, which receives the whole bundle, and no simply closes the dialog.
 */
package de.brarovo.Kochbuch.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import de.brarovo.Kochbuch.R;

/**
 * Dialog, der fragt, ob einzelne/mehrere Rezepte entfernt werden sollen
 * 
 */
public class RemoveRezepteDialog extends DialogFragment {
	public static RemoveRezepteDialog newInstance(String title, String message, long[] key) {
		RemoveRezepteDialog frag = new RemoveRezepteDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		// The parameter named key is stored under the plural name keys, so code that reads the
		// bundle must use that name.
		args.putLongArray("keys", key);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(args.getString("title"));
		b.setMessage(args.getString("message"));
		b.setPositiveButton(getText(R.string.ja), new RemoveRezepteClickListener(this, args));
		b.setNegativeButton(getText(R.string.nein), null);
		return b.create();
	}
}
