/*
 * Robolectric tests of the start screen's lists of recently and frequently viewed recipes, and of
 * search. The first test logs views through the database and then reads the Start activity's list
 * and its selection menu. The second runs a query through Suchen into Rezepte, and then sends a
 * suggestion from the content provider through Suchen to ZeigeRezept.
 */
package de.brarovo.Kochbuch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.brarovo.Kochbuch.AppHost;
import de.brarovo.Kochbuch.Await;
import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;

@RunWith(RobolectricTestRunner.class)
public class RecentAndSearchTest {
    private final KochbuchApplication app = (KochbuchApplication) RuntimeEnvironment.getApplication();

    @Test
    public void viewedRecipesAreListedRecentAndFrequentAndCanBeRemoved() {
        // Recipe i is logged i times, so Rezept 7 is both the most viewed and the last viewed.
        for (int i = 1; i <= 7; i++) {
            long id = RezepteTest.addRecipe(app, "Rezept " + i, "");
            for (int n = 0; n < i; n++)
                app.getDatabase().logRecipeAccess(id);
        }
        // The import service is bound before Start is created.
        AppHost.bindImportService();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        RecyclerView list = start.findViewById(R.id.recentlist);
        // headers and 7 recent plus 7 frequent recipes
        Await.settle(2000);
        // 16 rows are two headers and seven recipes under each; with row 0 as the first header and
        // rows 1 to 7 as recipes, row 8 is the second header, which has id -2.
        assertEquals(16, list.getAdapter().getItemCount());
        assertEquals(0, ((ViewPager) start.findViewById(R.id.startpager)).getCurrentItem());
        assertEquals("Zuletzt betrachtet", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(-2, list.getAdapter().getItemId(8));

        // The long press opens an action mode held in a static field of RecipeViewHolder, which
        // the menu calls below use.
        list.getChildAt(1).performLongClick();
        RecipeListAdapter.RecipeViewHolder.actionMode.getMenu().performIdentifierAction(R.id.empfehlen, 0);
        // Sharing starts a chooser, and the share intent itself travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(start).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Rezept 7", share.getStringExtra(Intent.EXTRA_SUBJECT));
        RecipeListAdapter.RecipeViewHolder.actionMode.getMenu().performIdentifierAction(R.id.removeFromList, 0);
        Await.until(() -> ((RecipeListAdapter2) list.getAdapter()).getRecentItemCount() == 7);
    }

    @Test
    public void searchListsMatchesInAnyFieldAndSuggestionsOpenTheRecipe() {
        RezepteTest.addRecipe(app, "Apfelkuchen", "Äpfel, Zimt");
        long soup = RezepteTest.addRecipe(app, "Kürbissuppe", "Kürbis, Zimt");
        RezepteTest.addRecipe(app, "Brot", "Mehl");

        Suchen suchen = Robolectric.buildActivity(Suchen.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zimt")).setup().get();
        // Suchen does not list results itself but forwards the query to Rezepte, which the test
        // then builds from that intent.
        Intent search = shadowOf(suchen).getNextStartedActivity();
        assertEquals(Rezepte.class.getName(), search.getComponent().getClassName());
        Rezepte rezepte = Robolectric.buildActivity(Rezepte.class, search).setup().get();
        RecyclerView list = rezepte.findViewById(R.id.recipeslist);
        Await.until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Suche nach „zimt“", rezepte.getTitle().toString());

        // The suggestion query for kürb matches only Kürbissuppe, and its intent data id is the id
        // that Suchen turns into a recipe uri.
        Cursor suggestions = app.getContentResolver().query(
                Uri.parse("content://de.brarovo.Kochbuch.RezepteProvider/search_suggest_query/kürb"),
                null, " ?", new String[]{"kürb"}, null);
        assertTrue(suggestions.moveToFirst());
        assertEquals(1, suggestions.getCount());
        String id = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        Suchen chosen = Robolectric.buildActivity(Suchen.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://de.brarovo.Kochbuch.RezepteProvider/rezepte/" + id))).setup().get();
        Intent open = shadowOf(chosen).getNextStartedActivity();
        assertEquals(ZeigeRezept.class.getName(), open.getComponent().getClassName());
        assertEquals(soup, open.getLongExtra("RezeptKey", 0));
    }
}
