/*
 * Preference screen for the theme and for sync. onCreatePreferences inflates the preferences and
 * wires click handlers that copy the token, send sync-service actions, open the order page and
 * start setup. It enables entries according to whether a sync token exists and whether start_sync
 * is set. It then registers a local broadcast receiver, which rewrites the start_sync summary as
 * sync, login and registration progress, and a shared-preferences listener that mirrors token,
 * email and checkbox changes; onDestroy removes both. onResume and onPause start and stop syncing
 * on the application object.
 */
package app.recipe.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.SyncService;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import dialogs.SyncSetupDialog;

public class SyncSettingsFragment extends PreferenceFragmentCompat
{
	private SharedPreferences prefs;
	private KochbuchApplication app;

	/**
	 * Counts sync-now taps. The tenth tap toggles the debugSync flag and restarts the count.
	 */
	private int debugTapCount = 0;

	private Preference syncTokenPref;

	private Preference syncEmailPref;

	private CheckBoxPreference startSyncPref;

	private Preference syncNowPref;

	private Preference orderPref;

	private Preference onlyThumbsPref;

	/**
	 * Compares era, year and day of year, so 31 Dec and 1 Jan of the next year differ even though
	 * they are a day apart. A null argument throws instead of returning false.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2)
	{
		if(cal1 == null || cal2 == null)
		{
			throw new IllegalArgumentException("The date must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(de.brarovo.Kochbuch.R.xml.kochbuch, rootKey);

		// The cast requires the hosting activity's application to be this application class, which
		// serves theme changes and sync start and stop.
		app = (KochbuchApplication) getActivity().getApplication();
		setHasOptionsMenu(true);

		prefs = getPreferenceManager().getSharedPreferences();

		// copySyncToken
		syncTokenPref = findPreference("sync_token");
		// The summary shows the stored token, or an empty string when there is none.
		syncTokenPref.setSummary(prefs.getString("sync_token", ""));
		syncTokenPref.setOnPreferenceClickListener(this::copySyncToken);

		syncEmailPref = findPreference("sync_email");
		syncEmailPref.setSummary(prefs.getString("sync_email", ""));

		syncNowPref = findPreference("sync_now");
		syncNowPref.setOnPreferenceClickListener(this::syncNow);

		// toggle start_sync pref
		startSyncPref = findPreference("start_sync");
		startSyncPref.setOnPreferenceClickListener(this::toggleStartSync);

		// Runs after startSyncPref is assigned, since it reads that checkbox.
		updateLastSync();

		orderPref = findPreference("order");
		orderPref.setOnPreferenceClickListener(this::openOrders);

		onlyThumbsPref = findPreference("onlyThumbsMobile");

		ListPreference themePref = findPreference("theme");
		// The summary is read before setEntries replaces the labels with three string resources in
		// the order system default, dark, light.
		themePref.setSummary(themePref.getEntry());
		themePref.setEntries(
				new CharSequence[] {getText(de.brarovo.Kochbuch.R.string.systemdefault), getText(de.brarovo.Kochbuch.R.string.dark),
						getText(de.brarovo.Kochbuch.R.string.light)});
		themePref.setOnPreferenceChangeListener(this::applyTheme);
		// An empty token means sync has not been set up. The sync entries are disabled, and only
		// sync_setup gets a click handler.
		if(prefs.getString("sync_token", "").length() == 0)
		{
			syncTokenPref.setEnabled(false);
			syncEmailPref.setEnabled(false);
			startSyncPref.setEnabled(false);
			syncNowPref.setEnabled(false);
			orderPref.setEnabled(false);
			onlyThumbsPref.setEnabled(false);
			findPreference("sync_setup").setOnPreferenceClickListener(this::startSetup);
		}
		else
		{
			// With a token, orders and sync-now follow the stored start_sync flag. The setup entry
			// is disabled.
			updateDaysLeft();
			if(!prefs.getBoolean("start_sync", false))
			{
				orderPref.setEnabled(false);
				syncNowPref.setEnabled(false);
			}
			findPreference("sync_setup").setEnabled(false);
		}
		// Registered here and removed in onDestroy. Both must stay paired.
		IntentFilter intentFilter = new IntentFilter("de.brarovo.Kochbuch.intent.action.START_SYNC");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.END_SYNC");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.START_LOGIN");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.START_REGISTER");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.REGISTERED");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.LOGGED_IN");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.NO_INTERNET");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.SERVER_UNAVAILABLE");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.WRONG_RESPONSE");
		// Covers all nine actions that syncReceiver distinguishes.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, intentFilter);

		// Removed in onDestroy together with the receiver.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}

	private boolean copySyncToken(Preference p)
	{
		((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE))
				.setText(prefs.getString("sync_token", ""));
		Toast.makeText(getActivity(), de.brarovo.Kochbuch.R.string.code_in_zwischenablage_kopiert, Toast.LENGTH_LONG).show();
		return true;
	}

	private boolean syncNow(Preference p)
	{
		// Each tap sends two service actions, a refresh and an image check.
		getActivity().startService(new Intent("de.brarovo.Kochbuch.intent.action.REFRESH", null, getActivity(), SyncService.class));
		getActivity().startService(new Intent("de.brarovo.Kochbuch.intent.action.CHECK_ALL_IMAGES", null, getActivity(), SyncService.class));
		debugTapCount++;
		// The tenth tap inverts the flag and resets the count, so taps 11 to 20 flip it back.
		if(debugTapCount == 10)
		{
			debugTapCount = 0;
			// apply() updates the in-memory values at once, so the read for the toast already sees
			// the flipped value.
			prefs.edit().putBoolean("debugSync", !prefs.getBoolean("debugSync", false)).apply();
			Toast.makeText(getActivity(),
					prefs.getBoolean("debugSync", false) ? "Debug sync is enabled" : "Debug sync is disabled",
					Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/**
	 * The click listener runs after the checkbox has toggled, so isChecked gives the new state.
	 */
	private boolean toggleStartSync(Preference p)
	{
		// Checked enables sync-now and orders and sends REFRESH. Unchecked disables them and
		// sends LOGOUT.
		if(startSyncPref.isChecked())
		{
			syncNowPref.setEnabled(true);
			orderPref.setEnabled(true);
			getActivity().startService(new Intent("de.brarovo.Kochbuch.intent.action.REFRESH", null, getContext(), SyncService.class));
		}
		else
		{
			syncNowPref.setEnabled(false);
			orderPref.setEnabled(false);
			getActivity().startService(new Intent("de.brarovo.Kochbuch.intent.action.LOGOUT", null, getContext(), SyncService.class));
		}
		return true;
	}

	private boolean openOrders(Preference p)
	{
		Intent openPageIntent = new Intent("de.brarovo.Kochbuch.intent.action.OPEN_LOGGEDIN_PAGE", null, getContext(),
				SyncService.class);
		// The page path reaches the service as the "page" extra.
		openPageIntent.putExtra("page", "/account/order");
		getContext().startService(openPageIntent);
		return true;
	}

	private boolean applyTheme(Preference arg0, Object arg1)
	{
		// The new value arrives as a string and is parsed to an int theme code; a non-numeric
		// value throws NumberFormatException.
		int theme = Integer.parseInt((String) arg1);
		app.setTheme(theme);
		// Returning true lets the preference store the new value.
		return true;
	}

	private boolean startSetup(Preference arg0)
	{
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		SyncSetupDialog newFragment = SyncSetupDialog.newInstance(false);
		// Show DialogFragment
		newFragment.show(fragmentManager, "setupsync");
		return true;
	}

	private void updateLastSync()
	{
		// Does nothing while getActivity() yields null, since the sync preferences are read through it.
		if(getActivity() == null)
			return;
		if(startSyncPref.isChecked())
		{
			// lastSync and daysLeft live in a separate private "sync" preferences file, not in the
			// screen's shared preferences.
			SharedPreferences syncPrefs = getActivity().getSharedPreferences("sync", Context.MODE_PRIVATE);
			Calendar cal = Calendar.getInstance();
			// A missing lastSync reads as 0 and counts as never synced, which clears the summary.
			cal.setTimeInMillis(syncPrefs.getLong("lastSync", 0));
			if(cal.getTimeInMillis() == 0)
			{
				startSyncPref.setSummary(null);
				return;
			}
			Calendar now = Calendar.getInstance();
			now.setTime(new Date());
			// A sync on the same day shows only a short time; a sync on an earlier day shows a
			// short date and time.
			if(!isSameDay(now, cal))
			{
				startSyncPref.setSummary(getString(de.brarovo.Kochbuch.R.string.letzter_sync,
						DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(cal.getTime())));
			}
			else
			{
				startSyncPref.setSummary(getString(de.brarovo.Kochbuch.R.string.letzter_sync,
						DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime())));
			}
		}
		else
		{
			startSyncPref.setSummary(null);
		}
	}

	private void updateDaysLeft()
	{
		SharedPreferences syncPrefs = getActivity().getSharedPreferences("sync", Context.MODE_PRIVATE);
		// Without a daysLeft entry, the orders entry is disabled.
		if(syncPrefs.contains("daysLeft"))
		{
			int daysLeft = syncPrefs.getInt("daysLeft", 0);
			// Negative values count expired days; for example, -3 shows the expired text with 3.
			if(daysLeft >= 0)
			{
				orderPref.setSummary(getString(de.brarovo.Kochbuch.R.string.noch_tage_aktiv, daysLeft));
			}
			else
			{
				orderPref.setSummary(getString(de.brarovo.Kochbuch.R.string.tage_abgelaufen, -daysLeft));
			}
			// Orders are enabled whenever daysLeft exists, so any disabling for start_sync must
			// happen after this call.
			orderPref.setEnabled(true);
		}
		else
		{
			orderPref.setEnabled(false);
		}
	}

	private final BroadcastReceiver syncReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if("de.brarovo.Kochbuch.intent.action.START_SYNC".equals(intent.getAction()))
			{
				// The summary stays a progress text until END_SYNC rewrites it through
				// updateLastSync.
				startSyncPref.setSummary(de.brarovo.Kochbuch.R.string.synchronisiere);
			}
			else if("de.brarovo.Kochbuch.intent.action.END_SYNC".equals(intent.getAction()))
			{
				updateLastSync();
			}
			else if("de.brarovo.Kochbuch.intent.action.START_LOGIN".equals(intent.getAction()))
			{
				startSyncPref.setSummary(de.brarovo.Kochbuch.R.string.LoggingIn);
			}
			else if("de.brarovo.Kochbuch.intent.action.LOGGED_IN".equals(intent.getAction()))
			{
				updateDaysLeft();
				Bundle extras = intent.getExtras();
				// This action must carry extras, since getExtras returns null for an intent
				// without any.
				boolean loggedIn = extras.getBoolean("loggedIn");
				// Success enables the sync entries; orders follow updateDaysLeft above, and setup
				// is left as it is.
				if(loggedIn)
				{
					startSyncPref.setEnabled(true);
					syncTokenPref.setEnabled(true);
					syncEmailPref.setEnabled(true);
					syncNowPref.setEnabled(true);
					onlyThumbsPref.setEnabled(true);
					startSyncPref.setSummary(de.brarovo.Kochbuch.R.string.anmeldung_erfolgreich);
				}
				else
				{
					startSyncPref.setSummary(de.brarovo.Kochbuch.R.string.anmeldung_fehlgeschlagen);
				}
			}
			else if("de.brarovo.Kochbuch.intent.action.START_REGISTER".equals(intent.getAction()))
			{
				startSyncPref.setSummary(de.brarovo.Kochbuch.R.string.registriere);
			}
			else if("de.brarovo.Kochbuch.intent.action.REGISTERED".equals(intent.getAction()))
			{
				Bundle extras = intent.getExtras();
				String newToken = extras.getString("token");
				// A missing token extra counts as a failed registration.
				if(newToken != null)
				{
					startSyncPref.setSummary(getString(de.brarovo.Kochbuch.R.string.registriert, newToken));
				}
				else
				{
					startSyncPref.setSummary(de.brarovo.Kochbuch.R.string.registrieren_fehlgeschlagen);
				}
			}
			else if("de.brarovo.Kochbuch.intent.action.WRONG_RESPONSE".equals(intent.getAction()))
			{
				startSyncPref.setSummary(de.brarovo.Kochbuch.R.string.synchronization_error);
			}
			else if("de.brarovo.Kochbuch.intent.action.SERVER_UNAVAILABLE".equals(intent.getAction()))
			{
				startSyncPref.setSummary(de.brarovo.Kochbuch.R.string.server_unavailable);
			}
			else if("de.brarovo.Kochbuch.intent.action.NO_INTERNET".equals(intent.getAction()))
			{
				startSyncPref.setSummary(de.brarovo.Kochbuch.R.string.braucht_internet);
			}
		}
	};

	private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Token and email refresh their summaries. Any other key whose preference is a
			// checkbox is set from the stored value, so a change written elsewhere shows up on
			// screen.
			Preference pref = findPreference(key);
			if("sync_token".equals(key))
			{
				// A stored token means setup is done, so the setup entry is disabled.
				syncTokenPref.setSummary(sharedPreferences.getString("sync_token", null));
				findPreference("sync_setup").setEnabled(false);
			}
			else if("sync_email".equals(key))
			{
				syncEmailPref.setSummary(sharedPreferences.getString("sync_email", null));
			}
			else if(pref instanceof CheckBoxPreference)
			{
				((CheckBoxPreference) pref).setChecked(sharedPreferences.getBoolean(key, false));
			}
		}
	};

	@Override
	public void onResume()
	{
		// startSyncing here pairs with stopSyncing in onPause.
		super.onResume();
		app.startSyncing();
	}

	@Override
	public void onPause()
	{
		app.stopSyncing();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Releases what onCreatePreferences registered.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home button finishes the activity.
		if(item.getItemId() == android.R.id.home)
		{
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
