/*
 * Inflates the layout export_dialog without a parent and looks up its zip and pictures check boxes
 * and its message text once, exposing them as public fields next to the root view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.brarovo.Kochbuch.R;

/**
 * View binding of layout export_dialog.
 */
public class ExportDialogBinding {
    private final View root;
    public final CheckBox zipCheckBox;
    public final CheckBox picturesCheckBox;
    public final TextView messageText;

    private ExportDialogBinding(View root) {
        this.root = root;
        zipCheckBox = root.findViewById(R.id.zipCheckBox);
        picturesCheckBox = root.findViewById(R.id.picturesCheckBox);
        messageText = root.findViewById(R.id.messageText);
    }

    public static ExportDialogBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, inflate returns the layout's own root, which
        // is still unattached.
        return new ExportDialogBinding(inflater.inflate(R.layout.export_dialog, null, false));
    }

    public View getRoot() {
        return root;
    }
}
