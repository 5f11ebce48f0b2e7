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
 * Yes/no confirmation that deletes one category by the "key" argument.
 */
public class DeleteEntryDialog extends DialogFragment {
    /**
     * Order matters here: delete, then start SyncService with DATA_CHANGED, then broadcast
     * NEW_DATA_AVAILABLE so listeners reload data that has already changed.
     */
    private void deleteEntry(Bundle params, DialogInterface dialog, int item) {
        ((KochbuchApplication) w().getApplication()).getDatabase().deleteCategory(params.getLong("key"), true);
        w().startService(new Intent("de.example.Kochbuch.intent.action.DATA_CHANGED", null, w(), SyncService.class));
        LocalBroadcaster.getInstance(w()).sendBroadcast(new Intent("de.example.Kochbuch.intent.action.NEW_DATA_AVAILABLE"));
    }

    /**
     * title and message are shown as given. key identifies the category passed to deleteCategory.
     */
    public static DeleteEntryDialog newInstance(String title, String message, long key) {
        DeleteEntryDialog deleteEntryDialog = new DeleteEntryDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putLong("key", key);
        deleteEntryDialog.O1(bundle);
        return deleteEntryDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle params = this.B();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.w());
        builder.r(params.getString("title"));
        builder.g(params.getString("message"));
        builder.n(this.h0(R.string.ja), (dialog, item) -> deleteEntry(params, dialog, item));
        // The "no" button passes a null listener, so it neither deletes nor notifies.
        builder.j(this.h0(R.string.nein), null);
        return builder.a();
    }
}
