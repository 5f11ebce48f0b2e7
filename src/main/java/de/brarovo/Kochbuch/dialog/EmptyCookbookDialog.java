package de.brarovo.Kochbuch.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.activity.Start;

/**
 * Dialog, der Nutzer darauf hinweist, dass das Kochbuch leer ist.
 * Zeigt verschiedene Optionen, wie man das Kochbuch befüllen kann.
 * 
 */
public class EmptyCookbookDialog extends DialogFragment {
	/**
	 * Leitet das Ergebnis an {@link #sendActivityResult(int)} weiter.
	 */
	static void dispatchResult(EmptyCookbookDialog dialog, int item) {
		// This static bridge lets listener classes in this package reach the private method.
		dialog.sendActivityResult(item);
	}

	/**
	 * Erzeugt diesen Dialog.
	 * 
	 * @param showSyncro
	 * @return
	 */
	public static EmptyCookbookDialog newInstance(boolean showSyncro) {
		EmptyCookbookDialog frag = new EmptyCookbookDialog();
		Bundle args = new Bundle();
		// The flag is kept in the arguments so that it survives recreation of the dialog.
		args.putBoolean("showSyncro", showSyncro);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder b = new AlertDialog.Builder(
				getActivity());
		b.setTitle(R.string.app_name);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.empty_cookbook, null);
		b.setView(view);
		b.setPositiveButton(R.string.sd_karte_import_frage, new ImportClickListener(this));
		b.setNegativeButton(R.string.abbrechen, null);
		b.setNeutralButton(R.string.neuesrezept, new NewRecipeClickListener(this));

		Button connect = (Button) view.findViewById(R.id.connect);
		// The connect button is shown only when showSyncro is true.
		if (!getArguments().getBoolean("showSyncro"))
			connect.setVisibility(View.GONE);

		final AlertDialog d = b.create();
		connect.setOnClickListener(new ConnectClickListener(this));
		
		return d;
	}

	/**
	 * Schickt die gewählte Option als ActivityResult an die aufrufende Activity.
	 * 
	 * @param item
	 */
	private void sendActivityResult(int item) {
		Start parentActivity;
		// The host must be Start, otherwise the cast throws. The request code is always 0, and the
		// chosen option travels as the result code.
		parentActivity = ((Start) getActivity());
		parentActivity.onActivityResult(0, item, null);
	}
}
