/*
 * Shows the recipes of one category, of all categories (id -1) or of a search query in a
 * RecyclerView fed by a cursor loader. Each loader restart builds a new loader from the current
 * categoryId and query. Its result also supplies the Category, which sets the title and reveals a
 * deleted category. An action mode over the selection deletes or shares the chosen recipes. A
 * category list on the same screen drives the fragment through selectCategory; in its own activity
 * it may close itself in landscape with result 1.
 */
package de.brarovo.Kochbuch.activity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;

import java.util.ArrayList;
import java.util.List;

import app.database.RecipeDao;
import selection.SelectionModeCallback;
import selection.SelectionTracker;

import app.recipe.ui.RecipeIntents;

import dialogs.DeleteEntriesDialog;
import dialogs.DeleteEntryDialog;

import model.Category;
import model.Recipe;

import resources.AppUtils;

public class RezepteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * -1 means no category filter; restored from saved state or taken from the intent extra.
     */
    private long categoryId;
    /**
     * Search text from the launching intent, or null when browsing.
     */
    private String query;
    private KochbuchApplication app;
    private RecyclerView recyclerView;
    /**
     * Category reported by the last finished load; null before the first load or when the loader
     * reports none.
     */
    private Category category;
    /**
     * Selected positions, shared by the adapter and the action mode callback.
     */
    private final SelectionTracker selection = new SelectionTracker();
    private RecipeListAdapter recipeAdapter;

    private final ActionMode.Callback actionModeCallback = new SelectionModeCallback(selection) {
        // Walks every adapter position and collects the ids of selected ones, so the list follows
        // adapter order.
        private List<Long> getSelectedIds() {
            int count = recipeAdapter.getItemCount();
            List<Long>  result = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                if (getSelectionTracker().isSelected(i, 0L)) {
                    result.add(recipeAdapter.getItemId(i));
                }
            }

            return result;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.rezepte_loeschen: {
                    final List<Long> selected = getSelectedIds();

                    // With nothing selected the action mode stays open and nothing happens.
                    if (selected.size() == 0) {
                        return true;
                    }

                    long[] ids = new long[selected.size()];
                    int index0 = 0;
                    int count = recipeAdapter.getItemCount();
                    // Example: with one recipe chosen, the title becomes its name; with three
                    // chosen it stays empty and the plural string gets 3.
                    String title = "";

                    for (int i = 0; i < count; i++) {
                        // Repeats the selection test so the ids fill the array in order; its
                        // length is the count from getSelectedIds.
                        if (getSelectionTracker().isSelected(i, 0)) {
                            if (selected.size() == 1 && index0 == 0) {
                                title = recipeAdapter.getNameAt(i);
                            }
                            ids[index0] = recipeAdapter.getItemId(i);
                            index0++;
                        }
                    }
                    DeleteEntriesDialog dialog = DeleteEntriesDialog.newInstance(RezepteFragment.this.getString(R.string.rezepte), RezepteFragment.this.getResources().getQuantityString(R.plurals.rezeptloeschenfrage, selected.size(), selected.size(), title), ids);
                    dialog.show(RezepteFragment.this.getFragmentManager(), "removeRecipe");
                    // The action mode closes while the confirmation dialog stays up.
                    mode.finish();
                    return true;
                }

                case R.id.empfehlen: {
                    RecipeDao database = app.getDatabase();
                    List<Recipe> recipes = new ArrayList<>();

                    for (Long id : getSelectedIds()) {
                        // Each recipe is fetched again by id, and missing or deleted ones are left
                        // out of the share.
                        Recipe rec = database.getRecipe(id);

                        if (rec != null && !rec.isDeleted()) {
                            recipes.add(rec);
                        }
                    }

                    RezepteFragment.this.startActivity(Intent.createChooser(AppUtils.buildShareIntent(recipes, RezepteFragment.this.getContext()), RezepteFragment.this.getText(R.string.weiterempfehlen)));
                    return true;
                }
            }

            // Returning false for any other item leaves the click unhandled.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            RezepteFragment.this.getActivity().getMenuInflater().inflate(R.menu.rezepte_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode act, Menu menu) {
            // False: the menu inflated in onCreateActionMode needs no change per selection.
            return false;
        }
    };

    private void onAddRecipeClick(View view) {
        // Passes the current filter, -1 when showing all recipes or a search.
        RecipeIntents.openNewRecipe(categoryId, getActivity());
    }

    private void updateTitle() {
        // The title is set only when this fragment fills its own Rezepte activity; with a category
        // id but no loaded category yet, the title stays unchanged.
        if (app != null && getActivity() instanceof Rezepte) {
            if (categoryId != -1) {
                if (category != null) {
                    getActivity().setTitle(category.getName());
                }
            } else if (query != null) {
                getActivity().setTitle(getString(R.string.suche_nach_query, query));
            } else {
                getActivity().setTitle(R.string.alle_rezepte);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initLoader below, because onCreateLoader reads the database from it.
        app = (KochbuchApplication) getActivity().getApplication();

        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getLong("kategorieKey");
        } else {
            categoryId = getActivity().getIntent().getLongExtra("kategorieKey", -1);
        }
        // query is always read from the intent; only categoryId is saved in onSaveInstanceState.
        query = getActivity().getIntent().getStringExtra(SearchManager.QUERY);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The flag defaults to true when the preference was never stored.
        boolean showRecent = preferences.getBoolean("show_recent", true);
        // In landscape the recipe list activity is closed with result 1 instead of being shown
        if (getActivity() instanceof Rezepte && query == null && (!showRecent || (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_XLARGE) != 0)
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: with show_recent off, category 3 and the device turned to landscape, the
            // activity returns result 1 and finishes without starting the loader.
            getActivity().setResult(1);
            getActivity().finish();
        } else {
            setHasOptionsMenu(true);
            // The loader is started only when the fragment stays; onResume restarts it again.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup group, Bundle savedInstanceState) {
        return inf.inflate(R.layout.rezepte_fragment, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.kategorie_umbenennen:
                RecipeIntents.openCategoryEditor(categoryId, getFragmentManager(), app.getDatabase());
                return true;

            case R.id.kategorie_loeschen:
                // This local shadows the field; it is looked up fresh so the dialog shows the
                // current name, and a missing category shows no dialog.
                Category category = app.getDatabase().queryCategory(categoryId);

                if (category != null) {
                    DeleteEntryDialog dialog = DeleteEntryDialog.newInstance(category.getName(), getString(R.string.kategorieloeschenfrage), categoryId);
                    dialog.show(getFragmentManager(), "removeCategory");
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        app.stopSyncing();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Either item may be absent from the menu, so each lookup is checked; both show only for a
        // real category.
        if (menu.findItem(R.id.kategorie_umbenennen) != null) {
            menu.findItem(R.id.kategorie_umbenennen).setVisible(categoryId != -1);
        }
        if (menu.findItem(R.id.kategorie_loeschen) != null) {
            menu.findItem(R.id.kategorie_loeschen).setVisible(categoryId != -1);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so data changed while the fragment was paused appears.
        getLoaderManager().restartLoader(0, null, this);
        app.startSyncing();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("kategorieKey", categoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recipeslist);

        // Predictive animations are off in this manager, while DefaultItemAnimator still animates
        // changes.
        LinearLayoutManager layoutManager = new NonAutoLinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Starts with no cursor until onLoadFinished swaps one in; the selection tracker and
        // action mode callback are shared with the adapter.
        recipeAdapter = new RecipeListAdapter((AppCompatActivity) getActivity(), null, selection, actionModeCallback);
        recyclerView.setAdapter(recipeAdapter);

        view.findViewById(R.id.fab_new_recipe).setOnClickListener((v) -> onAddRecipeClick(v));
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Releases the cursor so the adapter stops reading it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        ((RecipeListAdapter) recyclerView.getAdapter()).swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ((RecipeListAdapter) recyclerView.getAdapter()).swapCursor(cursor);
        // The cast holds because onCreateLoader only creates RecipeLoader.
        category = ((RecipeLoader) loader).getCategory();
        updateTitle();

        if (categoryId != -1) {
            // If the category is gone or deleted, the filter falls back to -1, which reloads the
            // list.
            if (category == null || category.isDeleted()) {
                selectCategory(-1);
            }
        }
    }

    @SuppressLint("NewApi")
    public void selectCategory(long id) {
        // The same id returns early, so repeated clicks on one category do not reload.
        if (categoryId == id) {
            return;
        }

        // Menu visibility in onPrepareOptionsMenu depends only on whether categoryId is -1. So 5→7
        // skips the invalidation, while 5→-1 or -1→5 refreshes it.
        if (categoryId != -1 && id != -1) {
            categoryId = id;
        } else {
            categoryId = id;
            getActivity().invalidateOptionsMenu();
        }
        // The restart makes onCreateLoader build a loader with the new categoryId; query stays as
        // read from the intent.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Captures query and categoryId at creation, so a change of filter needs a loader restart.
        return new RecipeLoader(getActivity(), app.getDatabase(), query, categoryId);
    }
}
