/*
 * Shows a progress dialog during the first synchronisation that the user cannot cancel. It listens
 * for six local actions: sync end, registration, login, an unavailable server, a wrong response
 * and no internet. onSyncFinished dismisses it at once only while the fragment is resumed, and
 * otherwise sets a flag that onResume checks.
 */
package de.brarovo.Kochbuch.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import de.brarovo.Kochbuch.R;

public class FirstSyncDialog extends DialogFragment {
	private boolean dismissOnResume;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final ProgressDialog d = new ProgressDialog(getActivity());
		d.setTitle(getActivity().getString(R.string.synchronisiere));
		d.setMessage(getActivity().getString(R.string.erste_synchronisierung));
		IntentFilter intentFilter = new IntentFilter(
				"de.brarovo.Kochbuch.intent.action.END_SYNC");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.REGISTERED");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.LOGGED_IN");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.SERVER_UNAVAILABLE");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.WRONG_RESPONSE");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.NO_INTERNET");
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(syncReceiver, intentFilter);
		// Calling setCancelable on the fragment keeps the back key and outside touches from
		// closing the dialog.
		setCancelable(false);
		return d;
	}

	private final BroadcastReceiver syncReceiver = new SyncCompletedReceiver(this);

	final void onSyncFinished() {
		// Im Hintergrund erst beim nächsten onResume schließen
		if (isResumed())
			dismiss();
		else
			dismissOnResume = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (dismissOnResume) {
			dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is registered in onCreateDialog and unregistered only here, so it stays
		// registered while the dialog is in the background.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
		super.onDestroy();
	}
}
