/*
 * Activity hosting the recipe list, with its layout chosen by whether the launching intent carries
 * a search query. Its options menu holds a SearchView tied to this activity's searchable
 * configuration. The hardware search key expands that view, and the up arrow closes the activity.
 */
package de.brarovo.Kochbuch.activity;

import android.app.SearchManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import de.brarovo.Kochbuch.R;

public class Rezepte extends AppCompatActivity {
    private MenuItem searchMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A search intent gets the search result layout; category browsing gets the plain recipe
        // list.
        if (getIntent().getStringExtra(SearchManager.QUERY) == null) {
            setContentView(R.layout.rezepte);
        } else {
            setContentView(R.layout.search_result);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.rezepte_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // Kept so onKeyDown can expand the search view; it stays null until the menu is created.
        searchMenuItem = menu.findItem(R.id.suchen);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 reacts only to the first event of a held key.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            if (searchMenuItem != null) {
                MenuItemCompat.expandActionView(searchMenuItem);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes, returning to whichever activity is below this one.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
