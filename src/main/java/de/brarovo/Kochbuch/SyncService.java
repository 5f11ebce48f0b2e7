/*
 * Handles sync requests one intent at a time on the IntentService worker thread, passing each one
 * to a SyncClient created in onCreate. The incoming action is stripped of its prefix; setup
 * actions always run, while other actions run only when the start_sync setting is on and a network
 * is connected. The needPush and needUploadImage flags in the "sync" preferences record work left
 * unfinished, so that a later run can take it up. Progress and results go out as local broadcasts
 * whose actions use the same prefix.
 */
package de.brarovo.Kochbuch;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Runs the sync requests of the app one after the other through SyncClient and tells the app
 * about each step with local broadcasts (de.brarovo.Kochbuch.intent.action.*).
 */
public class SyncService extends IntentService {
    /**
     * Prefix shared by incoming and outgoing actions; it is stripped from incoming ones.
     */
    private static final String ACTION = "de.brarovo.Kochbuch.intent.action.";
    private SyncClient client;

    public SyncService() {
        super("SyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the client needs the service as Context; every request of this
        // service then uses the same client.
        client = new SyncClient(this);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts stay inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String action) {
        broadcast(new Intent(ACTION + action));
    }

    private boolean hasNetwork() {
        // getActiveNetworkInfo returns null when no network is active, which counts as no network.
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // E.g. "de.brarovo.Kochbuch.intent.action.REFRESH" becomes "REFRESH"; a null intent or a
        // missing action becomes "", which is handled like DATA_CHANGED.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction().replace(ACTION, "");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences syncPrefs = getSharedPreferences("sync", Context.MODE_PRIVATE);
        // These actions set up or end the account, so they run even while sync is switched off.
        boolean setUp = action.equals("REGISTER") || action.equals("LOGIN_TOKEN") || action.equals("LOGOUT");
        // Sync work runs only while sync is switched on; a wanted push waits for the next chance.
        if (!setUp && !settings.getBoolean("start_sync", false)) {
            if (action.equals("DATA_CHANGED"))
                syncPrefs.edit().putBoolean("needPush", true).apply();
            return;
        }
        // Only DATA_CHANGED records a pending push here; an empty action that fails for lack of
        // network sets no flag.
        if (!hasNetwork()) {
            if (action.equals("DATA_CHANGED"))
                syncPrefs.edit().putBoolean("needPush", true).apply();
            broadcast("NO_INTERNET");
            return;
        }
        // Only these actions are bracketed by START_SYNC and END_SYNC; END_SYNC is sent from
        // finally, so it also follows a failure.
        boolean syncRun = action.equals("REFRESH") || action.equals("DATA_CHANGED") || action.isEmpty();
        if (syncRun)
            broadcast("START_SYNC");
        try {
            switch (action) {
                case "REGISTER": {
                    broadcast("START_REGISTER");
                    String email = intent.getStringExtra("email");
                    String token = client.register(email);
                    // kept only for an account that exists; the login after REGISTERED reads it
                    if (token != null)
                        settings.edit().putString("sync_email", email).apply();
                    // The token may be null, and it is broadcast as it is.
                    Intent registered = new Intent(ACTION + "REGISTERED");
                    registered.putExtra("token", token);
                    broadcast(registered);
                    break;
                }
                case "LOGIN_TOKEN": {
                    broadcast("START_LOGIN");
                    String token = intent.getStringExtra("token");
                    String email = intent.getStringExtra("email");
                    // With an email this is a login with email and token; without one, a login
                    // with the token alone.
                    boolean loggedIn = email != null ? client.login(email, token) : client.loginWithToken(token);
                    // daysLeft is stored only when the client reports a value.
                    if (client.daysLeft != null)
                        syncPrefs.edit().putInt("daysLeft", client.daysLeft).apply();
                    Intent result = new Intent(ACTION + "LOGGED_IN");
                    result.putExtra("loggedIn", loggedIn);
                    result.putExtra("token", token);
                    broadcast(result);
                    break;
                }
                case "LOGOUT":
                    client.logout();
                    break;
                case "REFRESH":
                    // Pulls before pushing, so the push starts from the server's latest data.
                    if (client.pull())
                        broadcast("NEW_DATA_AVAILABLE");
                    push(syncPrefs);
                    break;
                case "DATA_CHANGED":
                case "":
                    // The flag is set before the push, so an exception leaves it set for a later
                    // run.
                    syncPrefs.edit().putBoolean("needPush", true).apply();
                    push(syncPrefs);
                    // Retries an image upload only if an earlier one was left unfinished.
                    if (syncPrefs.getBoolean("needUploadImage", false))
                        upload(syncPrefs);
                    break;
                case "CHECK_IMAGES":
                    // A missing rezeptKey extra is passed as -1.
                    if (client.updateChangedRecipePictures(intent.getLongExtra("rezeptKey", -1)))
                        upload(syncPrefs);
                    break;
                case "CHECK_ALL_IMAGES":
                    client.updateChangedPictures();
                    upload(syncPrefs);
                    break;
                case "CHANGED_IMAGE":
                    upload(syncPrefs);
                    break;
                case "GET_PICTURE": {
                    String filename = intent.getStringExtra("filename");
                    // The result's action is whatever downloadPicture returns; the filename is
                    // added so that receivers can match the answer to their request.
                    Intent result = new Intent(client.downloadPicture(intent.getBooleanExtra("thumb", true),
                            intent.getIntExtra("width", 0), intent.getIntExtra("height", 0), filename));
                    result.putExtra("filename", filename);
                    broadcast(result);
                    break;
                }
                case "OPEN_LOGGEDIN_PAGE": {
                    Uri page = Uri.parse(client.baseUrl + intent.getStringExtra("page"))
                            .buildUpon().appendQueryParameter("autoLoginId", client.getAutoLoginId()).build();
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    startActivity(new Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                }
                default:
                    // Unknown actions are only logged; none of them sends START_SYNC or END_SYNC.
                    Log.w("SyncService", "unknown action " + action);
            }
        } catch (SyncClient.NotLoggedInException e) {
            // Each client failure type maps to its own broadcast so that the UI can react to it.
            broadcast("LOGIN_REQUIRED");
        } catch (SyncClient.ConnectionException e) {
            Log.e("SyncService", "connection failed", e);
            broadcast("SERVER_UNAVAILABLE");
        } catch (SyncClient.InvalidResponseException | RuntimeException e) {
            Log.e("SyncService", "wrong response", e);
            broadcast("WRONG_RESPONSE");
        } finally {
            if (syncRun)
                broadcast("END_SYNC");
        }
    }

    /**
     * Pushes the flagged rows, 100 recipes at a time. When the server holds a newer version, it is
     * pulled first and the push is tried once more.
     */
    private void push(SharedPreferences syncPrefs) throws SyncClient.ConnectionException,
            SyncClient.NotLoggedInException, SyncClient.InvalidResponseException {
        // Without the flag, nothing is pushed.
        if (!syncPrefs.getBoolean("needPush", false))
            return;
        // At most two tries: if the second one also reports a newer version, the loop ends with
        // needPush still set.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                // push returns true while more batches remain.
                while (client.push()) {
                    // next batch
                }
                // Cleared only after every batch went through.
                syncPrefs.edit().putBoolean("needPush", false).apply();
                return;
            } catch (SyncClient.NewerVersionAvailableException e) {
                // Brings the newer server data in before the next try and tells the app when new
                // data arrived.
                if (client.pull())
                    broadcast("NEW_DATA_AVAILABLE");
            }
        }
    }

    private void upload(SharedPreferences syncPrefs) throws SyncClient.ConnectionException,
            SyncClient.NotLoggedInException, SyncClient.InvalidResponseException {
        // Set before uploading, so a failure leaves it true and a later DATA_CHANGED or empty
        // action retries the upload.
        syncPrefs.edit().putBoolean("needUploadImage", true).apply();
        // Uploads one picture per call until the client reports none left.
        while (client.uploadPictures()) {
            // next picture
        }
        syncPrefs.edit().putBoolean("needUploadImage", false).apply();
    }
}
