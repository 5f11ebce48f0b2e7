/*
 * Runs the start screen. It picks a layout with or without the recipe pager from the show_recent
 * preference, sets up the toolbar, tabs, search view and add button, and routes menu choices to
 * category editing, import, export, settings and about. Each onResume binds the import/export
 * service and each onPause unbinds it; once the connection arrives, showStartupDialogs swaps
 * between the import progress dialog and the empty-cookbook dialog, and the local broadcast
 * receiver reruns it after import events. Picked files and permission grants are parked in fields
 * and acted on at the next onResume.
 */
package de.brarovo.Kochbuch.activity;

import android.Manifest;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.database.RecipeDao;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.service.import_export.ImportExportService;

import dialogs.EmptyCookbookDialog;
import dialogs.ExportDialog;
import dialogs.ImportDialog;
import dialogs.ImportProgressDialog;
import dialogs.SyncSetupDialog;

import app.recipe.ui.RecipeIntents;
import app.recipe.ui.SectionsPagerAdapter;

public class Start extends AppCompatActivity {

	private int theme;             				// Theme
	private SharedPreferences preferences;		// SharedPreferences
	private MenuItem searchItem;			    // Menu-Item "suchen"
    private ImportExportService importService;	// Service für den Im- und Export
    /**
     * True from a successful bindService in onResume until onPause unbinds; it decides whether
     * unbindService may be called, whether or not importService is set yet.
     */
    private boolean serviceBound;
    /**
     * Snapshot of show_recent taken in onCreate, when the layout is chosen; onStart compares it
     * with the current preference and recreates the activity when they differ.
     */
    private boolean showRecent;					// Liste der kürzlich betrachteten Rezepte anzeigen
    /**
     * Set by a granted storage permission for request 0, then consumed and cleared in onResume,
     * which reopens the file picker.
     */
    private boolean filePickerPending = false;  // Ist ein FilePicker geplant?
    /**
     * Set from a picked file in onActivityResult, which runs before onResume; the ImportDialog is
     * shown only in onResume, and the field is cleared there so the dialog appears once.
     */
    private Uri pendingImportUri;               // Uri zur noch anstehenden Datei
    private KochbuchApplication app;			// App

	/**
	 * Beginn der Ausführung
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		theme = KochbuchApplication.applyTheme(this, false, false);
		super.onCreate(savedInstanceState);

		app = (KochbuchApplication) getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        showRecent = preferences.getBoolean("show_recent", true);

        // The two layouts differ in which views exist; setupViewPager and the add-button lookup
        // both check for null so either layout works.
        if (showRecent) {
        	setContentView(R.layout.start_recent);
		} else {
        	setContentView(R.layout.start);
		}

		setSupportActionBar(findViewById(R.id.tool_bar));

		setupViewPager();
		View fabView = findViewById(R.id.fab_add_recipe);
		if (fabView != null) {
			fabView.setOnClickListener(this::onAddRecipeClick);
		}

		// Registered for the whole activity lifetime and removed in onDestroy, so import and
		// export results also arrive while the activity is paused.
		IntentFilter filter = new IntentFilter("de.brarovo.Kochbuch.intent.action.IMPORT_FILE");
		filter.addAction("de.brarovo.Kochbuch.intent.action.EXPORT_FILE");
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
    }

	/**
	 * Fills the pager only when the layout has one, with page 0 for recent recipes and page 1 for
	 * categories; onStart relies on index 1 being categories. The tab layout is used without a
	 * null check, so it must exist whenever the pager does.
	 */
	private void setupViewPager() {
		ViewPager viewPager = findViewById(R.id.startpager);
		if (viewPager == null) return;

		SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(sectionsPagerAdapter);

		sectionsPagerAdapter.addFragment(new StartRecentFragment(), getString(R.string.rezepte));
		sectionsPagerAdapter.addFragment(new KategorienFragment(), getString(R.string.kategorien));

		TabLayout tabs = findViewById(R.id.sliding_tabs);
		tabs.setTabsFromPagerAdapter(sectionsPagerAdapter);
		tabs.setupWithViewPager(viewPager);
		tabs.setTabMode(TabLayout.MODE_FIXED);
	}

	private void onAddRecipeClick(View v) {
		RecipeIntents.openNewRecipe(-1L, this);
	}

	/**
	 * Opens a system picker for any MIME type under request code 4; the chosen URI comes back
	 * through onActivityResult.
	 */
	private void startFileChooser() {
		Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
		chooseFile.setType("*/*");
		startActivityForResult(chooseFile, 4);
	}

	/**
     * Öffnet Dialoge, die direkt bei Start der Activity benötigt werden
     */
    private void showStartupDialogs() {

    	// Without a connection there is no import state to show; onServiceConnected calls this
    	// method again once the binding arrives.
    	if (importService == null) {
    		return;
		}

    	FragmentManager fm = getSupportFragmentManager();
    	if (fm == null) {
    		return;
		}

    	// After the state is saved a fragment transaction commit would throw, so nothing changes
    	// until a later call from onResume or a broadcast.
    	if (fm.isStateSaved()) {
    		return;
		}

    	// Calls come from onResume, the service connection and every import broadcast, so each
    	// dialog is looked up by tag and only added or removed when needed; repeated calls
    	// therefore never stack copies.
    	if (importService.isImporting()) {

	    	// Leere Kochbuch-Dialog entfernen?
	        Fragment emptycb = fm.findFragmentByTag("emptyCookbook");
	        if (emptycb != null) {
	    		fm.beginTransaction().remove(emptycb).commit();
	        }

	    	// Importiere Kochbuch-Dialog
	        if (fm.findFragmentByTag("importing") == null) {
		        DialogFragment importProgress = new ImportProgressDialog();
		        importProgress.setCancelable(false);
		        importProgress.show(fm, "importing");
	        }

    	} else {

	    	// Importiere Kochbuch-Dialog entfernen?
	        Fragment importProgress = fm.findFragmentByTag("importing");
	        if (importProgress != null) {
	    		fm.beginTransaction().remove(importProgress).commit();
	        }

	    	// Es sollte kein weiterer Dialog mehr laufen
	    	if ((app.getDatabase().isRecipeTableEmpty()) &&
	    		(fm.findFragmentByTag("import") == null) &&
	    		(fm.findFragmentByTag("setupsync") == null) &&
	    		(fm.findFragmentByTag("first_sync") == null) &&
	    		(fm.findFragmentByTag("emptyCookbook") == null) &&
				fm.findFragmentByTag("importFileList") == null) {

	    		// Offered only with an empty recipe table and none of the listed import or sync
	    		// dialogs open. Its flag is the negation of start_sync: with the preference unset,
	    		// getBoolean returns false and the dialog gets true.
	    		boolean sync = !preferences.getBoolean("start_sync", false);
	    		DialogFragment dialog = EmptyCookbookDialog.newInstance(sync);
	    		dialog.show(fm, "emptyCookbook");
            }
        }
    }

    /**
     * Ergebnis einer Activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// Request 2 stores its outcome on this activity's own launch intent: result 1 puts
    	// kategorieKey as -1, any other result removes the extra.
    	if (requestCode == 2) {

        	if (resultCode == 1) {
        		getIntent().putExtra("kategorieKey", -1);
        	} else {
        		getIntent().removeExtra("kategorieKey");
        	}

    	} else if (requestCode == 0) {

    		// Request 0 results choose the next step: 0 opens the file picker, 1 a new recipe, 2
    		// the sync setup dialog; other codes do nothing.
    		if (resultCode == 0) {

	        	// Import vom Speicher

    			startFileChooser();

    		} else if (resultCode == 1) {

    			// Neues Rezept

    			RecipeIntents.openNewRecipe(-1L, this);

    		} else if (resultCode == 2) {

	        	// Import per Synchronisation

	            FragmentManager fm = getSupportFragmentManager();
	    		DialogFragment syncDialog = SyncSetupDialog.newInstance(true);
	    		syncDialog.show(fm, "setupsync");
    		}

    	} else if (resultCode == RESULT_OK && requestCode == 4) {
            // A file: URI on Jelly Bean or later needs READ_EXTERNAL_STORAGE. When it is denied,
            // the URI is dropped and the permission is requested with code 0; a grant only reopens
            // the picker, so the file is picked again. content: URIs skip this check.
            if ("file".equals(data.getData().getScheme()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int grant = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (grant == PackageManager.PERMISSION_DENIED) {
                    String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
                    ActivityCompat.requestPermissions(this, permissions, 0);
                    return;
                }
            }
            pendingImportUri = data.getData();
        } else {
            // Every other request code, and request 4 without RESULT_OK, goes to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Menü erzeugen
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Menu übernehmen
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.start_menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.suchen);        // Suchen-Icon
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Links the SearchView to the searchable configuration of this activity's component, so
		// submitted queries are sent as search intents.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

	/**
	 * Activity beenden, Receiver ausklinken
	 */
	@Override
	public void onDestroy() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

	/**
	 * Wird aufgerufen, wenn eine Taste gedrückt wird
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only the first event of a held key is handled; before the menu exists searchItem is null
		// and the key falls through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {   // Such-Taste
            if (searchItem != null) {
                MenuItemCompat.expandActionView(searchItem);
                return true;
            }
        }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Wird aufgerufen, wenn ein Menüpunkt ausgewählt wird
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.neue_kategorie) {

			RecipeIntents.openCategoryEditor(-1L, getSupportFragmentManager(), app.getDatabase());
			return true;
			
		} else if (id == R.id.importieren) {
			
			startFileChooser();
			return true;
			
		} else if (id == R.id.exportieren) {
			
			export();
			return true;
			
		} else if (id == R.id.preferences) {

			intent = new Intent(this, Preferences.class);
			startActivity(intent);
			return true;
			
		} else if (id == R.id.about) {
			
			intent = new Intent(this, About.class);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Activity wird verlassen
	 */
	@Override
	public void onPause() {
		// This pairs with bindService in onResume, also when the connection has not arrived yet.
		// Clearing serviceBound keeps the next onPause from unbinding twice.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// onServiceDisconnected does not fire on a normal unbind, so the reference is cleared
			// here; showStartupDialogs then returns early until the next connection.
			importService = null;
		}
		super.onPause();
	}

	/**
	 * Permission
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length == 0) {
            return;
        }

        if (requestCode == 0) {

            // Request 0 comes from the file: URI check in onActivityResult; a grant only flags the
            // picker, which onResume opens.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                filePickerPending = true;
            }

        } else if (requestCode == 1) {

        	// Request 1 comes from export and asks for two permissions; export runs again only
        	// when both are granted, and a denial does nothing.
        	if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
        		grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                export();
            }
        }
    }

	/**
	 * Activity wird fokussiert
	 */
	@Override
	public void onResume() {
		super.onResume();

        // Verbindung mit dem Service
        Intent serviceIntent = new Intent(this, ImportExportService.class);
        // A false return means nothing was bound, and onPause then skips unbindService.
        serviceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        // This usually returns early because importService is cleared in onPause;
        // onServiceConnected repeats the call once the binding arrives.
        showStartupDialogs();

        if (filePickerPending) {
            startFileChooser();
            filePickerPending = false;
        }

        if (pendingImportUri != null) {
            DialogFragment importDialog = ImportDialog.newInstance(pendingImportUri);
            importDialog.show(getSupportFragmentManager(), "import");
            pendingImportUri = null;
        }
    }
	
	/**
	 * Wird aufgerufen, bevor die Activity zerstört wird, um die Zustandsdaten zu sichern
	 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Workaround für Bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

	/**
	 * Activity wird gestartet
	 */
	@Override
	protected void onStart() {
		
		super.onStart();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
		// If show_recent changed since onCreate, the activity is recreated so onCreate picks the
		// matching layout, and the rest of this method is skipped for the old layout.
		if (showRecent != sp.getBoolean("show_recent", true)) {
			KochbuchApplication.recreateActivity(this);
			return;
        }
		
		final ViewPager viewPager = findViewById(R.id.startpager);
		final RecipeDao dao = ((KochbuchApplication) getApplication()).getDatabase();

		// With the recent layout the recent-access rows are counted off the main thread, and when
		// there are none the pager moves, animated, to page 1, the categories tab.
		if (showRecent) {
			if (viewPager == null) {
			} else {

				// Wechsel zur Kategorien-Ansicht wenn keine zuletzt benutzten Rezepte vorhanden sind
				new AsyncTask<Void,Void,Integer>() {

					@Override
					protected Integer doInBackground(Void... params) {
						Cursor c = dao.queryMaxAccessRecipes();
						int rows = c.getCount();
						// Only the row count is needed, so the cursor is closed in the background
						// before returning.
						c.close();
						return rows;
					}

					@Override
					protected void onPostExecute(Integer rows) {
						if (rows == 0) {
							viewPager.setCurrentItem(1, true);
						}
					}

				}.execute();
			}
		}
    }

	private void export() {
		// Below KitKat, a denied WRITE_EXTERNAL_STORAGE makes this request read and write
		// permission under code 1 instead of showing the dialog; onRequestPermissionsResult calls
		// export again once both are granted. From KitKat on the dialog opens directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            ExportDialog fragment = ExportDialog.newInstance(-1L);
            fragment.show(getSupportFragmentManager(), "export");
        }
    }

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("de.brarovo.Kochbuch.intent.action.IMPORT_FILE".equals(action)) {
                // Broadcasts without a result extra show no toast, but an import broadcast still
                // refreshes the dialogs, so the progress dialog follows the service's state.
                if (intent.hasExtra("result")) {
                    String notification;
                    if (intent.getExtras().getBoolean("result")) {
                        notification = getString(R.string.import_erfolgreich);
                    } else {
                        notification = getString(R.string.import_fehlgeschlagen);
                    }
                    Toast.makeText(Start.this, notification,  Toast.LENGTH_LONG).show();
                }
                showStartupDialogs();   // Dialog des Progress-Balken aktualisieren
            } else {
                // Export broadcasts only produce a toast and leave the startup dialogs alone.
                if ("de.brarovo.Kochbuch.intent.action.EXPORT_FILE".equals(action)) {
                    if (intent.hasExtra("result")) {
                        String notification;
                        if (intent.getExtras().getBoolean("result")) {
                            notification = getString(R.string.export_erfolgreich);
                        } else {
                            notification = getString(R.string.export_fehlgeschlagen);
                        }
                        Toast.makeText(Start.this, notification, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Verbindung zum Import/Export-Service
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the service handing back its LocalBinder from an in-process
            // binding.
            ImportExportService.LocalBinder binder = (ImportExportService.LocalBinder) service;
            importService = binder.getService();
            // showStartupDialogs skips its work while importService is null, so it runs here once
            // the reference is set.
            showStartupDialogs();   // Dialog aktualisieren
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the service ends unexpectedly; serviceBound stays true, so onPause
            // still unbinds.
            importService = null;
        }
    };

}
