/*
 * Sets up sync in one of two ways: a new account registered by email, which needs the terms
 * checkbox ticked before the start button is enabled, or an existing token, which can start right
 * away. Two radio buttons share one listener that switches the matching layouts and the button
 * state. Start shows a SyncProgressDialog, turns on the start_sync preference and sends intents to
 * SyncService. A new account sends REGISTER with the email. A token is stored, then LOGIN_TOKEN,
 * REFRESH with firstSync and DATA_CHANGED are sent. Both buttons share a click listener that
 * always dismisses.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.SyncService;

public class SyncSetupDialog extends DialogFragment {
	private AlertDialog dialog;
	private RadioButton neuRadio;
	private RadioButton tokenRadio;
	private CheckBox agbCheckbox;
	private Button positiveButton;

	public static SyncSetupDialog newInstance(boolean preselectToken) {
		Bundle args = new Bundle();
		args.putBoolean("preselectExisting", preselectToken);
		SyncSetupDialog fragment = new SyncSetupDialog();
		fragment.setArguments(args);
		return fragment;
	}

	private Button getPositiveButton() {
		// Looked up once and cached, which relies on the dialog field being assigned in
		// onCreateDialog before any listener can run.
		if (positiveButton == null)
			positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		return positiveButton;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.synchronisierung_einrichten);
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.setup_sync, null);
		builder.setView(view);
		agbCheckbox = view.findViewById(R.id.agb);
		agbCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Ticking the terms box enables start; it stays relevant only for a new account,
			// because switching to the token mode enables the button anyway.
			getPositiveButton().setEnabled(isChecked);

		});
		tokenRadio = view.findViewById(R.id.tokenVorhanden);
		neuRadio = view.findViewById(R.id.neu);
		if (getArguments().getBoolean("preselectExisting"))
			tokenRadio.setChecked(true);
		final CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
			// The choice is derived from either event of a switch: neuRadio checked gives false ^
			// true = true (new), tokenRadio checked gives true ^ true = false (token), and
			// tokenRadio unchecked gives true ^ false = true, so both events agree.
			final boolean neu = buttonView == tokenRadio ^ isChecked;
			if (neu) {
				view.findViewById(R.id.layoutNeu).setVisibility(View.VISIBLE);
				view.findViewById(R.id.layoutVorhanden).setVisibility(View.GONE);
				getPositiveButton().setEnabled(agbCheckbox.isChecked());
			} else {
				view.findViewById(R.id.layoutNeu).setVisibility(View.GONE);
				view.findViewById(R.id.layoutVorhanden).setVisibility(
						View.VISIBLE);
				getPositiveButton().setEnabled(true);
			}
		};
		neuRadio.setOnCheckedChangeListener(listener);
		tokenRadio.setOnCheckedChangeListener(listener);
		DialogInterface.OnClickListener poClickListener = (dialog, which) -> {
			// The cancel button shares this listener but only dismisses.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final SyncProgressDialog progressDialog = new SyncProgressDialog();
				// Shown under the tag first_sync so that its receiver can report the outcome of
				// the service calls below.
				progressDialog.show(getActivity().getSupportFragmentManager(), "first_sync");
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				if (neuRadio.isChecked()) {
					// neu
					prefs.edit().putBoolean("start_sync", true).apply();
					final Intent intent = new Intent(
							"de.brarovo.Kochbuch.intent.action.REGISTER", null, getActivity(), SyncService.class);
					intent.putExtra("email", ((EditText) view.findViewById(R.id.email)).getText().toString());
					getActivity().startService(intent);
				} else {
					// token
					final String token = ((EditText) view.findViewById(R.id.token)).getText().toString();

					// The token is saved in the preferences as sync_vorhanden_token along with
					// start_sync.
					prefs.edit().putBoolean("start_sync", true).putString("sync_vorhanden_token", token).apply();
					final Intent loginIntent = new Intent(
							"de.brarovo.Kochbuch.intent.action.LOGIN_TOKEN", null, getActivity(), SyncService.class);
					loginIntent.putExtra("token", token);
					getActivity().startService(loginIntent);
					final Intent refreshIntent = new Intent(
							"de.brarovo.Kochbuch.intent.action.REFRESH", null, getActivity(), SyncService.class);
					refreshIntent.putExtra("firstSync", true);
					getActivity().startService(refreshIntent);
					final Intent dataChangedIntent = new Intent(
							"de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, getActivity(), SyncService.class);
					getActivity().startService(dataChangedIntent);
				}
			}
			dismiss();
		};
		builder.setPositiveButton(getText(R.string.start), poClickListener);
		builder.setNegativeButton(getText(R.string.abbrechen), poClickListener);
		dialog = builder.create();
		dialog.setOnShowListener(dialog -> {
			// make sure the radio buttons are in sync
			if (tokenRadio.isChecked()) {
				neuRadio.setChecked(true);
				tokenRadio.setChecked(true);
			} else if (neuRadio.isChecked()) {
				tokenRadio.setChecked(true);
				neuRadio.setChecked(true);
			}
		});
		return dialog;
	}
}
