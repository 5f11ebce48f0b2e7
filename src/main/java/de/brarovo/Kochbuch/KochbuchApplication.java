/*
 * Holds app-wide state: the recipe database, lazily built picture caches, the theme setting and
 * the background sync switch. startSyncing and stopSyncing only post enableSyncRunnable or
 * disableSyncRunnable on a handler bound to the main thread, so syncActive changes on that thread.
 * Stopping is delayed by two seconds, so a quick restart can cancel it. While sync is on,
 * refreshRunnable sends SyncService a refresh every minute; from API 24 a JobScheduler job waits
 * for the network, and before that the ConnectivityReceiver component does. syncReceiver turns
 * local broadcasts about registration and login into stored tokens and login requests to
 * SyncService.
 */
package de.brarovo.Kochbuch;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import app.database.RecipeDao;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.brarovo.Kochbuch.picture.PictureCache2;
import de.brarovo.Kochbuch.picture.PictureCache;

public class KochbuchApplication extends Application {
    // Solange der Sync aktiv ist, wird jede Minute ein Refresh an den SyncService geschickt.
    private final long refreshIntervalMs = 60 * 1000;
    /**
     * Delay before disableSyncRunnable runs. A startSyncing call within these 2 s removes the
     * pending disable, and because syncActive is still true, sync simply stays on.
     */
    private final long retryDelayMs = 2 * 1000;
    /**
     * Created while the application object is constructed, so it is bound to the main looper, and
     * every runnable below runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself after each run, so once posted it repeats every refreshIntervalMs until
     * disableSyncRunnable removes it with removeCallbacks.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            startService(new Intent("de.brarovo.Kochbuch.intent.action.REFRESH", null, getApplicationContext(), SyncService.class));
            handler.postDelayed(refreshRunnable, refreshIntervalMs);
        }
    };
    /**
     * The primary job waits for the network while sync is active. The secondary job is scheduled
     * after sync stops, and only when a push or an image upload is still pending. Separate ids
     * keep cancel(primaryJobId) from removing the pending-upload job.
     */
    private final int primaryJobId = 1;
    private final int secondaryJobId = 2;
    /**
     * Sets syncActive first, so a ConnectivityJob that fires afterwards sends the refresh action
     * instead of a plain start.
     */
    private final Runnable enableSyncRunnable = new Runnable() {
        @Override
        public void run() {
            syncActive = true;
            getPictureManager().register();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // ab sdk v24 wartet ein Job auf Netzverfügbarkeit,
                // der connectivity receiver wird abgeschaltet
                getPackageManager().setComponentEnabledSetting(
                        new ComponentName(KochbuchApplication.this, ConnectivityReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Scheduling again under an id that is already pending replaces that job, so
                // enabling sync more than once still leaves a single network-triggered job.
                JobInfo.Builder builder = new JobInfo.Builder(primaryJobId, new ComponentName("de.brarovo.Kochbuch", ConnectivityJob.class.getName()));
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                jobScheduler.schedule(builder.build());

                // auch noch beginnen wir unser triggern des refresh alle 60 sekunden.
                handler.postDelayed(refreshRunnable, refreshIntervalMs);
            } else {
                // aber vor sdk version 24 müssen wir uns in den connectivity
                // change broadcast receiver eintragen
                handler.post(refreshRunnable);
                // Before API 24 the first refresh is posted at once instead of after a minute.
                // Resetting the receiver to the DEFAULT state re-enables it as the manifest
                // declares it.
                getPackageManager().setComponentEnabledSetting(
                        new ComponentName(KochbuchApplication.this, ConnectivityReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            }
        }
    };
    /**
     * Undoes enableSyncRunnable. It clears the flag and stops the minute refresh loop first, then
     * decides how to keep waiting for the network, based on the pending-work flags in the "sync"
     * preferences file.
     */
    private final Runnable disableSyncRunnable = new Runnable() {
        @Override
        public void run() {
            syncActive = false;
            handler.removeCallbacks(refreshRunnable);

            // This is the private "sync" file, which is separate from the default preferences that
            // syncReceiver reads and writes.
            SharedPreferences prefs = getSharedPreferences("sync", Context.MODE_PRIVATE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // für sdk v24 gibt es einen extra JobScheduler
                JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Cancels only the primary job; a secondary job scheduled earlier is left in
                // place.
                jobScheduler.cancel(primaryJobId);

                // wenn ein Push + Netzverfügbarkeit benötigt wird, starten wir trotzdem einen Job
                if (prefs.getBoolean("needPush", false) || prefs.getBoolean("needUploadImage", false)) {
                    JobInfo.Builder builder = new JobInfo.Builder(secondaryJobId, new ComponentName("de.brarovo.Kochbuch", ConnectivityJob.class.getName()));
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    jobScheduler.schedule(builder.build());
                }
            } else {
                // aber falls vor sdk version 24, dann deregistrieren wir uns, aber nur wenn keine Push
                // notwendig ist
                if (!prefs.getBoolean("needPush", false)) {
                    getPackageManager().setComponentEnabledSetting(
                            new ComponentName(KochbuchApplication.this, ConnectivityReceiver.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
            getPictureManager().unregister();
        }
    };
    /**
     * Read by ConnectivityJob through isSyncActive and written only by the enable and disable
     * runnables.
     */
    private boolean syncActive = false;
    private RecipeDao database;
    private PictureCache pictureManager;
    private PictureCache2 imageLoader;
    /**
     * Handles the three local actions registered in onCreate. REGISTERED stores the token, or
     * clears start_sync when the token is null. LOGGED_IN drops sync_vorhanden_token; on success
     * it stores the token and sends SyncService REFRESH then DATA_CHANGED, and on failure it
     * clears start_sync.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KochbuchApplication.this);

            String action = intent.getAction();

            if ("de.brarovo.Kochbuch.intent.action.REGISTERED".equals(action)) {
                String token = intent.getStringExtra("token");
                if (token != null)
                    prefs.edit().putString("sync_token", token).apply();
                else
                    prefs.edit().putBoolean("start_sync", false).apply();
            } else if ("de.brarovo.Kochbuch.intent.action.LOGGED_IN".equals(action)) {
                prefs.edit().remove("sync_vorhanden_token").apply();
                if (intent.getBooleanExtra("loggedIn", false)) {
                    prefs.edit().putString("sync_token", intent.getStringExtra("token")).apply();
                    KochbuchApplication.this.startService(new Intent("de.brarovo.Kochbuch.intent.action.REFRESH", null, context, SyncService.class));
                    KochbuchApplication.this.startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, context, SyncService.class));
                } else
                    prefs.edit().putBoolean("start_sync", false).apply();
            }

            // Only REGISTERED or LOGIN_REQUIRED, and only while start_sync is still true, lead to
            // a login request. A REGISTERED with a null token has just cleared start_sync through
            // apply(), which updates the in-memory value at once, so that case never gets here.
            if (("de.brarovo.Kochbuch.intent.action.REGISTERED".equals(action) || "de.brarovo.Kochbuch.intent.action.LOGIN_REQUIRED".equals(action)) &&
                    prefs.getBoolean("start_sync", false)) {
                String email = prefs.getString("sync_email", null);
                String token = prefs.getString("sync_token", null);
                // sonst das vorhandene Token verwenden
                if (token == null)
                    token = prefs.getString("sync_vorhanden_token", null);

                // Tokens are tried in order: sync_token first, then sync_vorhanden_token. With
                // neither present nothing is sent, and the email extra is added only when one is
                // stored.
                if (token != null) { // login
                    Intent loginIntent = new Intent("de.brarovo.Kochbuch.intent.action.LOGIN_TOKEN", null, context, SyncService.class);
                    loginIntent.putExtra("token", token);
                    if (email != null)
                        loginIntent.putExtra("email", email);
                    KochbuchApplication.this.startService(loginIntent);
                }
            }

        }
    };
    public String versionName;

    /**
     * Picks one of three styles from the two flags; an overlay requires no action bar, and both
     * flags true throws IllegalArgumentException. The return value is the stored theme setting,
     * not the style id.
     */
    public static int applyTheme(Activity activity, boolean hasActionBar, boolean isOverlayed) {
        if (isOverlayed) {
            if (hasActionBar)
                throw new IllegalArgumentException("overlay not combineable with actionbar!");
            else
                activity.setTheme(R.style.Kochbuch_Theme_NoActionBar_Overlay);
        }
        else if (hasActionBar)
            activity.setTheme(R.style.Kochbuch_Theme);
        else
            activity.setTheme(R.style.Kochbuch_Theme_NoActionBar);

        return getThemeSetting(activity.getApplication());
    }

    public static int getThemeSetting(Application app) {
        // The setting is stored as a string. The default "2" selects follow-system in setTheme,
        // and a non-numeric value throws NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(app).getString("theme", "2"));
    }

    public static void recreateActivity(Activity activity) {
        activity.recreate();
    }

    public RecipeDao getDatabase() {
        return database;
    }

    /**
     * Built on first use rather than in onCreate. onLowMemory reads the field directly, so it
     * never forces the cache to be created.
     */
    public PictureCache getPictureManager() {
        if (pictureManager == null)
            pictureManager = new PictureCache(this);
        return pictureManager;
    }

    public PictureCache2 getImageLoader() {
        if (imageLoader == null)
            imageLoader = new PictureCache2(this);
        return imageLoader;
    }

    public boolean isSyncActive() {
        return syncActive;
    }

    /**
     * Passes the numeric setting 0–2 to the overridden setTheme, which turns it into a night mode
     * instead of treating it as a style resource.
     */
    public void applyThemeSetting() {
        setTheme(getThemeSetting(this));
    }

    /**
     * Removing both pending runnables first cancels a delayed disable from stopSyncing. If sync is
     * still active, nothing more is needed.
     */
    public void startSyncing() {
        handler.removeCallbacks(enableSyncRunnable);
        handler.removeCallbacks(disableSyncRunnable);

        // only start when not already active
        if (!syncActive) {
            handler.post(enableSyncRunnable);
        }
    }

    public void stopSyncing() {
        handler.removeCallbacks(enableSyncRunnable);
        handler.removeCallbacks(disableSyncRunnable);
        // Schedules the disable only while sync is active; the delay gives a following
        // startSyncing the chance to cancel it.
        if (syncActive) {
            handler.postDelayed(disableSyncRunnable, retryDelayMs);
        }
    }

    @Override
    /*
     * Occurs when the application is first created
     */
    public void onCreate() {
        super.onCreate();
        Log.d("Kochbuch", "kochbuch on create");
        try {
            // If the lookup fails, versionName stays null.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("KochbuchApplication", e.getMessage());
        }

        // Created eagerly here, so getDatabase returns this instance for the rest of the process.
        database = new RecipeDao(this);

        IntentFilter filter = new IntentFilter("de.brarovo.Kochbuch.intent.action.LOGIN_REQUIRED");
        filter.addAction("de.brarovo.Kochbuch.intent.action.REGISTERED");
        filter.addAction("de.brarovo.Kochbuch.intent.action.LOGGED_IN");
        // Registered with LocalBroadcastManager, so only broadcasts sent in-process through the
        // same manager reach syncReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);

        // Notification channels exist only from API 26; the platform allows creating the same
        // channels again on every launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id of the channel.
            String id = "import_export_channel";
            // The user-visible name of the channel.
            CharSequence name = "Import/Export";
            // The importance of the notification channel.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);


            // The id of the channel.
            String id2 = "import_export_channel_done";
            // The user-visible name of the channel.
            CharSequence name2 = "Import/Export finished";
            // The importance of the notification channel.
            int importance2 = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel2 = new NotificationChannel(id2, name2, importance2);
            mNotificationManager.createNotificationChannel(mChannel2);

            // The id of the channel.
            String id3 = "syncro_channel";
            // The user-visible name of the channel.
            CharSequence name3 = "Syncro";
            // The importance of the notification channel.
            int importance3 = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel3 = new NotificationChannel(id3, name3, importance3);
            mNotificationManager.createNotificationChannel(mChannel3);
        }
        // Applies the stored night mode once at startup.
        applyThemeSetting();
    }

    @Override
    /*
     * Bei knappem Speicher die Caches aufräumen
     */
    public void onLowMemory() {
        super.onLowMemory();
        // Clears only a cache that already exists; the image loader is not touched.
        if (pictureManager != null)
            pictureManager.clearCaches();
    }

    /**
     * Takes the setting index rather than a style id. Any value outside 0–2 throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void setTheme(int id) {
        // 0 = dunkel, 1 = hell, 2 = System folgen
        AppCompatDelegate.setDefaultNightMode(new int[]{
                AppCompatDelegate.MODE_NIGHT_YES,
                AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM}[id]);
    }


}
