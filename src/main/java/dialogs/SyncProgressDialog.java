/*
 * While the first sync runs, shows a progress dialog that the user cannot cancel and listens for
 * sync broadcasts through LocalBroadcastManager. A null registration token, a failed login or a
 * missing connection shows a toast and closes the dialog. The end of sync, a wrong response or an
 * unavailable server closes it without a toast. Closing goes through dismissOrDefer, so a close
 * that arrives while the fragment is not resumed is stored in pendingDismiss and carried out by
 * onResume. This avoids a fragment transaction while the host may have saved its state.
 */
package dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.brarovo.Kochbuch.R;

/**
 * Progress for the first sync. It closes on END_SYNC or on any failure broadcast listed in
 * onCreateDialog.
 */
public class SyncProgressDialog extends DialogFragment {
	/**
	 * Set by dismissOrDefer and read in onResume.
	 */
	private boolean pendingDismiss;
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("de.brarovo.Kochbuch.intent.action.REGISTERED".equals(intent.getAction())) {
				// A REGISTERED broadcast that carries a token leaves the dialog open to wait for
				// later broadcasts.
				final String token = intent.getExtras().getString("token");
				if (token == null) {
					Toast.makeText(getContext(), getText(R.string.registrieren_fehlgeschlagen),
							Toast.LENGTH_LONG).show();
					tryDismiss(SyncProgressDialog.this);
				}
			} else if ("de.brarovo.Kochbuch.intent.action.LOGGED_IN".equals(intent.getAction())) {
				// A missing loggedIn extra defaults to false and counts as a failed login.
				if (!intent.getBooleanExtra("loggedIn", false)) {
					Toast.makeText(getContext(), getText(R.string.anmeldung_fehlgeschlagen), Toast.LENGTH_LONG).show();
					tryDismiss(SyncProgressDialog.this);
				}
			} else if ("de.brarovo.Kochbuch.intent.action.END_SYNC".equals(intent.getAction())) {
				tryDismiss(SyncProgressDialog.this);
			} else if ("de.brarovo.Kochbuch.intent.action.WRONG_RESPONSE".equals(intent.getAction()) ||
					"de.brarovo.Kochbuch.intent.action.SERVER_UNAVAILABLE".equals(intent.getAction())) {
				tryDismiss(SyncProgressDialog.this);
			} else if ("de.brarovo.Kochbuch.intent.action.NO_INTERNET".equals(intent.getAction())) {
				Toast.makeText(getContext(), getText(R.string.braucht_internet), Toast.LENGTH_LONG).show();
				tryDismiss(SyncProgressDialog.this);
			}
		}
	};

	/**
	 * While isResumed() is false, the close is remembered and carried out in onResume.
	 */
	private void dismissOrDefer() {
		if (!isResumed())
			pendingDismiss = true;
		else
			dismiss();
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreateDialog.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingDismiss)
			dismiss();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		IntentFilter filter = new IntentFilter("de.brarovo.Kochbuch.intent.action.END_SYNC");
		filter.addAction("de.brarovo.Kochbuch.intent.action.REGISTERED");
		filter.addAction("de.brarovo.Kochbuch.intent.action.LOGGED_IN");
		filter.addAction("de.brarovo.Kochbuch.intent.action.SERVER_UNAVAILABLE");
		filter.addAction("de.brarovo.Kochbuch.intent.action.WRONG_RESPONSE");
		filter.addAction("de.brarovo.Kochbuch.intent.action.NO_INTERNET");
		// The receiver is registered each time onCreateDialog runs and removed in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getActivity().getString(R.string.synchronisiere));
		dialog.setMessage(getActivity().getString(R.string.erste_synchronisierung));
		// Applied to the fragment, this stops back presses and outside taps from closing it, so
		// only the broadcasts above end it.
		setCancelable(false);
		return dialog;
	}

	/**
	 * Called from the anonymous receiver with the outer instance.
	 */
	static void tryDismiss(final SyncProgressDialog dialog) {
		dialog.dismissOrDefer();
	}

}
