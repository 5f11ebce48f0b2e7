/*
 * Asks a yes or no question with a title and message from the caller, then on yes deletes the
 * category stored under "key" through deleteCategory. Afterwards it starts SyncService with
 * DATA_CHANGED and broadcasts NEW_DATA_AVAILABLE. Unlike DeleteEntriesDialog, it does not call
 * DataChangeListener, so the host sees the change only through the broadcast.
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

public class DeleteEntryDialog extends DialogFragment {
    /**
     * Deletes first, then starts the sync and sends the broadcast, so receivers reload after the
     * row is already gone.
     */
    private void deleteEntry(Bundle params, DialogInterface dialog, int item) {
        ((KochbuchApplication) getActivity().getApplication()).getDatabase().deleteCategory(params.getLong("key"), true);
        getActivity().startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, getActivity(), SyncService.class));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE"));
    }

    /**
     * A missing "key" would read as 0 through getLong.
     */
    public static DeleteEntryDialog newInstance(String title, String message, long key) {
        DeleteEntryDialog deleteEntryDialog = new DeleteEntryDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putLong("key", key);
        deleteEntryDialog.setArguments(bundle);
        return deleteEntryDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle params = this.getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(params.getString("title"));
        builder.setMessage(params.getString("message"));
        builder.setPositiveButton(this.getText(R.string.ja), (dialog, item) -> deleteEntry(params, dialog, item));
        // No only dismisses.
        builder.setNegativeButton(this.getText(R.string.nein), null);
        return builder.create();
    }
}
