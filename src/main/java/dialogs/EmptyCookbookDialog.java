/*
 * Shown when the cookbook is empty, offering to import from storage, to create a new recipe, or to
 * connect sync through an optional button in the custom layout. Each choice is passed to the
 * hosting Start activity's onActivityResult as the second argument: 0 for import, 1 for new recipe
 * and 2 for connect.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.activity.Start;

public class EmptyCookbookDialog extends DialogFragment {
	public static EmptyCookbookDialog newInstance(boolean showSyncro) {
		final EmptyCookbookDialog fragment = new EmptyCookbookDialog();
		final Bundle args = new Bundle();
		args.putBoolean("showSyncro", showSyncro);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.app_name);
		final View view = getActivity().getLayoutInflater().inflate(R.layout.empty_cookbook, null);
		builder.setView(view);
		builder.setPositiveButton(R.string.sd_karte_import_frage, (dialog, which) -> {
			returnResult(0);
		});
		builder.setNegativeButton(R.string.abbrechen, null);
		builder.setNeutralButton(R.string.neuesrezept, (dialog, which) -> {
			returnResult(1);
		});
		final Button connect = view.findViewById(R.id.connect);
		// The connect button is hidden unless the factory was called with showSyncro true.
		if (!getArguments().getBoolean("showSyncro"))
			connect.setVisibility(View.GONE);
		AlertDialog dialog = builder.create();
		// This button lives in the inflated view rather than among the dialog buttons, so it has
		// to dismiss the dialog itself.
		connect.setOnClickListener(v -> {
			returnResult(2);
			dismiss();
		});
		return dialog;
	}

	private void returnResult(final int requestCode) {
		// The cast requires the host to be Start; the request code is always 0 and the choice goes
		// in as the result code.
		final Start parent = (Start) getActivity();
		parent.onActivityResult(0, requestCode, null);
	}

}
