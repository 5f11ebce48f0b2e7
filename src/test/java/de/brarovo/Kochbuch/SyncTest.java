/*
 * Exercises the sync feature end to end under Robolectric. It covers registration and token login
 * through SyncSetupDialog on Start, and pushing, pulling and merging recipes with a second device
 * simulated by wiping local data. It also covers picture upload and download, session loss,
 * offline pushes, the periodic refresh and the sync settings screen. Robolectric records started
 * services without running them, so runSyncService drains that queue into one SyncService
 * instance, while a receiver collects sync broadcasts into a list the tests assert on.
 */
package de.brarovo.Kochbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import de.brarovo.Kochbuch.activity.Preferences;
import de.brarovo.Kochbuch.activity.Start;
import dialogs.SyncSetupDialog;
import model.Recipe;
import stubs.KochbuchServers;
import stubs.PaidServers;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The application object Robolectric created for this test; the database, preferences and
     * image loader all come from it.
     */
    private final KochbuchApplication app = (KochbuchApplication) RuntimeEnvironment.getApplication();
    /**
     * Action names with the common prefix removed, in order of arrival; tests clear the list
     * before a step whose broadcasts they check alone.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private SyncService service;
    private KochbuchServers servers;

    @Before
    public void setUp() {
        // Every test runs with external storage reported as mounted, so code that checks the
        // storage state goes on.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Only these fourteen actions are recorded, so an exact comparison of the list, as in the
        // no-network step, ignores any other broadcast.
        for (String action : new String[]{"START_SYNC", "END_SYNC", "START_LOGIN", "LOGGED_IN", "START_REGISTER", "REGISTERED",
                "LOGIN_REQUIRED", "NEW_DATA_AVAILABLE", "NO_INTERNET", "SERVER_UNAVAILABLE", "WRONG_RESPONSE",
                "NEW_PICTURE_AVAILABLE", "PICTURE_UNAVAILABLE", "PICTURE_AVAILABLE"})
            filter.addAction("de.brarovo.Kochbuch.intent.action." + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example "de.brarovo.Kochbuch.intent.action.NO_INTERNET" is recorded as
                // "NO_INTERNET".
                broadcasts.add(intent.getAction().replace("de.brarovo.Kochbuch.intent.action.", ""));
            }
        }, filter);
        // Created once per test; runSyncService and the direct onHandleIntent calls all go through
        // this instance, so its state carries over from one request to the next.
        service = Robolectric.setupService(SyncService.class);
    }

    @After
    public void tearDown() {
        // Null in tests that never start servers, such as the refresh timer test.
        if (servers != null)
            servers.stop();
    }

    private void startServers(KochbuchServers instance) throws Exception {
        // Kept so tearDown can stop it; AppHost also stops any instance it still held.
        servers = AppHost.startServers(instance);
    }

    /** Does the host's part: runs every SyncService request the app started, in order. */
    private void runSyncService() {
        // Idling first delivers posted work that may start further services before the queue is
        // read.
        ShadowLooper.idleMainLooper();
        // Each call takes the next recorded start off the queue, so requests started while a
        // request is handled are picked up by the same loop. Starts of other services are consumed
        // and skipped. Idling after each request delivers its broadcasts and main-thread callbacks
        // before the next one runs.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent().getClassName().equals(SyncService.class.getName()))
                service.onHandleIntent(started);
            ShadowLooper.idleMainLooper();
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private AlertDialog setupDialog(Start start) {
        // The fragment transaction commits asynchronously, hence the wait before the dialog is
        // looked up.
        SyncSetupDialog.newInstance(false).show(start.getSupportFragmentManager(), "setupsync");
        Await.until(() -> start.getSupportFragmentManager().findFragmentByTag("setupsync") != null);
        return (AlertDialog) ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("setupsync")).getDialog();
    }

    /**
     * Registers from a fresh Start. With only an email entered, the positive button must still be
     * disabled; it becomes usable once the agb box is checked. The sync requests run only after
     * the first_sync fragment appears, and the wait for it to close covers both success and
     * failure. Returns the stored sync_token, or null if none was stored.
     */
    private String register(String email) {
        AppHost.bindImportService();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        AlertDialog dialog = setupDialog(start);
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) dialog.findViewById(R.id.agb)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> start.getSupportFragmentManager().findFragmentByTag("first_sync") != null);
        runSyncService();
        // the progress dialog closes at the end of the sync or on a failure
        Await.until(() -> start.getSupportFragmentManager().findFragmentByTag("first_sync") == null);
        return prefs().getString("sync_token", null);
    }

    /**
     * Simulates a second device on the same app. The database, the sync preferences and the
     * default preferences are cleared with commit, so the wipe is written before Start reads them.
     * Then the token option of the setup dialog is used.
     */
    private void logInOnNewDevice(String token) {
        app.getDatabase().clearAll();
        app.getSharedPreferences("sync", 0).edit().clear().commit();
        prefs().edit().clear().commit();
        AppHost.bindImportService();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        AlertDialog dialog = setupDialog(start);
        ((RadioButton) dialog.findViewById(R.id.tokenVorhanden)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.token)).setText(token);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short settle lets the click's work post its service start before the queue is drained.
        Await.settle(50);
        runSyncService();
    }

    /**
     * Saves a recipe and sets its modified flag, which the push tests then check through
     * getRecipeUid and isRecipeModified.
     */
    private long addRecipe(String name, String ingredients) {
        Recipe recipe = new Recipe();
        recipe.setName(name);
        recipe.setIngredients(ingredients);
        long id = app.getDatabase().saveRecipe(recipe);
        app.getDatabase().setRecipeModified(true, id);
        return id;
    }

    /**
     * The name must exist in the database, because the id from findRecipeIdByName goes straight to
     * getRecipe.
     */
    private Recipe recipe(String name) {
        return app.getDatabase().getRecipe(app.getDatabase().findRecipeIdByName(name));
    }

    @Test
    public void registeringLogsInAndSyncsUnpaidAccountWithoutPushing() throws Exception {
        startServers(new KochbuchServers(Files.createTempDirectory("stub").toFile()));
        String token = register("koch@example.org");
        assertNotNull(token);
        // containsAll proves that each step happened, not the order of the steps.
        assertTrue(broadcasts.containsAll(Arrays.asList("START_REGISTER", "REGISTERED", "START_LOGIN", "LOGGED_IN", "START_SYNC", "END_SYNC")));
        // An unpaid account ends with zero days left and pushing disabled, while lastSync is still
        // set by the first sync.
        assertEquals(0, app.getSharedPreferences("sync", 0).getInt("daysLeft", -1));
        assertTrue(app.getSharedPreferences("sync", 0).getLong("lastSync", 0) > 0);
        assertTrue(app.getSharedPreferences("sync", 0).getBoolean("pushDisabled", false));

        // the unpaid account pushes nothing: the new recipe keeps its flag
        long id = addRecipe("Suppe", "Wasser");
        // DATA_CHANGED is the push request; a uid of 0 afterwards shows that the recipe was not
        // sent.
        app.startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, app, SyncService.class));
        runSyncService();
        assertEquals(0, app.getDatabase().getRecipeUid(id));

        // a refused registration fails visibly and keeps the account's email
        broadcasts.clear();
        // This registration uses an address the servers refuse. REGISTERED is still broadcast but
        // no LOGGED_IN follows, a toast reports the failure and sync_email keeps the first
        // account.
        register("hanna.berger-at-kuechenpost");
        assertTrue(broadcasts.contains("REGISTERED"));
        assertFalse(broadcasts.contains("LOGGED_IN"));
        assertEquals("Registrierung fehlgeschlagen", ShadowToast.getTextOfLatestToast());
        assertEquals("koch@example.org", prefs().getString("sync_email", null));
    }

    @Test
    public void wrongTokenFailsVisibly() throws Exception {
        startServers(new KochbuchServers(Files.createTempDirectory("stub").toFile()));
        // A token the servers reject still ends with LOGGED_IN. start_sync is stored as false,
        // which the true default in the assertion proves, and a toast reports the failed login.
        logInOnNewDevice("falsch");
        assertTrue(broadcasts.contains("LOGGED_IN"));
        assertFalse(prefs().getBoolean("start_sync", true));
        assertEquals("Anmeldung fehlgeschlagen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidAccountPushesPullsOnASecondDeviceAndMergesChanges() throws Exception {
        // With PaidServers the pushed recipe gets a server uid above 0 and loses its modified
        // flag, unlike the unpaid account of the first test.
        PaidServers paid = new PaidServers(Files.createTempDirectory("stub").toFile());
        startServers(paid);
        String token = register("zwei@example.org");
        long soup = addRecipe("Suppe", "Wasser");
        // The recipe gets the category of the second row, which the second device must then see
        // under the name Hauptgerichte.
        app.getDatabase().setRecipeCategories(soup, Arrays.asList(categoryId(1)));
        app.startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, app, SyncService.class));
        runSyncService();
        assertTrue(app.getDatabase().getRecipeUid(soup) > 0);
        assertFalse(app.getDatabase().isRecipeModified(soup));

        // a second device logs in with the token and pulls everything
        logInOnNewDevice(token);
        assertTrue(broadcasts.contains("NEW_DATA_AVAILABLE"));
        Recipe pulled = recipe("Suppe");
        assertEquals("Wasser", pulled.getIngredients());
        assertEquals("Hauptgerichte", app.getDatabase().queryCategory(app.getDatabase().getCategoryIds(pulled.getId()).get(0)).getName());

        // both sides change the recipe: the merge keeps both changes and pushes them
        Recipe local = recipe("Suppe");
        // The modified flag marks the local edit of the source as unpushed when REFRESH brings the
        // server's edit of the ingredients; a later DATA_CHANGED push must clear that flag.
        local.setSource("Oma");
        app.getDatabase().updateRecipe(local);
        app.getDatabase().setRecipeModified(true, local.getId());
        paid.changeRecipe("Suppe", "zutaten", "Brühe");
        // that device sends no picture list for a recipe without pictures
        paid.changeRecipe("Suppe", "bilder", null);
        app.startService(new Intent("de.brarovo.Kochbuch.intent.action.REFRESH", null, app, SyncService.class));
        runSyncService();
        Recipe merged = recipe("Suppe");
        assertEquals("Brühe", merged.getIngredients());
        assertEquals("Oma", merged.getSource());
        app.startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, app, SyncService.class));
        runSyncService();
        assertFalse(app.getDatabase().isRecipeModified(merged.getId()));

        // deleting is pushed too and reaches the other device
        app.getDatabase().deleteRecipe(merged.getId(), true);
        app.startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, app, SyncService.class));
        runSyncService();
        try (Cursor all = app.getDatabase().queryRecipesForSync()) {
            assertEquals(0, all.getCount());
        }
    }

    private long categoryId(int index) {
        // The index is a 0-based row of queryCategoryNames and column 0 is its id; an index past
        // the last row leaves the cursor off the rows and getLong fails.
        try (Cursor c = app.getDatabase().queryCategoryNames()) {
            c.moveToPosition(index);
            return c.getLong(0);
        }
    }

    @Test
    public void picturesAreUploadedAndDownloaded() throws Exception {
        PaidServers paid = new PaidServers(Files.createTempDirectory("stub").toFile());
        startServers(paid);
        String token = register("bild@example.org");
        File photo = app.getImageLoader().newPictureFile("Suppe");
        // A 64 by 48 RGB JPEG written with the JVM's ImageIO gives the loader a real, decodable
        // file under the name it chose.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Recipe soup = new Recipe();
        soup.setName("Suppe");
        soup.addPicture(photo.getName());
        long id = app.getDatabase().saveRecipe(soup);
        // Both requests are queued first and then run in this order by runSyncService: the push,
        // then the picture check for that recipe id.
        app.startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, app, SyncService.class));
        app.startService(new Intent("de.brarovo.Kochbuch.intent.action.CHECK_IMAGES", null, app, SyncService.class).putExtra("rezeptKey", id));
        runSyncService();
        assertTrue(paid.hasPicture(photo.getName()));

        logInOnNewDevice(token);
        // With the local picture removed, the NEW_PICTURE_AVAILABLE broadcast and the equal bytes
        // of the two files show that the full image was downloaded, thumb being false.
        app.getImageLoader().deletePicture(photo.getName(), false);
        app.startService(new Intent("de.brarovo.Kochbuch.intent.action.GET_PICTURE", null, app, SyncService.class)
                .putExtra("filename", photo.getName()).putExtra("thumb", false));
        runSyncService();
        assertTrue(broadcasts.contains("NEW_PICTURE_AVAILABLE"));
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(app.getImageLoader().getPictureFile(photo.getName()).toPath())));
    }

    @Test
    public void lostSessionLogsInAgainAndNoNetworkKeepsThePush() throws Exception {
        startServers(new KochbuchServers(Files.createTempDirectory("stub").toFile()));
        register("neu@example.org");
        // Dropping the server's sessions makes the refresh meet LOGIN_REQUIRED, after which the
        // app logs in again.
        PaidServers.forgetSessions(servers);
        broadcasts.clear();
        app.startService(new Intent("de.brarovo.Kochbuch.intent.action.REFRESH", null, app, SyncService.class));
        runSyncService();
        assertTrue(broadcasts.contains("LOGIN_REQUIRED"));
        assertTrue(broadcasts.contains("LOGGED_IN"));

        ConnectivityManager connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Disconnected Wi-Fi info, which the service reads through the same ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
        broadcasts.clear();
        app.startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, app, SyncService.class));
        runSyncService();
        // The whole list must be exactly NO_INTERNET, so no sync start or login was broadcast, and
        // needPush stays set for later.
        assertEquals(Arrays.asList("NO_INTERNET"), broadcasts);
        assertTrue(app.getSharedPreferences("sync", 0).getBoolean("needPush", false));

        // once the network is back, the connectivity job hands the pending push to SyncService
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // The job is driven with null parameters. Its service start is then run by runSyncService,
        // and needPush stored as false proves the push went through.
        Robolectric.setupService(ConnectivityJob.class).onStartJob(null);
        runSyncService();
        assertFalse(app.getSharedPreferences("sync", 0).getBoolean("needPush", true));
    }

    @Test
    public void appRefreshesEveryMinuteWhileAScreenIsResumedAndSyncIsOn() throws Exception {
        // Sync is switched on in preferences before startSyncing schedules the timer.
        prefs().edit().putBoolean("start_sync", true).commit();
        app.startSyncing();
        // Advancing the main looper clock by 61 seconds lets a one-minute timer fire once.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals("de.brarovo.Kochbuch.intent.action.REFRESH", refresh.getAction());
        // After stopSyncing the clock runs three seconds, the recorded starts are cleared, and a
        // further 61 seconds must record none, so the timer no longer fires.
        app.stopSyncing();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        shadowOf(app).clearStartedServices();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedService());

        // with sync off a refresh reaches no server
        prefs().edit().putBoolean("start_sync", false).commit();
        // Called directly because no start is recorded. With start_sync false, not one of the
        // listed actions is broadcast.
        service.onHandleIntent(new Intent("de.brarovo.Kochbuch.intent.action.REFRESH", null, app, SyncService.class));
        ShadowLooper.idleMainLooper();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void syncSettingsShowTheAccountAndSwitchSyncOffAndOn() throws Exception {
        startServers(new KochbuchServers(Files.createTempDirectory("stub").toFile()));
        String token = register("konto@example.org");
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
        // The settle lets the preference fragment fill its summaries before they are read.
        Await.settle(100);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The summaries show the token, the email, the remaining days of the unpaid account and
        // the time of the last sync.
        assertEquals(token, settings.findPreference("sync_token").getSummary().toString());
        assertEquals("konto@example.org", settings.findPreference("sync_email").getSummary().toString());
        assertEquals("Noch 0 Tage aktiv", settings.findPreference("order").getSummary().toString());
        assertTrue(settings.findPreference("start_sync").getSummary().toString().startsWith("Letzte Synchronisierung: "));

        // Clicking the token entry copies the token to the clipboard.
        settings.findPreference("sync_token").performClick();
        assertEquals(token, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        // Sync now starts REFRESH and then CHECK_ALL_IMAGES, which are read in that order from the
        // start queue.
        settings.findPreference("sync_now").performClick();
        assertEquals("de.brarovo.Kochbuch.intent.action.REFRESH", shadowOf(app).getNextStartedService().getAction());
        assertEquals("de.brarovo.Kochbuch.intent.action.CHECK_ALL_IMAGES", shadowOf(app).getNextStartedService().getAction());
        // without network, sync now says so on the entry
        ConnectivityManager connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline check.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        settings.findPreference("sync_now").performClick();
        runSyncService();
        assertEquals(app.getString(R.string.braucht_internet), settings.findPreference("start_sync").getSummary().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The order entry's request runs through SyncService before an ACTION_VIEW browser intent
        // for the order page, carrying an auto-login id, is recorded.
        settings.findPreference("order").performClick();
        runSyncService();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://www.cookbook-sync.example/kb/account/order?autoLoginId="));

        // Unchecking starts LOGOUT and checking again starts REFRESH, and both entries stay
        // enabled afterwards.
        CheckBoxPreference startSync = settings.findPreference("start_sync");
        startSync.performClick();
        assertFalse(startSync.isChecked());
        assertEquals("de.brarovo.Kochbuch.intent.action.LOGOUT", shadowOf(app).getNextStartedService().getAction());
        startSync.performClick();
        assertTrue(startSync.isChecked());
        assertEquals("de.brarovo.Kochbuch.intent.action.REFRESH", shadowOf(app).getNextStartedService().getAction());
        assertTrue(startSync.isEnabled());
        assertTrue(settings.findPreference("sync_now").isEnabled());
    }
}
