/*
 * Shows a dialog with name and description inputs for the category whose key is passed in, titled
 * and handled by an "ADD" or "EDIT" action argument. onCreateDialog inflates the view, restores
 * the texts last shown from saved state and loads the category from the application's database.
 * While the dialog is resumed, a local broadcast receiver reloads the category, and fillFields
 * only overwrites an input whose stored value changed. Saving writes any changed text back, marks
 * the row modified, starts SyncService and broadcasts NEW_DATA_AVAILABLE. Cancelling in ADD mode
 * deletes the category by its key.
 */
package dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import model.Category;

import resources.AppUtils;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.SyncService;

public class CategoryEditDialog extends DialogFragment {
    /**
     * Set by loadCategory and replaced by saveCategory after a write; onSaveInstanceState and
     * saveCategory read it, so it must be non-null once the dialog is showing.
     */
    private Category category;
    private View dialogView;
    private EditText nameInput;
    private EditText descriptionInput;
    /**
     * Together with originalDescription, holds the stored values last copied into the inputs.
     * Example: originalName is "Soups" and the user types "Soup"; a reload that still returns
     * "Soups" leaves the input alone, while one returning "Stews" replaces it.
     */
    private String originalName;
    private String originalDescription;
    /**
     * Assigned in onAttach, which runs before onCreateDialog uses it for the first database query.
     */
    private KochbuchApplication app;
    // Reloads the category whenever new data arrives, except for save requests
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onResume registers for SAVE_DATA as well, so this check is what keeps a save request
            // from triggering a reload.
            if (!"de.brarovo.Kochbuch.intent.action.SAVE_DATA".equals(intent.getAction())) {
                refreshCategory(CategoryEditDialog.this);
            }
        }
    };
    /**
     * action is compared against "ADD" and "EDIT" only; any other value gives an untitled dialog
     * whose cancel deletes nothing.
     */
    public static CategoryEditDialog newInstance(String action, long kategorieKey) {
        CategoryEditDialog dialog = new CategoryEditDialog();
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putLong("kategorieKey", kategorieKey);
        dialog.setArguments(params);
        return dialog;
    }

    /**
     * A missing key reads as 0. The fields are filled only for a category that was found and is
     * not deleted.
     */
    private void loadCategory() {
        // Reached again from the receiver, so a category deleted elsewhere while the dialog is
        // open closes it.
        category = app.getDatabase().queryCategory(getArguments().getLong("kategorieKey", 0L));
        if (category != null && !category.isDeleted()) {
            fillFields(category);
        } else {
            dismiss();
        }
    }
    /**
     * category must be non-null here. The early return covers the state after onDestroyView has
     * cleared the views.
     */
    private void saveCategory() {
        Category update = new Category();
        if (nameInput == null) return;

        String nameText = nameInput.getText().toString();
        String descriptionText = descriptionInput.getText().toString();
        // An unchanged save does no database write and starts no sync, though onSaveClicked still
        // broadcasts afterwards.
        if (!nameText.equals(category.getName()) || !descriptionText.equals(category.getDescription())) {
            update.setDescription(descriptionText);
            update.setName(nameText);
            // sortOrder, uid and id are copied so the update replaces the same row in the same
            // position; deleted keeps its default false.
            update.setSortOrder(category.getSortOrder());
            update.setUid(category.getUid());
            update.setId(category.getId());
            // The stored text is the cleaned text, which may differ from what the user typed.
            update.trimFields();
            app.getDatabase().updateCategory(update);
            // Flags the row for sync, then SyncService is started with DATA_CHANGED to pick it up.
            app.getDatabase().setCategoryModified(true, category.getId());
            getActivity().startService(new Intent("de.brarovo.Kochbuch.intent.action.DATA_CHANGED", null, getActivity(), SyncService.class));
            // Later saves compare against the values just written rather than the ones first
            // loaded.
            category = update;
        }
    }

    private void fillFields(Category category) {
        // Null after onDestroyView, so a broadcast that arrives after the view is gone changes
        // nothing.
        if (dialogView != null) {
            if (!category.getName().equals(originalName)) {
                AppUtils.setTextKeepSelection(nameInput, category.getName());
                originalName = category.getName();
            }
            if (!category.getDescription().equals(originalDescription)) {
                AppUtils.setTextKeepSelection(descriptionInput, category.getDescription());
                originalDescription = category.getDescription();
            }
        }
    }

    private void onSaveClicked(DialogInterface dialog, int item) {
        saveCategory();
        // Sent whether or not saveCategory wrote anything, so other NEW_DATA_AVAILABLE receivers
        // always reload.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE"));
    }

    private void onCancelClicked(Bundle params, DialogInterface dialog, int item) {
        // In ADD mode the category row already exists under the given key, so cancelling removes
        // it rather than leaving an empty entry.
        if (params.getString("action").equals("ADD")) {
            app.getDatabase().deleteCategory(this.getArguments().getLong("kategorieKey", 0L), true);
        }
    }
    @Override
    public void onAttach(Context activity) {
        // getActivity() already returns the host here, so the application object is ready before
        // any later lifecycle call.
        app = (KochbuchApplication) getActivity().getApplication();
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        // Clearing these makes fillFields and saveCategory skip their work once the views are
        // gone.
        dialogView = null;
        nameInput = null;
        descriptionInput = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume. The two must stay balanced.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE");
        filter.addAction("de.brarovo.Kochbuch.intent.action.SAVE_DATA");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver, filter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateDialog as originalName and originalDescription, so after recreation
        // an unchanged stored value does not overwrite the text the inputs already hold.
        outState.putString("kategorieName", category.getName());
        outState.putString("kategorieBeschreibung", category.getDescription());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle params = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (params.getString("action").equals("ADD")) {
            builder.setTitle(R.string.neuekategorie);
        } else if (params.getString("action").equals("EDIT")) {
            builder.setTitle(R.string.kategorieumbenennen);
        }
        // "layout_inflater" is the string value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService("layout_inflater");
        dialogView = inflater.inflate(R.layout.kategorie_bearbeiten, null);
        builder.setView(dialogView);
        builder.setPositiveButton(getText(R.string.speichern), (dialog, item) -> this.onSaveClicked(dialog, item));
        builder.setNegativeButton(getText(R.string.abbrechen), ((dialog, item) -> this.onCancelClicked(params, dialog, item)));
        // Looked up before loadCategory, because fillFields writes into these inputs.
        this.nameInput = this.dialogView.findViewById(R.id.txtName);
        this.descriptionInput = this.dialogView.findViewById(R.id.txtBeschreibung);
        // On a first showing the originals stay null, so fillFields fills both inputs.
        if (savedInstanceState != null) {
            originalName = savedInstanceState.getString("kategorieName");
            originalDescription = savedInstanceState.getString("kategorieBeschreibung");
        }
        // May call dismiss() before the dialog is returned, when the key matches no live category.
        loadCategory();
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or a touch outside the dialog in ADD mode deletes the new category the same
        // way the cancel button does.
        if (this.getArguments().getString("action").equals("ADD")) {
            this.app.getDatabase().deleteCategory(this.getArguments().getLong("kategorieKey", 0L), true);
        }
        super.onCancel(dialog);
    }



    /**
     * Lets the anonymous receiver reach the private loadCategory.
     */
    static void refreshCategory(CategoryEditDialog categoryEditDialog) {
        categoryEditDialog.loadCategory();
    }
}
