package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import broadcast.LocalBroadcaster;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.SyncService;

/**
 * Yes/no confirmation that deletes several entries by the ids in "keys".
 */
public class DeleteEntriesDialog extends DialogFragment {
    /**
     * keys must not be null, because deleteEntries iterates it directly. An empty array deletes
     * nothing but still triggers sync and the broadcast.
     */
    public static DeleteEntriesDialog newInstance(String title, String message, long[] keys) {
        DeleteEntriesDialog deleteEntriesDialog = new DeleteEntriesDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putLongArray("keys", keys);
        deleteEntriesDialog.O1(bundle);
        return deleteEntriesDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle params = B();
        AlertDialog.Builder builder = new AlertDialog.Builder(w());
        builder.r(params.getString("title"));
        builder.g(params.getString("message"));
        builder.n(this.h0(R.string.ja), ((dialog, item) -> this.deleteEntries(params, dialog, item)));
        builder.j(this.h0(R.string.nein), null);
        return builder.a();
    }

    /**
     * Each entry is deleted one by one. Sync and the broadcast happen once, after all deletions.
     */
    private void deleteEntries(Bundle params, DialogInterface dialog, int item) {

        for (long id : params.getLongArray("keys")) {
            ((KochbuchApplication) w().getApplication()).getDatabase().deleteEntry(id, true);
        }
        w().startService(new Intent("de.example.Kochbuch.intent.action.DATA_CHANGED", null, w(), SyncService.class));
        LocalBroadcaster.getInstance(w()).sendBroadcast(new Intent("de.example.Kochbuch.intent.action.NEW_DATA_AVAILABLE"));

        // This is a direct refresh for a w() that implements DataChangeListener, in addition to
        // the broadcast.
        if (w() instanceof DataChangeListener) {
            ((DataChangeListener) w()).refresh();
        }
    }
}
