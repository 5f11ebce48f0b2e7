/*
 * Robolectric tests of settings and the About screen: the settings screen opened from Start, the
 * state of the sync entries, the theme choice, the show_recent, readonlymode_active and
 * bildschirm_aktiv switches, and feedback sent through a server run by the test. Preferences are
 * written straight to the default shared preferences, and the test then checks how the screens
 * react. openSettings and titleColor find the settings fragment and read the colour of one of its
 * rows.
 */
package de.brarovo.Kochbuch.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import de.brarovo.Kochbuch.AppHost;
import de.brarovo.Kochbuch.Await;
import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import stubs.KochbuchServers;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {
    private final KochbuchApplication app = (KochbuchApplication) RuntimeEnvironment.getApplication();

    /**
     * The activity is handed back through the one-element array because the return value is the
     * fragment; the short settle gives the fragment time to be added.
     */
    private PreferenceFragmentCompat openSettings(Preferences[] activity) {
        activity[0] = Robolectric.buildActivity(Preferences.class).setup().get();
        Await.settle(100);
        return (PreferenceFragmentCompat) activity[0].getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Only rows that are laid out are searched, matched by title text; a preference whose row is
     * not on screen ends in an AssertionError.
     */
    private static int titleColor(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && title.getText().toString().equals(fragment.findPreference(key).getTitle().toString()))
                return title.getCurrentTextColor();
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void settingsOpenFromStartShowSyncSetupApplyTheThemeAndCloseWithHome() {
        AppHost.bindImportService();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(Preferences.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        Preferences[] activity = new Preferences[1];
        PreferenceFragmentCompat fragment = openSettings(activity);
        // sync is not set up yet: the setup entry is red, the sync entries are off
        assertEquals(Color.rgb(180, 0, 0), titleColor(fragment, "sync_setup"));
        assertFalse(fragment.findPreference("sync_now").isEnabled());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sync_token", "abc").commit();
        // Writing sync_token disables the setup entry at once, while the title colour changes only
        // after the list is redrawn, hence the settle before that check.
        assertFalse(fragment.findPreference("sync_setup").isEnabled());
        Await.settle(50);
        assertTrue(titleColor(fragment, "sync_setup") != Color.rgb(180, 0, 0));

        // The home button is sent as an options-panel item and finishes the activity; the fragment
        // can still be used afterwards for the theme checks.
        activity[0].onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(activity[0].isFinishing());

        // the theme applies at once
        ListPreference theme = fragment.findPreference("theme");
        assertEquals("System", theme.getSummary().toString());
        assertArrayEquals(new CharSequence[]{"System", "Dunkel", "Hell"}, theme.getEntries());
        // Entry value 1 (Dunkel) sets night mode on and value 2 (Hell) sets it off; each change
        // listener returns true to accept the value.
        assertTrue(theme.callChangeListener(theme.getEntryValues()[1].toString()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(theme.callChangeListener(theme.getEntryValues()[2].toString()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void showRecentSwitchesTheStartScreenOnReturn() {
        AppHost.bindImportService();
        ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        assertTrue(controller.get().findViewById(R.id.sliding_tabs) != null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_recent", false).commit();
        // Taking Start through stop and restart makes it read show_recent again, and with it false
        // the tab bar is gone.
        controller.pause().stop().restart().start().resume();
        Await.settle(100);
        assertNull(controller.get().findViewById(R.id.sliding_tabs));
    }

    @Test
    public void recipeScreenFollowsReadOnlyAndScreenOnSettings() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("readonlymode_active", false).putBoolean("bildschirm_aktiv", false).commit();
        long id = RezepteTest.addRecipe(app, "Tee", "Wasser");
        ZeigeRezept recipe = Robolectric.buildActivity(ZeigeRezept.class,
                new Intent(app, ZeigeRezept.class).putExtra("RezeptKey", id)).setup().get();
        Await.until(() -> recipe.recipe != null);
        // With readonlymode_active off, the ingredients field takes focus in touch mode, and with
        // bildschirm_aktiv off the screen is not kept on.
        assertTrue(recipe.findViewById(R.id.txtZutaten).isFocusableInTouchMode());
        assertFalse(recipe.findViewById(android.R.id.content).getKeepScreenOn());
    }

    @Test
    public void aboutShowsVersionAndSendsFeedback() throws Exception {
        File data = Files.createTempDirectory("feedback").toFile();
        // The servers keep their data in a fresh temporary folder, where feedback.txt is read back
        // below.
        KochbuchServers servers = AppHost.startServers(new KochbuchServers(data));
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Kochbuch 1.0", ((TextView) about.findViewById(R.id.title)).getText().toString());
        EditText email = about.findViewById(R.id.txtEmail);
        EditText message = about.findViewById(R.id.txtNachricht);

        message.setText("Tolle App\nDanke");
        about.findViewById(R.id.sendNachricht).performClick();
        // The first send has a message but no email, and is refused with this toast.
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());

        email.setText("koch@example.org");
        about.findViewById(R.id.sendNachricht).performClick();
        // A successful send clears the message field, which is why the wait tests for an empty
        // field.
        Await.until(() -> message.getText().length() == 0);
        assertEquals("We have received your message, thank you very much!", ShadowToast.getTextOfLatestToast());
        // the stand-in keeps one message a line, its line breaks written as \n
        assertEquals("koch@example.org\tTolle App\\nDanke\n", new String(Files.readAllBytes(new File(data, "feedback.txt").toPath()), "UTF-8"));

        // With the servers stopped, sending fails with an error toast, and the message text stays
        // in the field.
        servers.stop();
        message.setText("Nochmal");
        email.setText("koch@example.org");
        about.findViewById(R.id.sendNachricht).performClick();
        Await.until(() -> ShadowToast.getTextOfLatestToast().startsWith("There was a problem"));
        assertEquals("Nochmal", message.getText().toString());
    }
}
