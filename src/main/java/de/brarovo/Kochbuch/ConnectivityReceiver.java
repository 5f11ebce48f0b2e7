package de.brarovo.Kochbuch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Below API 24: on a connectivity change with a network, starts SyncService as ConnectivityJob
 * does, with REFRESH while sync is active.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            return;
        KochbuchApplication app = (KochbuchApplication) context.getApplicationContext();
        if (app.isSyncActive())
            context.startService(new Intent("de.brarovo.Kochbuch.intent.action.REFRESH", null, context, SyncService.class));
        else
            context.startService(new Intent(context, SyncService.class));
    }
}
