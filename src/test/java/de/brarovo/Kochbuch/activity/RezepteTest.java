/*
 * Robolectric tests of the recipe list: a list filtered by category, deleting a category, a
 * RecipeLoader that is reset before its result arrives, and multiple selection by long press to
 * share or delete. addRecipe and categoryId are static so other tests can use them too. Both read
 * and write the database directly, which lets each test set up its data before building a Rezepte
 * screen.
 */
package de.brarovo.Kochbuch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import de.brarovo.Kochbuch.Await;
import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import model.Recipe;

@RunWith(RobolectricTestRunner.class)
public class RezepteTest {
    private final KochbuchApplication app = (KochbuchApplication) RuntimeEnvironment.getApplication();

    /**
     * Each category id given is added to the recipe before saving, and the id from saveRecipe is
     * returned.
     */
    static long addRecipe(KochbuchApplication app, String name, String ingredients, long... categories) {
        Recipe recipe = new Recipe();
        recipe.setName(name);
        recipe.setIngredients(ingredients);
        for (long category : categories)
            recipe.getCategoryIds().add(category);
        return app.getDatabase().saveRecipe(recipe);
    }

    static long categoryId(KochbuchApplication app, int index) {
        // Column 0 of the category cursor is read as the id; try-with-resources closes the cursor,
        // and an index past the end makes getLong throw.
        try (Cursor c = app.getDatabase().queryCategoryNames()) {
            c.moveToPosition(index);
            return c.getLong(0);
        }
    }

    private static String nameAt(RecyclerView list, int position) {
        return ((RecipeListAdapter) list.getAdapter()).getNameAt(position);
    }

    @Test
    public void categoryListShowsItsRecipesUnderItsName() {
        // The category at index 1 is the one titled Hauptgerichte, and only the lentil soup is put
        // into it; the apple cake goes into index 3 and must not be listed.
        long soups = categoryId(app, 1);
        addRecipe(app, "Linsensuppe", "Linsen", soups);
        addRecipe(app, "Apfelkuchen", "Äpfel", categoryId(app, 3));
        Rezepte rezepte = Robolectric.buildActivity(Rezepte.class,
                new Intent(app, Rezepte.class).putExtra("kategorieKey", soups)).setup().get();
        RecyclerView list = rezepte.findViewById(R.id.recipeslist);
        Await.until(() -> "Hauptgerichte".equals(rezepte.getTitle().toString()));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Linsensuppe", nameAt(list, 0));

        rezepte.findViewById(R.id.fab_new_recipe).performClick();
        Intent newRecipe = shadowOf(rezepte).getNextStartedActivity();
        // The new-recipe intent passes on the category of the list it came from.
        assertEquals("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT", newRecipe.getAction());
        assertEquals(soups, newRecipe.getLongExtra("kategorieKey", 0));

        // deleting the category from the menu leaves the list of all recipes
        rezepte.getSupportFragmentManager().findFragmentById(R.id.rezepte).onOptionsItemSelected(new RoboMenuItem(R.id.kategorie_loeschen));
        Await.until(() -> rezepte.getSupportFragmentManager().findFragmentByTag("removeCategory") != null);
        ((AlertDialog) ((DialogFragment) rezepte.getSupportFragmentManager().findFragmentByTag("removeCategory")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> "Alle Rezepte".equals(rezepte.getTitle().toString()) && list.getAdapter().getItemCount() == 2);
        // After the category is deleted, the list falls back to all recipes, and queryCategory no
        // longer finds the category.
        assertEquals(null, app.getDatabase().queryCategory(soups));
    }

    @Test
    public void loaderClosesAResultThatArrivesAfterItsReset() {
        RecipeLoader loader = new RecipeLoader(app, app.getDatabase(), null, -1);
        // After reset, a delivered cursor is not kept but closed, and delivering null must not
        // throw.
        loader.reset();
        Cursor late = app.getDatabase().queryRecipesByCategory(-1);
        loader.deliverResult(late);
        loader.deliverResult(null);
        assertTrue(late.isClosed());
        // started again, it never hands out the closed cursor
        loader.registerListener(0, (l, cursor) -> assertFalse(cursor.isClosed()));
        loader.startLoading();
        loader.reset();
    }

    @Test
    public void longPressSelectsRecipesToDeleteAndShare() {
        addRecipe(app, "Apfelkuchen", "Äpfel");
        addRecipe(app, "Birnenkuchen", "Birnen");
        addRecipe(app, "Zitronenkuchen", "Zitronen");
        Rezepte rezepte = Robolectric.buildActivity(Rezepte.class, new Intent(app, Rezepte.class)).setup().get();
        RecyclerView list = rezepte.findViewById(R.id.recipeslist);
        Await.until(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        assertEquals("Alle Rezepte", rezepte.getTitle().toString());

        // Once the long press has started selecting, a tap on another row adds that row to the
        // selection and opens no recipe.
        list.getChildAt(0).performLongClick();
        list.getChildAt(2).findViewById(R.id.container).performClick();
        assertTrue(list.getChildAt(0).isActivated());
        assertNull(shadowOf(rezepte).getNextStartedActivity());

        androidx.appcompat.view.ActionMode mode = RecipeListAdapter.RecipeViewHolder.actionMode;
        // share the two selected recipes
        mode.getMenu().performIdentifierAction(R.id.empfehlen, 0);
        Intent chooser = shadowOf(rezepte).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With two recipes selected, the subject names the count, and the text carries their
        // ingredients.
        assertEquals("2 Rezepte", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Zitronen"));

        mode.getMenu().performIdentifierAction(R.id.rezepte_loeschen, 0);
        Await.until(() -> rezepte.getSupportFragmentManager().findFragmentByTag("removeRecipe") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) rezepte.getSupportFragmentManager().findFragmentByTag("removeRecipe")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> list.getAdapter().getItemCount() == 1);
        // The first and third rows were selected, so after the deletion only the middle recipe
        // remains.
        assertEquals("Birnenkuchen", nameAt(list, 0));
    }
}
