package de.brarovo.Kochbuch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.SyncService;

import java.util.ArrayList;
import java.util.List;

import app.database.RecipeDao;
import model.Recipe;
import app.recipe.ui.RecipeSection;

import org.json.JSONException;

public abstract class RecipeActivity extends AppCompatActivity implements
    RecipeLoadListener {

  /**
   * Der aktuelle Inhalt des Rezepts, bei Bewegung in der Cursorliste geändert
   */
  protected Recipe recipe;

  protected Recipe savedRecipe;

  protected KochbuchApplication app = null;

  protected RetainFragment retainFragment;

  private Cursor cursor;

  private final List<RecipeSection> plugins =
      new ArrayList<RecipeSection>();

  private boolean wasPaused = false;

  /**
   * Broadcast Receiver für das Erhalten von Intents, die die Änderungen des Datenbestands signalisieren und
   * Intents zum Speichern der Rezeptdaten.
   */
  private final BroadcastReceiver saveReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Bei einem Intent zum Speichern die Änderungen speichern
      if ("de.brarovo.Kochbuch.intent.action.SAVE_DATA".equals(intent
          .getAction()))
        save();
      else
        // Datenbank neu lesen
        loadRecipe();
    }

  };

  /**
   * Setzt das übergebene Rezept ein und synchronisiert die Daten mit den UI-Komponenten, sofern sie
   * unterschiedlich sind
   * 
   * @param recipe Das neue Rezept
   * @param cursor Der neue Cursor
   */
  private void applyRecipe(Recipe recipe, Cursor cursor) {
    // Plugins reload only when the recipe differs from the current one, so refreshFromPlugins
    // changes nothing unless a plugin's save changed data. The id goes into the intent so a later
    // reload finds the same recipe.
    if (recipe != null && !recipe.equals(this.recipe)) {
      getIntent().putExtra("RezeptKey",
          recipe.getId());
      this.recipe = recipe;
      for (RecipeSection plugin : plugins) {
        plugin.load(this.recipe, cursor);
      }
      // The old cursor is closed only when it is replaced by a different one.
      if (this.cursor != cursor) {
        // Alten Cursor schließen
        if (this.cursor != null) {
          this.cursor.close();
          this.cursor = null;
        }
        this.cursor = cursor;
      }
      refreshFromPlugins();
    } else if (cursor != null && cursor != this.cursor) {
      // An equal recipe keeps its cursor, so the fresh one is not needed.
      cursor.close();
    }
  }

  /**
   * Erzeugt eine Kopie des aktuellen Rezepts.
   * 
   * @return eine Kopie des aktuellen Rezepts oder null, wenn kein Rezept geladen ist.
   */
  private Recipe copyCurrentRecipe() {
    if (recipe == null)
      return null;
    Recipe data = (Recipe) recipe.clone();
    for (RecipeSection plugin : plugins) {
      plugin.save(data);
    }
    return data;
  }

  private NdefMessage createNdefMessage(NfcEvent event) {
    // Plugin contents are merged in first so the shared JSON holds unsaved edits.
    refreshFromPlugins();
    if (recipe == null)
      return null;
    try {
      String json = recipe.toJson();
      return new NdefMessage(new NdefRecord[] {
          NdefRecord.createMime(
              "application/vnd.de.brarovo.kochbuch.rezept", json.getBytes())});
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null; // Keine Daten zum Lesen mit NFC vorbereitet
  }

  public void addPlugin(RecipeSection plugin) {
    if (plugin != null) {
      plugins.add(plugin);
      // Wenn ein Rezept geladen ist, das neue Plugin mit Daten initialisieren
      if (recipe != null)
        plugin.load(recipe, cursor);
    }
  }

  protected void setupPlugins(View contentView) {
    // Initialisieren aller Plugins
    for (RecipeSection plugin : plugins) {
      plugin.bind(contentView, this);
    }
  }

  /**
   * Speichert das Rezept; ein neu angelegtes, unverändertes Rezept wird wieder gelöscht
   */
  protected void discardEmptyRecipe() {
    save();
    // saveRecipe clears NEUES_REZEPT only when it wrote changes. If the action is still set, the
    // new recipe was never changed and is deleted.
    if ("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT".equals(getIntent().getAction())) {
      // Löschen, wenn Rein- und Rausgehen ohne Daten ändern
      app
          .getDatabase()
          .deleteRecipe(recipe.getId(),
              true);
      getIntent().removeExtra("RezeptKey");
      recipe = null;
      savedRecipe = null;
      Toast.makeText(app,
          this.getText(R.string.leeresRezeptNichtErstellt),
          Toast.LENGTH_SHORT).show();
    }
  }

  void importNfcRecipe(Intent nfcIntent) {
    // Reads the first record of the first NDEF message.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      NdefMessage message = (NdefMessage) nfcIntent
          .getParcelableArrayExtra(
              NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
      long categoryId = getIntent().getLongExtra("kategorieKey", -1);
      try {
        Recipe recipe =
            Recipe.fromJson(new String(message.getRecords()[0]
                .getPayload()));
        if (categoryId != -1) {
          recipe.getCategoryIds().add(categoryId);
        }
        // Nach einem schon vorhandenen gleichen Rezept suchen
        long rezeptKey =
            app.getDatabase()
                .findRecipeId(recipe);
        if (rezeptKey == -1)
          rezeptKey = app.getDatabase().saveRecipe(recipe);
        // Rezept laden
        getIntent().putExtra("RezeptKey", rezeptKey);
        // Clears the action so a recreated activity with the same intent doesn't import the recipe
        // again.
        getIntent().setAction("");
        startService(new Intent(
            "de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, this,
            SyncService.class));
      } catch (JSONException e1) {
        e1.printStackTrace();
        Toast.makeText(app, this.getText(R.string.import_fehlgeschlagen), Toast.LENGTH_SHORT).show();
      }

    }
  }

  protected void refreshFromPlugins() {
    applyRecipe(copyCurrentRecipe(), cursor);
  }

  protected void loadRecipe() {
    // Ladevorgang läuft bereits
    if (retainFragment.loadTask != null)
      return;

    // Bei einem neuen Rezept ein leeres Rezept anlegen
    long recipeId =
        getIntent().getLongExtra("RezeptKey", 0);
    if ("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT".equals(getIntent().getAction()))
      recipeId = -1;
    // Access is logged only on the first open, not after recreation or a pause.
    retainFragment.loadTask =
        retainFragment.createTask(
            app.getDatabase(), !wasPaused,
            getIntent().getLongExtra("kategorieKey", -1));
    // Öffnen ausführen
    retainFragment.loadTask.execute(recipeId);
  }

  public void removePlugin(RecipeSection plugin) {
    if (plugins.contains(plugin)) {
      // Takes the plugin's contents before it is reset, so its data stays in the recipe.
      Recipe data = copyCurrentRecipe();
      plugin.reset();
      plugin.destroy();
      plugins.remove(plugin);
      applyRecipe(data, cursor);
    }
  }

  protected void save() {
    saveRecipe(false);
  }

  @Override
  public void onRecipeLoaded(Recipe result, Cursor cursor) {
    // Cleared first so a later loadRecipe can start a new task.
    retainFragment.loadTask = null;
    if (result == null) {
      // Rezept wurde gelöscht, Activity schließen
      finish();
    } else {
      savedRecipe = result;
      applyRecipe(result, cursor);
    }
  }

  /**
   * Speichert das Rezept mit dem angegebenen Formularinhalt
   */
  protected void saveRecipe(boolean force) {
    refreshFromPlugins();
    if (recipe == null)
      return;
    recipe.trimFields();
    // The modified flag and the update are written in one transaction, so neither is stored
    // without the other.
    if (!recipe.equals(savedRecipe) || force) {
      RecipeDao database =
          app
              .getDatabase();
      database.beginTransaction();
      try {
        // Rezept als geändert markieren
        database.setRecipeModified(true,
            recipe.getId());
        database.updateRecipe(recipe);
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
      // Synchronisation anstoßen
      startService(new Intent(
          "de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, this,
          SyncService.class));

      // Bilder prüfen lassen
      if (recipe.getPictures().size() > 0) {
        Intent serviceIntent = new Intent(
            "de.brarovo.Kochbuch.intent.action.CHECK_IMAGES", null, this,
            SyncService.class);
        serviceIntent.putExtra(
            "rezeptKey", recipe.getId());
        startService(serviceIntent);
      }
      Toast.makeText(app,
          this.getText(R.string.geändertesRezeptGespeichert),
          Toast.LENGTH_SHORT).show();
      if ("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT".equals(getIntent().getAction()))
        getIntent().setAction(null);
    }
    // Set even when nothing was written, so later saves compare against this state.
    savedRecipe = recipe;
  }

  protected void setZoom(float scale, boolean relative) {
    // Alle Views mit Textelementen anpassen
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(getApplication());
    // relative adds to the stored zoom, which defaults to 0. For example, 1.2 stored with scale
    // 0.1 gives 1.3.
    float value = scale;
    if (relative)
      value += prefs.getFloat("zoom", 0);
    prefs.edit().putFloat("zoom", value).apply();
    for (RecipeSection plugin : plugins) {
      plugin.setTextScale(value);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    app = (KochbuchApplication) getApplication();
    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()))
      importNfcRecipe(getIntent());
    // A saved state means the activity was recreated, so the recipe access isn't logged again.
    if (savedInstanceState != null)
      wasPaused = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
      if (adapter != null)
        adapter.setNdefPushMessageCallback(event -> {
          return createNdefMessage(event);
        }, this);
    }
    retainFragment = RetainFragment.obtain(getSupportFragmentManager());

    IntentFilter filter = new IntentFilter("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE");
    filter.addAction("de.brarovo.Kochbuch.intent.action.SAVE_DATA");
    LocalBroadcastManager.getInstance(this).registerReceiver(
        saveReceiver, filter);
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager
        .getInstance(this).unregisterReceiver(saveReceiver);
    for (RecipeSection plugin : plugins) {
      plugin.reset();
      plugin.destroy();
    }
    plugins.clear();
    if (cursor != null) {
      cursor.close();
      cursor = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    wasPaused = true;
    app.stopSyncing();
    // Every pause saves, and an unchanged new recipe is deleted.
    if (recipe != null)
      discardEmptyRecipe();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    app.startSyncing();
    // Rezept laden, falls noch keines geladen ist
    if (recipe == null)
      loadRecipe();
  }

}
