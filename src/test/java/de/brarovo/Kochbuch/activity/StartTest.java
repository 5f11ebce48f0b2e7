/*
 * Robolectric tests of the Start activity. On a fresh install with the recent list on, it shows
 * two tabs and an empty-cookbook dialog whose three choices each lead somewhere. With the
 * "show_recent" preference off, it shows the category list directly. Both tests call
 * AppHost.bindImportService before building the activity, and read the database through
 * KochbuchApplication.
 */
package de.brarovo.Kochbuch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newInstallShowsRecentTabsAndOffersImportNewRecipeAndSync() {
        KochbuchApplication app = (KochbuchApplication) RuntimeEnvironment.getApplication();
        // The fresh database already holds five categories, and the later category counts build on
        // that. The cursor is closed by try-with-resources because only its count is needed.
        try (Cursor categories = app.getDatabase().queryCategoryNames()) {
            assertEquals(5, categories.getCount());
        }
        de.brarovo.Kochbuch.AppHost.bindImportService();
        org.robolectric.android.controller.ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        Start start = controller.get();
        // Idling the main looper runs work posted during setup before the tabs and fragments below
        // are looked up.
        ShadowLooper.idleMainLooper();

        TabLayout tabs = start.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Rezepte", tabs.getTabAt(0).getText().toString());
        assertEquals("Kategorien", tabs.getTabAt(1).getText().toString());
        // nothing viewed yet: the categories tab is shown
        de.brarovo.Kochbuch.Await.until(() -> ((ViewPager) start.findViewById(R.id.startpager)).getCurrentItem() == 1);

        // The tag "emptyCookbook" is the test's only handle on the dialog. After each resume the
        // tag is looked up again through emptyDialog rather than reusing this fragment.
        DialogFragment empty = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("emptyCookbook");
        assertNotNull(empty);
        AlertDialog dialog = (AlertDialog) empty.getDialog();
        assertEquals("Importieren", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Neues Rezept", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(android.view.View.VISIBLE, ((Button) dialog.findViewById(R.id.connect)).getVisibility());

        // Each choice is pressed on a freshly shown dialog, so one fresh install covers all three
        // paths in turn: a new recipe, a content chooser for import, and the "setupsync" fragment.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        de.brarovo.Kochbuch.Await.settle(50);
        assertEquals("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT", shadowOf(start).getNextStartedActivity().getAction());
        // Pausing and resuming brings the empty-cookbook dialog back. The next wait holds until it
        // is showing again, because a click on a dialog that is not yet showing would test
        // nothing.
        controller.pause().resume();
        de.brarovo.Kochbuch.Await.until(() -> emptyDialog(start) != null);
        emptyDialog(start).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        de.brarovo.Kochbuch.Await.settle(50);
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, shadowOf(start).getNextStartedActivityForResult().intent.getAction());
        controller.pause().resume();
        de.brarovo.Kochbuch.Await.until(() -> emptyDialog(start) != null);
        emptyDialog(start).findViewById(R.id.connect).performClick();
        de.brarovo.Kochbuch.Await.until(() -> start.getSupportFragmentManager().findFragmentByTag("setupsync") != null);

        // the recent list's add button starts a new recipe too
        ((ViewPager) start.findViewById(R.id.startpager)).setCurrentItem(0);
        de.brarovo.Kochbuch.Await.settle(50);
        start.findViewById(R.id.fab_add_recipe).performClick();
        assertEquals("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT", shadowOf(start).getNextStartedActivity().getAction());
    }

    /**
     * Returns null unless the fragment exists and its dialog is showing. That lets the same call
     * serve both as the wait condition and as the handle for the next click.
     */
    private static AlertDialog emptyDialog(Start start) {
        DialogFragment fragment = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("emptyCookbook");
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void withoutRecentListStartShowsTheCategories() {
        KochbuchApplication app = (KochbuchApplication) RuntimeEnvironment.getApplication();
        // commit() writes the preference synchronously, so the activity built next already reads
        // false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_recent", false).commit();
        de.brarovo.Kochbuch.AppHost.bindImportService();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        ShadowLooper.idleMainLooper();

        // Without the recent list no tab layout is in the view tree, so the lookup returns null.
        assertNull(start.findViewById(R.id.sliding_tabs));
        ListView list = start.findViewById(R.id.categorieslist);
        // Six rows: "Alle Rezepte" first, then the five categories the fresh database holds.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Alle Rezepte", list.getAdapter().getItem(0));
    }
}
