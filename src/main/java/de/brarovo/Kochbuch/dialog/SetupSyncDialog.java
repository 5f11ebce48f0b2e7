/*
 * Builds the synchronisation setup dialog from the setup_sync layout and hands this fragment, and
 * for some listeners the inflated view, to separate listener objects for the agreement checkbox,
 * both radio buttons, both dialog buttons and the show event. The only input is a boolean argument
 * that decides whether the existing-token option starts checked. The created dialog is kept so the
 * positive button can be fetched later and cached.
 */
package de.brarovo.Kochbuch.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import de.brarovo.Kochbuch.R;

/**
 *  Alert dialog for setting up synchronisation
 */
public class SetupSyncDialog extends DialogFragment {	

	CheckBox checkBoxAgb;
	RadioButton radioExisting, radioNew;
	private AlertDialog dialog;
	private Button positiveButton;

	/**
	 * The flag goes into the arguments bundle, which Android restores when it recreates the
	 * fragment, so onCreateDialog can still read it.
	 */
	public static SetupSyncDialog newInstance(boolean preselectExisting) {
		Bundle args = new Bundle();
		args.putBoolean("preselectExisting", preselectExisting);
		SetupSyncDialog that = new SetupSyncDialog();
		that.setArguments(args);
		return that;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.synchronisierung_einrichten);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.setup_sync, null);
		builder.setView(v);

		checkBoxAgb = (CheckBox) v.findViewById(R.id.agb);
		checkBoxAgb.setOnCheckedChangeListener(new AgbCheckedListener(this));

		radioExisting = (RadioButton) v.findViewById(R.id.tokenVorhanden);
		radioNew = (RadioButton) v.findViewById(R.id.neu);
		if(getArguments().getBoolean("preselectExisting")) {
			radioExisting.setChecked(true);
		}

		// Listeners are attached after the preselection, so that setChecked call does not trigger
		// them.
		RadioCheckedListener listener = new RadioCheckedListener(this, v);
		radioNew.setOnCheckedChangeListener(listener);
		radioExisting.setOnCheckedChangeListener(listener);

		ButtonClickListener bl = new ButtonClickListener(this, v);
		builder.setPositiveButton(getText(R.string.start), bl);
		builder.setNegativeButton(getText(R.string.abbrechen), bl);

		this.dialog = builder.create();
		this.dialog.setOnShowListener(new ShowListener(this));
		return this.dialog;
	}
	
	/**
	 * AlertDialog.getButton returns null until the dialog has been shown; a null result is not
	 * kept, so the lookup is retried on the next call.
	 */
	final Button getPositiveButton() {
		if(positiveButton == null) {
			positiveButton = ((AlertDialog)this.dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		}
		return positiveButton;
	}
}
