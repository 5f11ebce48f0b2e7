/*
 * Shows the recipe categories, loaded through the loader manager, with an extra leading row for
 * all recipes. A click either passes the chosen category id to a recipe list fragment on the same
 * screen, or starts the Rezepte activity with the id in the "kategorieKey" extra. The click
 * handler, the saved state and onLoadFinished all share selectedCategoryId; when both lists are
 * shown together, onLoadFinished uses it to check the matching row. The context menu deletes,
 * renames, reorders or adds to a category. Reordering writes to the database, then starts the sync
 * service and sends a local broadcast.
 */
package de.brarovo.Kochbuch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.SyncService;

import app.database.RecipeDao;

import app.recipe.ui.CursorLoader;
import app.recipe.ui.RecipeIntents;

import dialogs.DeleteEntryDialog;

public class KategorienFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private ListView listView;
    private KochbuchApplication app;
    /**
     * Category id last clicked or restored; -1 stands for the all-recipes row, whose adapter id is
     * also -1.
     */
    private long selectedCategoryId;
    /**
     * Null means clicks open the Rezepte activity; non-null means a recipe list with a view sits
     * on the same screen.
     */
    private RezepteFragment recipesFragment;

    // Position 0 is an extra "all recipes" entry; the cursor rows follow shifted by one.
    private class CategoryAdapter extends SimpleCursorAdapter {
        public CategoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
        }

        @Override
        public int getCount() {
            // With no categories the extra row is hidden as well, so an empty cursor, or the null
            // cursor before loading, gives an empty list; with 3 categories the count is 4.
            if (super.getCount() == 0) {
                return 0;
            } else {
                return super.getCount() + 1;
            }
        }

        @Override
        public Object getItem(int position) {
            if (position == 0) {
                // Row 0 yields a String while every other row yields the Cursor moved to that row,
                // so callers check the position before casting.
                return KategorienFragment.this.getString(R.string.alle_rezepte);
            } else {
                return super.getItem(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            if (position == 0) {
                // -1 equals the default category id, so clicking this row selects all recipes and
                // onLoadFinished checks it when nothing else is chosen.
                return -1;
            } else {
                return super.getItemId(position - 1);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                View view = convertView;
                if (view == null) {
                    // A new row view is made by binding cursor row 0, and its text is replaced
                    // just below; getCount only lets position 0 appear when the cursor has a row.
                    view = super.getView(0, null, parent);
                }
                ((TextView) view.findViewById(mTo[0])).setText((CharSequence) getItem(0));

                return view;
            } else {
                return super.getView(position - 1, convertView, parent);
            }
        }
    }

    static class CategoryLoader extends CursorLoader {
        public CategoryLoader(Context context, RecipeDao database) {
            super(context, database);
        }

        @Override
        public Cursor loadInBackground() {
            return source.queryCategoryNames();
        }
    }

    private ListView getListView() {
        return listView;
    }

    private void onCategoryClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored before branching so onSaveInstanceState and onLoadFinished see the new choice.
        selectedCategoryId = id;

        if (recipesFragment == null) {
            Intent intent = new Intent(getActivity(), Rezepte.class);
            intent.putExtra("kategorieKey", selectedCategoryId);
            // This uses request code 2; the automatic start in onCreate uses 1.
            getActivity().startActivityForResult(intent, 2);
        } else {
            // Side-by-side layout: the recipe list reloads in place and no activity is started.
            recipesFragment.selectCategory(selectedCategoryId);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application object supplies the database and the startSyncing and stopSyncing calls
        // used below.
        app = (KochbuchApplication)activity.getApplication();

        setHasOptionsMenu(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.kategorie_loeschen: {
                // For category rows the adapter returns the Cursor moved to that row; column 1 is
                // the same column used as the context menu header.
                Cursor cursor  = (Cursor) getListView().getAdapter().getItem(info.position);
                DeleteEntryDialog dialog = DeleteEntryDialog.newInstance(cursor.getString(1), getString(R.string.kategorieloeschenfrage), info.id);
                dialog.show(getFragmentManager(), "removeCategory");
                return true;
            }

            case R.id.neues_rezept:
                // info.id becomes the category of the new recipe.
                RecipeIntents.openNewRecipe(info.id, getActivity());
                return true;

            case R.id.kategorie_umbenennen:
                RecipeIntents.openCategoryEditor(info.id, getFragmentManager(), app.getDatabase());
                return true;

            case R.id.move_up:
                // The neighbour id comes from the adapter, so position 1 would yield -1 from the
                // all-recipes row; onCreateContextMenu hides this item there.
                app.getDatabase().swapCategoryIndex(info.id, getListView().getAdapter().getItemId(info.position - 1));
                // After the swap, the sync service is started with the data-changed action and a
                // local broadcast announces new data; move_down repeats these same steps.
                getActivity().startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, getActivity(), SyncService.class));
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE"));
                return true;

            case R.id.move_down:
                // onCreateContextMenu hides this item for the last row, so position + 1 stays
                // inside the list.
                app.getDatabase().swapCategoryIndex(info.id, getListView().getAdapter().getItemId(info.position + 1));
                getActivity().startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, getActivity(), SyncService.class));
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE"));
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Saved state takes precedence over the intent extra, so after recreation the last
            // clicked category is kept rather than the one first passed in.
            selectedCategoryId = savedInstanceState.getLong("kategorieKey");
        } else {
            selectedCategoryId = getActivity().getIntent().getLongExtra("kategorieKey", -1);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
        // The flag defaults to true when the preference was never stored.
        boolean showRecent = preferences.getBoolean("show_recent", true);

        // In portrait, show the recipes of the preselected category in their own activity
        if (getActivity() instanceof Start && getActivity().getIntent().hasExtra("kategorieKey")) {
            // Example: with show_recent off on a phone in portrait, a Start intent carrying
            // kategorieKey 5 opens Rezepte for category 5. With show_recent on and a screen
            // smaller than xlarge, nothing is started.
            if ((!showRecent || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) != 0)
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Intent intent = new Intent(getActivity(), Rezepte.class);
                intent.putExtra("kategorieKey", selectedCategoryId);
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup group, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied here.
        View view = inf.inflate(R.layout.kategorien_fragment, null);
        listView = view.findViewById(R.id.categorieslist);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.neue_kategorie:
                RecipeIntents.openCategoryEditor(-1, getFragmentManager(), app.getDatabase());
                return true;

            case R.id.suchen:
                return true;

            case R.id.preferences:
                startActivity(new Intent(getActivity(), Preferences.class));
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Paired with startSyncing in onResume.
        app.stopSyncing();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called after super, so syncing runs only while the fragment is resumed.
        app.startSyncing();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate before the intent is consulted.
        outState.putLong("kategorieKey", selectedCategoryId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A found fragment whose getView() is null counts as absent, so clicks open Rezepte instead.
        // Single choice mode is set only in the side-by-side case, where onLoadFinished checks the
        // current row.
        recipesFragment = (RezepteFragment) getFragmentManager().findFragmentById(R.id.rezepte);

        if (recipesFragment != null) {
            if (recipesFragment.getView() == null) {
                recipesFragment = null;
            } else {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView listView = getListView();
        // The cursor starts as null, so getCount is 0 until onLoadFinished swaps in the loaded
        // rows.
        listView.setAdapter(new CategoryAdapter(getActivity(), android.R.layout.simple_list_item_activated_1,
                null, new String[] { "name" }, new int[] { android.R.id.text1 }));
        // The adapter is set before the loader starts because onLoadFinished and onLoaderReset
        // cast it.
        getLoaderManager().initLoader(0, null, this);
        listView.setTextFilterEnabled(true);
        // Clicks reach onCategoryClick with the adapter's shifted id, which is -1 for row 0.
        listView.setOnItemClickListener((parent, view1, position, id) -> onCategoryClick(parent, view1, position, id));
        // Long presses open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Dropping the cursor makes getCount fall to 0, so the all-recipes row disappears as well.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        ((CursorAdapter)getListView().getAdapter()).swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        ((CursorAdapter)getListView().getAdapter()).swapCursor(cursor);

        // Rows are only checked in the side-by-side layout, the only case where single choice mode
        // was set.
        if (recipesFragment != null) {
            ListView listView = getListView();

            // Example: with categories 4 and 9 and selectedCategoryId 9, the ids by position are
            // -1, 4, 9, so row 2 is checked and scrolled to; with -1, row 0 is checked.
            for (int i = 0, n = listView.getCount(); i < n; i++) {
                if (listView.getItemIdAtPosition(i) == selectedCategoryId) {
                    listView.setItemChecked(i, true);
                    listView.setSelection(i);
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.kategorien_context_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Object item = getListView().getAdapter().getItem(info.position);

        // The all-recipes row gets only a header; every category action is hidden because its id
        // -1 names no category.
        if (info.position == 0) {
            menu.setHeaderTitle(item.toString());
            menu.findItem(R.id.neues_rezept).setVisible(false);
            menu.findItem(R.id.kategorie_umbenennen).setVisible(false);
            menu.findItem(R.id.kategorie_loeschen).setVisible(false);
            menu.findItem(R.id.move_up).setVisible(false);
            menu.findItem(R.id.move_down).setVisible(false);
        } else {
            menu.setHeaderTitle(((Cursor) item).getString(1));

            // Row 1 is the first category and the row above it is all recipes, so it cannot move
            // up.
            if (info.position == 1) {
                menu.findItem(R.id.move_up).setVisible(false);
            }
            // getCount includes the extra row, so count - 1 is the last category.
            if (info.position == getListView().getAdapter().getCount() - 1) {
                menu.findItem(R.id.move_down).setVisible(false);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Loader id and arguments are ignored; every loader reads from the application's database.
        return new CategoryLoader(getActivity(), app.getDatabase());
    }
}
