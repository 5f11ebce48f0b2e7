/*
 * Asks a yes or no question with a title and message from the caller. Yes deletes every recipe
 * whose id is in the "keys" array, then starts SyncService with DATA_CHANGED and broadcasts
 * NEW_DATA_AVAILABLE. It also calls refresh() directly on the host activity when that activity
 * implements DataChangeListener. No only closes the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.SyncService;

public class DeleteEntriesDialog extends DialogFragment {
    /**
     * Each key is passed to deleteRecipe. With an empty array nothing is deleted, but the sync
     * start, broadcast and refresh still run.
     */
    public static DeleteEntriesDialog newInstance(String title, String message, long[] keys) {
        DeleteEntriesDialog deleteEntriesDialog = new DeleteEntriesDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putLongArray("keys", keys);
        deleteEntriesDialog.setArguments(bundle);
        return deleteEntriesDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle params = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(params.getString("title"));
        builder.setMessage(params.getString("message"));
        builder.setPositiveButton(this.getText(R.string.ja), ((dialog, item) -> this.deleteEntries(params, dialog, item)));
        // A null listener makes this button only dismiss the dialog.
        builder.setNegativeButton(this.getText(R.string.nein), null);
        return builder.create();
    }

    private void deleteEntries(Bundle params, DialogInterface dialog, int item) {

        // Uses the same arguments Bundle captured in onCreateDialog.
        for (long id : params.getLongArray("keys")) {
            ((KochbuchApplication) getActivity().getApplication()).getDatabase().deleteRecipe(id, true);
        }
        // One sync start covers the whole batch, after all deletions are done.
        getActivity().startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, getActivity(), SyncService.class));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE"));

        // This is a direct refresh for a getActivity() that implements DataChangeListener, in addition to
        // the broadcast.
        if (getActivity() instanceof DataChangeListener) {
            ((DataChangeListener) getActivity()).refresh();
        }
    }
}
