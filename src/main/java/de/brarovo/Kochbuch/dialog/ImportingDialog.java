/*
 * Shows a progress dialog with the import title and message, built anew in each onCreateDialog and
 * keeping no state.
 */
package de.brarovo.Kochbuch.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.brarovo.Kochbuch.R;

/**
 * Dialog, der dem Nutzer einen Importiervorgang anzeigt
 * 
 */
public class ImportingDialog extends DialogFragment {

	/**
	 * The empty public constructor lets the framework recreate the fragment after a configuration
	 * change.
	 */
	public ImportingDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ProgressDialog d = new ProgressDialog(getActivity());
		d.setTitle(getActivity().getString(R.string.importieren));
		d.setMessage(getActivity().getString(R.string.importiere_rezepte));
		return d;
	}
	
}
