/*
 * Runs as a scheduled job once a network is available and hands the work to SyncService. While
 * sync is active it sends the refresh action; otherwise it starts the service with a plain intent.
 * Returning false reports no remaining work, so the scheduler treats the job as finished once the
 * service has been started.
 */
package de.brarovo.Kochbuch;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

@TargetApi(21)
public class ConnectivityJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // The cast assumes the manifest names KochbuchApplication as the application class; its
        // sync flag decides which intent is sent.
        KochbuchApplication app = (KochbuchApplication) getBaseContext().getApplicationContext();
        try {
            if (app.isSyncActive()) {
                getBaseContext().startService(new Intent("de.brarovo.Kochbuch.intent.action.REFRESH", null, getBaseContext(), SyncService.class));
            } else {
                getBaseContext().startService(new Intent(getBaseContext(), SyncService.class));
            }
        } catch (Exception e) {
            Log.e("ConnectivityJob", "Failed to start background sync service:" + e);
        }

        // Die eigentliche Arbeit läuft im Sync-Service weiter, der Job selbst ist damit beendet.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
