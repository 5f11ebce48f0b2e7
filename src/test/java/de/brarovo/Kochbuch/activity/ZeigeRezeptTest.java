/*
 * Robolectric tests of the ZeigeRezept recipe screen. They cover opening a new or stored recipe,
 * editing fields, the category picker and the options menu, saving on pause, receiving a recipe
 * over NFC, and the RecipeSection editors on their own. The helpers openNew and open build the
 * activity from an intent and wait until its recipe field is set, so later steps see a loaded
 * recipe. Saving is tied to pausing the controller, so each test checks the database only after
 * pause(). Stored recipes and category ids come from the RezepteTest helpers.
 */
package de.brarovo.Kochbuch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import de.brarovo.Kochbuch.Await;
import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.SyncService;
import app.recipe.ui.RecipeCategoryEditor;
import app.recipe.ui.RecipeRatingEditor;
import app.recipe.ui.RecipeSection;
import app.recipe.ui.RecipeTextEditor;
import model.Recipe;

@RunWith(RobolectricTestRunner.class)
public class ZeigeRezeptTest {
    /**
     * The application gives the tests the same database the activity writes to, so saved values
     * can be checked directly.
     */
    private final KochbuchApplication app = (KochbuchApplication) RuntimeEnvironment.getApplication();

    private ActivityController<ZeigeRezept> openNew() {
        // The NEUES_REZEPT action opens an empty recipe instead of loading one by key. It is the
        // same action Start sends for a new recipe.
        Intent intent = new Intent(app, ZeigeRezept.class).setAction("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT");
        ActivityController<ZeigeRezept> controller = Robolectric.buildActivity(ZeigeRezept.class, intent).setup();
        // The recipe field is read directly from the activity. Waiting for it to be non-null keeps
        // the test from typing into a screen whose recipe is not yet in place.
        Await.until(() -> controller.get().recipe != null);
        return controller;
    }

    @Test
    public void newRecipeIsSavedWithWhatTheUserTyped() {
        ActivityController<ZeigeRezept> controller = openNew();
        ZeigeRezept activity = controller.get();
        ((EditText) activity.findViewById(R.id.txtName)).setText("Pfannkuchen");
        ((EditText) activity.findViewById(R.id.txtZutaten)).setText("Mehl, Milch, Eier\n");
        // Pausing saves the recipe, then shows the "saved" toast and starts SyncService with
        // DATA_CHANGED.
        controller.pause();

        Recipe saved = app.getDatabase().getRecipe(activity.recipe.getId());
        assertEquals("Pfannkuchen", saved.getName());
        // Example: the typed "Mehl, Milch, Eier\n" is stored as "Mehl, Milch, Eier", so the
        // trailing newline is dropped on save.
        assertEquals("Mehl, Milch, Eier", saved.getIngredients());
        assertTrue(app.getDatabase().isRecipeModified(saved.getId()));
        assertEquals("Geändertes Rezept gespeichert", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        assertEquals("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", service.getAction());
    }

    private ActivityController<ZeigeRezept> open(long id) {
        // "RezeptKey" carries the database id of the recipe to load.
        Intent intent = new Intent(app, ZeigeRezept.class).putExtra("RezeptKey", id);
        ActivityController<ZeigeRezept> controller = Robolectric.buildActivity(ZeigeRezept.class, intent).setup();
        Await.until(() -> controller.get().recipe != null);
        return controller;
    }

    @Test
    public void existingRecipeIsShownReadOnlyAndEditedWithRatingAndCategories() {
        // categoryId(app, 4) is the id the picker should assign after list item 4 is chosen below.
        long category = RezepteTest.categoryId(app, 4);
        long id = RezepteTest.addRecipe(app, "Kakao", "Milch, Kakao");
        ActivityController<ZeigeRezept> controller = open(id);
        ZeigeRezept activity = controller.get();
        EditText ingredients = activity.findViewById(R.id.txtZutaten);
        // Loading appends a newline: the stored "Milch, Kakao" shows as "Milch, Kakao\n". This is
        // the reverse of the trimming on save.
        assertEquals("Milch, Kakao\n", ingredients.getText().toString());
        assertTrue(activity.findViewById(android.R.id.content).getKeepScreenOn());
        // Opening the recipe counts as an access, so the most-accessed query now returns exactly
        // this one row.
        assertEquals(1, app.getDatabase().queryMaxAccessRecipes().getCount());

        // read-only: a tap shows the hint, a long press makes the field editable
        ingredients.performClick();
        assertEquals("Lange tippen, um zu bearbeiten", ShadowToast.getTextOfLatestToast());
        // Before the long press the field cannot take focus by touch, which is what keeps it
        // read-only.
        assertFalse(ingredients.isFocusableInTouchMode());
        ingredients.performLongClick();
        assertTrue(ingredients.isFocusableInTouchMode());

        ((RatingBar) activity.findViewById(R.id.txtBewertung)).setRating(4);
        ((EditText) activity.findViewById(R.id.txtKochzeit)).setText("10 min");
        activity.findViewById(R.id.cmdKategorienBearbeiten).performClick();
        Await.until(() -> activity.getSupportFragmentManager().findFragmentByTag("editKategorien") != null);
        // The picker lists the five categories of the fresh database. Picking item 4 and
        // confirming should show "Getränke" and store the id taken above.
        AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("editKategorien")).getDialog();
        assertEquals(5, picker.getListView().getCount());
        shadowOf(picker.getListView()).performItemClick(4);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settle gives the picker's result time to reach the label before it is read.
        Await.settle(100);
        assertEquals("Getränke", ((TextView) activity.findViewById(R.id.lblKategorien)).getText().toString().trim());
        // One pause saves the rating, the cooking time and the picked category together.
        controller.pause();

        Recipe saved = app.getDatabase().getRecipe(id);
        assertEquals(4, saved.getRating());
        assertEquals("10 min", saved.getCookingTime());
        assertEquals(Collections.singletonList(category), app.getDatabase().getCategoryIds(id));
    }

    @Test
    public void menuZoomsSwitchesToFullScreenSharesAndDeletes() {
        long id = RezepteTest.addRecipe(app, "Kakao", "Milch, Kakao");
        ZeigeRezept activity = open(id).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.zoom_plus));
        // The getFloat defaults differ from the expected values (0 when 4.0 is expected, 1 when
        // 0.0 is expected), so a key that was never written fails the check.
        assertEquals(4.0f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("zoom", 0), 0.01);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.zoom_normal));
        assertEquals(0.0f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("zoom", 1), 0.01);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.empfehlen));
        // The share intent is wrapped in a chooser. The inner intent comes from EXTRA_INTENT and
        // carries the recipe name as its subject.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Kakao", share.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.vollbild));
        Intent full = shadowOf(activity).getNextStartedActivity();
        // Full screen is a second ZeigeRezept started with "fullscreen" true. Building it from
        // that same intent checks that it loads the same recipe.
        assertTrue(full.getBooleanExtra("fullscreen", false));
        ZeigeRezept fullScreen = Robolectric.buildActivity(ZeigeRezept.class, full).setup().get();
        Await.until(() -> fullScreen.recipe != null);
        assertEquals("Kakao", ((EditText) fullScreen.findViewById(R.id.txtName)).getText().toString());

        // Deleting goes through the "removeRecipe" dialog, and only its positive button removes
        // the recipe, after which getRecipe returns null.
        fullScreen.onOptionsItemSelected(new RoboMenuItem(R.id.rezept_loeschen));
        Await.until(() -> fullScreen.getSupportFragmentManager().findFragmentByTag("removeRecipe") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fullScreen.getSupportFragmentManager().findFragmentByTag("removeRecipe")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> app.getDatabase().getRecipe(id) == null);
    }

    @Test
    public void recipeReceivedByNfcIsStoredOnceAndOpened() throws Exception {
        Recipe sent = new Recipe();
        sent.setName("Waffeln");
        sent.setIngredients("Mehl");
        // The recipe travels as its JSON inside a MIME record, delivered the way an
        // ACTION_NDEF_DISCOVERED intent carries NDEF messages.
        NdefMessage message = new NdefMessage(new NdefRecord[]{
                NdefRecord.createMime("application/vnd.de.brarovo.kochbuch.rezept", sent.toJson().getBytes())});
        // The same message arrives twice. Each activity shows the recipe, but the database must
        // end up with only one copy.
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app, ZeigeRezept.class)
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
            ZeigeRezept activity = Robolectric.buildActivity(ZeigeRezept.class, intent).setup().get();
            Await.until(() -> activity.recipe != null);
            assertEquals("Waffeln", ((EditText) activity.findViewById(R.id.txtName)).getText().toString());
        }
        assertEquals(1, app.getDatabase().queryRecipesByCategory(-1).getCount());
    }

    @Test
    public void sectionsKeepTheLoadedRecipeOverAReset() {
        Recipe loaded = new Recipe();
        loaded.setName("Kakao");
        loaded.setIngredients("Milch");
        loaded.setSource("Oma");
        loaded.getCategoryIds().add(3L);
        Recipe target = new Recipe();
        // For each section: load, save, reset, then save into an empty target. The target must
        // still receive the loaded values, so reset must not discard what load filled in.
        for (RecipeSection section : new RecipeSection[]{new RecipeTextEditor(), new RecipeRatingEditor(), new RecipeCategoryEditor()}) {
            // The second argument of load is passed as null here, so the sections must work
            // without it.
            section.load(loaded, null);
            section.save(loaded);
            section.reset();
            section.save(target);
        }
        assertEquals("Kakao", target.getName());
        assertEquals("Milch", target.getIngredients());
        assertEquals("Oma", target.getSource());
        assertEquals(Collections.singletonList(3L), target.getCategoryIds());
    }

    @Test
    public void unchangedNewRecipeIsDeleted() {
        ActivityController<ZeigeRezept> controller = openNew();
        long id = controller.get().recipe.getId();
        // An untouched new recipe is removed on pause, and a toast says it was not created instead
        // of the saved message.
        controller.pause();

        assertNull(app.getDatabase().getRecipe(id));
        assertEquals("Leeres Rezept wurde nicht angelegt", ShadowToast.getTextOfLatestToast());
    }
}
