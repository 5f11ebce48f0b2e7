/*
 * Runs recipe import and export requests one at a time on the IntentService worker thread, handing
 * the work to a RecipeImporter or RecipeExporter built in onCreate. Each request first sends a
 * local broadcast under its own action, then a second broadcast with the same action carrying a
 * boolean "result" extra, so receivers tell start from finish by whether that extra is present.
 * Bound clients reach the running instance through LocalBinder and can poll isImporting while work
 * is under way.
 */
package de.brarovo.Kochbuch.service.import_export;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.export.RecipeExporter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.SyncService;

public class ImportExportService extends IntentService {

    private final IBinder binder = new LocalBinder();

    /**
     * volatile because it is written on the worker thread and read by bound clients on other
     * threads.
     */
    private volatile boolean importing;
    private RecipeImporter importer;
    private boolean exporting;
    private RecipeExporter exporter;

    public boolean isImporting() {
        return importing;
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so callers in the same process can call its methods
         * directly.
         */
        public ImportExportService getService() {
            return ImportExportService.this;
        }
    }

    public ImportExportService() {
        super("ImportExportService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        importer = new RecipeImporter(this);
        exporter = new RecipeExporter(this);
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if("de.brarovo.Kochbuch.intent.action.IMPORT_FILE".equals(intent.getAction())) {
            importing = true;
            Intent importStartedIntent = new Intent("de.brarovo.Kochbuch.intent.action.IMPORT_FILE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(importStartedIntent);
            Intent broadcastIntent = new Intent("de.brarovo.Kochbuch.intent.action.IMPORT_FILE");
            // Blocks the worker thread until the whole file is processed; "deleteBeforeImport"
            // defaults to false, so without it imported data is merged into existing data.
            boolean importSuccess = importer.importFile(intent.getData(), intent.getBooleanExtra("deleteBeforeImport", false));
            broadcastIntent.putExtra("result", importSuccess);
            importing = false;
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            if(importSuccess) {
                // A successful import changes stored data, so SyncService is started with the
                // data-changed action.
                startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, this, SyncService.class));
                de.brarovo.Kochbuch.picture.PictureCache2.isStorageMounted();
            }
        }
        else if ("de.brarovo.Kochbuch.intent.action.EXPORT_FILE".equals(intent.getAction())) {
            exporting = true;
            Intent exportStartedIntent = new Intent("de.brarovo.Kochbuch.intent.action.EXPORT_FILE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(exportStartedIntent);
            Intent broadcastIntent = new Intent("de.brarovo.Kochbuch.intent.action.EXPORT_FILE");
            // Missing extras default to false for pictures and zip output, and to -1 for
            // "rezeptKey".
            boolean exportSuccess = exporter.export(intent.getData(),
                                                    intent.getBooleanExtra("exportPictures",false),
                                                    intent.getBooleanExtra("exportToZipFile",false),
                                                    intent.getLongExtra("rezeptKey", -1L));
            broadcastIntent.putExtra("result", exportSuccess);
            exporting = false;
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
