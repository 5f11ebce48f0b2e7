/*
 * Shows a plain progress dialog with an importing title and message; nothing in this class updates
 * or closes it, so the code that shows it must dismiss it.
 */
package dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.brarovo.Kochbuch.R;

public class ImportProgressDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getActivity().getString(R.string.importieren));
		dialog.setMessage(getActivity().getString(R.string.importiere_rezepte));
		return dialog;
	}
}
