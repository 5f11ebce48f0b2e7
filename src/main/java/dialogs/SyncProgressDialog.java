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

import broadcast.LocalBroadcaster;
import de.brarovo.Kochbuch.R;

/**
 * Progress for the first sync. It closes on END_SYNC or on any failure broadcast listed in n2.
 */
public class SyncProgressDialog extends DialogFragment {
	private boolean pendingDismiss;
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A REGISTERED broadcast carrying a token is success. The dialog then waits for
			// END_SYNC.
			if ("de.example.Kochbuch.intent.action.REGISTERED".equals(intent.getAction())) {
				final String token = intent.getExtras().getString("token");
				if (token == null) {
					Toast.makeText(D(), h0(R.string.registrieren_fehlgeschlagen),
							Toast.LENGTH_LONG).show();
					tryDismiss(SyncProgressDialog.this);
				}
			} else if ("de.example.Kochbuch.intent.action.LOGGED_IN".equals(intent.getAction())) {
				// A missing extra counts as a failed login.
				if (!intent.getBooleanExtra("loggedIn", false)) {
					Toast.makeText(D(), h0(R.string.anmeldung_fehlgeschlagen), Toast.LENGTH_LONG).show();
					tryDismiss(SyncProgressDialog.this);
				}
			} else if ("de.example.Kochbuch.intent.action.END_SYNC".equals(intent.getAction())) {
				tryDismiss(SyncProgressDialog.this);
			} else if ("de.example.Kochbuch.intent.action.WRONG_RESPONSE".equals(intent.getAction()) ||
					"de.example.Kochbuch.intent.action.SERVER_UNAVAILABLE".equals(intent.getAction())) {
				tryDismiss(SyncProgressDialog.this);
			} else if ("de.example.Kochbuch.intent.action.NO_INTERNET".equals(intent.getAction())) {
				Toast.makeText(D(), h0(R.string.braucht_internet), Toast.LENGTH_LONG).show();
				tryDismiss(SyncProgressDialog.this);
			}
		}
	};

	/**
	 * While v0() is false, the close is remembered and carried out in Z0.
	 */
	private void dismissOrDefer() {
		if (!v0())
			pendingDismiss = true;
		else
			j2();
	}

	@Override
	public void J0() {
		// Undoes the registration made in n2.
		LocalBroadcaster.getInstance(w()).unregisterReceiver(syncReceiver);
		super.J0();
	}

	@Override
	public void Z0() {
		super.Z0();
		if (pendingDismiss)
			j2();
	}

	@Override
	public Dialog n2(final Bundle savedInstanceState) {
		IntentFilter filter = new IntentFilter("de.example.Kochbuch.intent.action.END_SYNC");
		filter.addAction("de.example.Kochbuch.intent.action.REGISTERED");
		filter.addAction("de.example.Kochbuch.intent.action.LOGGED_IN");
		filter.addAction("de.example.Kochbuch.intent.action.SERVER_UNAVAILABLE");
		filter.addAction("de.example.Kochbuch.intent.action.WRONG_RESPONSE");
		filter.addAction("de.example.Kochbuch.intent.action.NO_INTERNET");
		// The receiver is registered each time n2 runs and removed in J0.
		LocalBroadcaster.getInstance(w()).registerReceiver(syncReceiver, filter);
		final ProgressDialog dialog = new ProgressDialog(w());
		dialog.setTitle(w().getString(R.string.synchronisiere));
		dialog.setMessage(w().getString(R.string.erste_synchronisierung));
		s2(false);
		return dialog;
	}

	/**
	 * Static entry used by the anonymous receiver.
	 */
	static void tryDismiss(final SyncProgressDialog dialog) {
		dialog.dismissOrDefer();
	}

}
