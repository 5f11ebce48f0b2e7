/*
 * Builds the settings screen from the kochbuch preference XML, shows stored sync values as
 * summaries and hands each clickable entry a listener object that receives this fragment. Whether
 * a sync token is stored decides which entries start enabled: without one, only the setup entry
 * stays usable; with one, setup is locked, and the order and sync-now entries also depend on the
 * start_sync flag. The last-sync and remaining-days summaries read a separate private preference
 * file named sync. The broadcast receiver and preference listener registered in onCreate are
 * removed in onDestroy, so the two methods must stay paired.
 */
package de.brarovo.Kochbuch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.preference.PreferenceFragment;
import android.view.MenuItem;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PreferencesFragment extends PreferenceFragment {
	int syncCount = 0;
	SharedPreferences prefs;
	Preference syncTokenPref;
	Preference syncEmailPref;
	CheckBoxPreference startSyncPref;
	Preference syncNowPref;
	Preference orderPref;
	Preference onlyThumbsPref;
	private KochbuchApplication app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.kochbuch);

		app = (KochbuchApplication) getActivity().getApplication();
		
		// Taking the preferences from the screen gives the same store the entries write to, so the
		// getString calls below show the current values; an unset key shows as an empty summary.
		prefs = getPreferenceScreen().getSharedPreferences();
		syncTokenPref = (Preference) findPreference("sync_token");
		syncTokenPref.setSummary(prefs.getString("sync_token", ""));
		syncTokenPref.setOnPreferenceClickListener(new SyncTokenClickListener(this));

		syncEmailPref = (Preference) findPreference("sync_email");
		syncEmailPref.setSummary(prefs.getString("sync_email", ""));
		syncNowPref = (Preference) findPreference("sync_now");
		syncNowPref.setOnPreferenceClickListener(new SyncNowClickListener(this));

		startSyncPref = (CheckBoxPreference) findPreference("start_sync");
		startSyncPref.setOnPreferenceClickListener(new StartSyncClickListener(this));
		
		updateLastSyncSummary();
		
		orderPref = findPreference("order");
		orderPref.setOnPreferenceClickListener(new OrderClickListener(this));
		
		onlyThumbsPref = findPreference("onlyThumbsMobile");
		
		// The summary is read from the XML entries before setEntries replaces the visible labels
		// with the dark and light strings; the stored entry values are left unchanged.
		ListPreference themePref = (ListPreference)findPreference("theme");
		themePref.setSummary(themePref.getEntry());
		themePref.setEntries(new CharSequence[] { getText(R.string.dark), getText(R.string.light) });
		themePref.setOnPreferenceChangeListener(new ThemeChangeListener(this));
		
		// Ohne Sync-Token sind alle Sync-Einstellungen gesperrt, nur die Einrichtung ist möglich
		if (prefs.getString("sync_token", "").length() == 0) {
			syncTokenPref.setEnabled(false);
			syncEmailPref.setEnabled(false);
			startSyncPref.setEnabled(false);
			syncNowPref.setEnabled(false);
			orderPref.setEnabled(false);
			onlyThumbsPref.setEnabled(false);
			final Preference syncSetupPref = findPreference("sync_setup");
			syncSetupPref.setOnPreferenceClickListener(new SyncSetupClickListener(this));
		} else {
			// With a token, updateDaysLeftSummary decides on its own whether the order entry is
			// enabled, and the start_sync check right after can disable it again.
			updateDaysLeftSummary();
			if (!prefs.getBoolean("start_sync", false)) {
				orderPref.setEnabled(false);
				syncNowPref.setEnabled(false);
			}
			findPreference("sync_setup").setEnabled(false);
 		}
		
		// Six local actions cover sync start and end and the login and registration steps; because
		// LocalBroadcastManager is used, only broadcasts sent through that manager inside the app
		// reach the receiver.
		IntentFilter intentFilter = new IntentFilter("de.brarovo.Kochbuch.intent.action.START_SYNC");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.END_SYNC");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.START_LOGIN");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.START_REGISTER");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.REGISTERED");
		intentFilter.addAction("de.brarovo.Kochbuch.intent.action.LOGGED_IN");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				syncReceiver, intentFilter);

		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	/**
	 * Sets the sync checkbox summary to the last sync time. It shows nothing while the box is
	 * unchecked or no lastSync is stored, since the default 0 counts as never. A sync earlier
	 * today shows only its short time, and one from yesterday shows short date and time. Without
	 * an attached activity nothing changes, since getString and the sync file need one.
	 */
	final void updateLastSyncSummary() {
		if (getActivity() != null) {
			if (!startSyncPref.isChecked())
				startSyncPref.setSummary(null);
			else {
				SharedPreferences syncPrefs = getActivity().getSharedPreferences("sync", Context.MODE_PRIVATE);
				Calendar lastSync = Calendar.getInstance();
				lastSync.setTimeInMillis(syncPrefs.getLong("lastSync", 0));
				if (lastSync.getTimeInMillis() == 0)
					startSyncPref.setSummary(null);
				else {
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					// Am selben Tag genügt die Uhrzeit
					if (isSameDay(cal, lastSync))
						startSyncPref.setSummary(getString(R.string.letzter_sync,
								SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(
										lastSync.getTime())));
					else {
						startSyncPref.setSummary(getString(R.string.letzter_sync,
								SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(
										lastSync.getTime())));
					}
				}
			}
		}
	}

	/**
	 * Compares era, year and day of year, so two times on the same calendar date match at any
	 * hour, while the same day of year in different years does not; a null argument throws
	 * IllegalArgumentException.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
	
	/**
	 * Shows the remaining days from daysLeft in the sync file, or for a negative value the expired
	 * text with the absolute count, so daysLeft -3 yields the expired string with 3. A stored
	 * daysLeft enables the order entry and a missing one disables it.
	 */
	final void updateDaysLeftSummary() {
		SharedPreferences syncPrefs = getActivity().getSharedPreferences("sync", Context.MODE_PRIVATE);
		if (syncPrefs.contains("daysLeft")) {
			int daysLeft = syncPrefs.getInt("daysLeft", 0);
			if (daysLeft >= 0)
				orderPref.setSummary(getString(R.string.noch_tage_aktiv, daysLeft));
			else
				orderPref.setSummary(getString(R.string.tage_abgelaufen, -daysLeft));
			orderPref.setEnabled(true);
		} else
			orderPref.setEnabled(false);
	}
	
	/**
	 * Both listeners are fields so that onDestroy unregisters the same instances that onCreate
	 * registered.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener(this);

	private final BroadcastReceiver syncReceiver = new SyncBroadcastReceiver(this);

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button closes the hosting activity; every other item goes to the superclass.
		case android.R.id.home:
			getActivity().finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Pause is reported to the application before super.onPause, and resume after super.onResume.
	 */
	@Override
	public void onPause() {
		app.activityPaused();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		app.activityResumed();
	}

	@Override
	public void onDestroy() {
		// This runs while the fragment is still attached, so getActivity still gives the context
		// that LocalBroadcastManager needs.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
		prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.onDestroy();
	}

}
