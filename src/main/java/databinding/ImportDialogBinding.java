/*
 * Inflates the layout import_dialog without a parent and looks up its delete-before check box and
 * message text once, exposing them as public fields next to the root view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.brarovo.Kochbuch.R;

/**
 * View binding of layout import_dialog.
 */
public class ImportDialogBinding {
    private final View root;
    public final CheckBox deleteBeforeCheckBox;
    public final TextView messageText;

    private ImportDialogBinding(View root) {
        this.root = root;
        deleteBeforeCheckBox = root.findViewById(R.id.deleteBeforeCheckBox);
        messageText = root.findViewById(R.id.messageText);
    }

    public static ImportDialogBinding inflate(LayoutInflater inflater) {
        // The returned root view is not attached to any parent.
        return new ImportDialogBinding(inflater.inflate(R.layout.import_dialog, null, false));
    }

    public View getRoot() {
        return root;
    }
}
