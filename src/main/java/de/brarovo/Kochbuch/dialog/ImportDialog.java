/*
 * Asks for confirmation before importing one file. The file's URI travels as a string argument, is
 * parsed back in onCreateDialog, and its path is shown in the layout. The start and cancel buttons
 * get listeners built with this dialog, and the start listener also gets the inflated view holding
 * the import options. When start_sync is set in the default preferences, the delete-all-recipes
 * checkbox is hidden.
 */
package de.brarovo.Kochbuch.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.activity.Import;

/**
 * Dialog, der die Optionen für den Import anzeigt.
 * 
 */
public class ImportDialog extends DialogFragment {
	
	Uri uri;

	/**
	 * Keeping the URI as a string in the arguments lets a recreated fragment, for example after
	 * rotation, show the same file again.
	 */
	public static ImportDialog newInstance(Uri uri) {
		Bundle args = new Bundle();
		args.putString("data", uri.toString());
		ImportDialog d = new ImportDialog();
		d.setArguments(args);
		return d;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final AlertDialog.Builder b = new AlertDialog.Builder(
				getActivity());
		b.setTitle(R.string.title_activity_import);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.activity_import, null);
		b.setView(view);
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplication());

		if (prefs.getBoolean("start_sync", false))
			(view.findViewById(R.id.chkdeleteAllRecipes)).setVisibility(View.GONE);
		
		uri = Uri.parse(getArguments().getString("data"));
		TextView filename = (TextView) view.findViewById(R.id.filename);
		filename.setText(uri.getPath());
		b.setPositiveButton(R.string.start_importieren, new StartImportClickListener(this, view));
		b.setNegativeButton(R.string.abbrechen, new CancelImportClickListener(this));
		return b.create();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Wird der Dialog aus der Import-Activity gezeigt, wird diese mit ihm geschlossen, außer
		// beim Neuaufbau, etwa beim Drehen des Geräts
		if (getActivity() instanceof Import && !getActivity().isChangingConfigurations())
			getActivity().finish();
		// The activity is finished before super.onDismiss runs.
		super.onDismiss(dialog);
	}
}
