/*
 * Drives the category list of Start under Robolectric: opening a category's recipes, moving,
 * renaming, deleting and adding categories, and creating a recipe linked to a category. Each test
 * starts from the six categories the list shows once loaded. Context menu actions reach the
 * fragment through items built by contextItem, with positions that count from 0. Changes appear
 * after background loading, so the checks wait with Await.
 */
package de.brarovo.Kochbuch.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import de.brarovo.Kochbuch.AppHost;
import de.brarovo.Kochbuch.Await;
import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;

@RunWith(RobolectricTestRunner.class)
public class KategorienFragmentTest {
    private final KochbuchApplication app = (KochbuchApplication) RuntimeEnvironment.getApplication();
    private Start start;
    private ListView list;
    private Fragment fragment;

    /** A context menu item on the list row at position. */
    static RoboMenuItem contextItem(int id, ListView list, int position) {
        // The menu info carries the position and the adapter id but a null target view, so it
        // suits only handlers that read the position or the id.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
                list.getAdapter().getItemId(position));
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Before
    public void openCategories() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_recent", false).commit();
        // Start binds ImportExportService, so the binder is handed in before the activity is
        // built.
        AppHost.bindImportService();
        start = Robolectric.buildActivity(Start.class).setup().get();
        list = start.findViewById(R.id.categorieslist);
        fragment = start.getSupportFragmentManager().findFragmentById(R.id.kategorien);
        // Six rows are the starting categories, and the tests rely on their order, with Vorspeisen
        // at position 1 and Hauptgerichte at position 2.
        Await.until(() -> list.getAdapter().getCount() == 6);
    }

    private String name(int position) {
        // Column 1 of the row's cursor holds the category name.
        return ((Cursor) list.getAdapter().getItem(position)).getString(1);
    }

    /**
     * Waits only for the fragment, whose dialog can still be null, which is why the cancel step
     * also waits for the dialog.
     */
    private AlertDialog dialog(String tag) {
        Await.until(() -> start.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void clickOnCategoryOpensItsRecipes() {
        // Child index 2 equals position 2 because the list is not scrolled; the click must open
        // Rezepte with the category's id as kategorieKey.
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Rezepte.class.getName(), next.getComponent().getClassName());
        assertEquals(list.getAdapter().getItemId(2), next.getLongExtra("kategorieKey", 0));
    }

    @Test
    public void categoriesMoveUpAndDown() {
        // Moving row 1 down swaps it with row 2, and moving it back up from row 2 restores the
        // order.
        fragment.onContextItemSelected(contextItem(R.id.move_down, list, 1));
        Await.until(() -> "Vorspeisen".equals(name(2)));
        assertEquals("Hauptgerichte", name(1));
        fragment.onContextItemSelected(contextItem(R.id.move_up, list, 2));
        Await.until(() -> "Vorspeisen".equals(name(1)));
    }

    @Test
    public void categoryIsRenamedAndDeleted() {
        // The renamed row keeps position 1; deleting it then leaves five rows, with Hauptgerichte
        // moved up to position 1.
        fragment.onContextItemSelected(contextItem(R.id.kategorie_umbenennen, list, 1));
        AlertDialog rename = dialog("editCategory");
        ((EditText) rename.findViewById(R.id.txtName)).setText("Suppen");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> "Suppen".equals(name(1)));

        fragment.onContextItemSelected(contextItem(R.id.kategorie_loeschen, list, 1));
        dialog("removeCategory").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> list.getAdapter().getCount() == 5);
        assertEquals("Hauptgerichte", name(1));
    }

    @Test
    public void newCategoryIsKeptOnSaveAndRemovedOnCancel() {
        start.onOptionsItemSelected(new RoboMenuItem(R.id.neue_kategorie));
        AlertDialog add = dialog("editCategory");
        ((EditText) add.findViewById(R.id.txtName)).setText("Brot");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A new category is appended as the last row, position 6 after the six starting ones.
        Await.until(() -> list.getAdapter().getCount() == 7);
        assertEquals("Brot", name(6));

        start.onOptionsItemSelected(new RoboMenuItem(R.id.neue_kategorie));
        Await.until(() -> start.getSupportFragmentManager().findFragmentByTag("editCategory") != null
                && ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("editCategory")).getDialog() != null);
        dialog("editCategory").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling gives no list change to wait for, so a fixed settle gives the background work
        // time before the database is counted.
        Await.settle(300);
        try (Cursor categories = app.getDatabase().queryCategoryNames()) {
            assertEquals(6, categories.getCount());
        }
    }

    @Test
    public void newRecipeFromACategoryIsLinkedToIt() {
        // The id is read before the action, since the new recipe must be linked to exactly this
        // category and to no other.
        long category = list.getAdapter().getItemId(3);
        fragment.onContextItemSelected(contextItem(R.id.neues_rezept, list, 3));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT", next.getAction());
        // ZeigeRezept is built from the recorded intent as Android would start it, and its recipe
        // field is read once loading has set it.
        ZeigeRezept recipe = Robolectric.buildActivity(ZeigeRezept.class, next).setup().get();
        Await.until(() -> recipe.recipe != null);
        assertEquals(java.util.Collections.singletonList(category), app.getDatabase().getCategoryIds(recipe.recipe.getId()));
    }
}
