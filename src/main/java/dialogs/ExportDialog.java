/*
 * Exports one recipe, or all recipes when the id is -1, to a zip or .reze file, with pictures
 * optional. The zip checkbox listener keeps exportFile and the message text up to date, and
 * checking pictures forces zip. On KitKat and later the positive button opens the system document
 * creator with a suggested name, and onActivityResult then starts ImportExportService with the
 * chosen URI. On older versions it builds a FileProvider URI for a file in external storage and
 * starts the service at once. When the host is the Import activity, that activity finishes when
 * the dialog is dismissed.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.activity.Import;
import de.brarovo.Kochbuch.service.import_export.ImportExportService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import databinding.ExportDialogBinding;

public class ExportDialog extends DialogFragment {
    File exportFile;
    ExportDialogBinding binding;
    long recipeId;

    public static ExportDialog newInstance(long recipeId) {
        final Bundle args = new Bundle();
        args.putLong("rezeptKey", recipeId);
        final ExportDialog fragment = new ExportDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recipeId = getArguments().getLong("rezeptKey");
        binding = ExportDialogBinding.inflate(requireActivity().getLayoutInflater());
        // The listener is attached before setChecked(true) so that checking the box runs it and
        // fills exportFile and the message before the positive button can be pressed.
        binding.zipCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            exportFile = buildExportFile(isChecked);
            binding.messageText.setText(getString(R.string.exportieren_frage, exportFile.getName()));
        });
        binding.zipCheckBox.setChecked(true);
        binding.picturesCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Pictures can only go into a zip: checking pictures checks and locks the zip box, and
            // unchecking pictures unlocks it but leaves it checked.
            binding.zipCheckBox.setEnabled(!isChecked);
            if (isChecked)
                binding.zipCheckBox.setChecked(true);
        });
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.exportieren);
        builder.setView(binding.getRoot());
        // No listener is given here; the real handler is set in the show listener so that a click
        // does not auto-dismiss the dialog while the document picker is open.
        builder.setPositiveButton(R.string.ja, null);
        builder.setNegativeButton(R.string.nein, (dialog, which) -> {
            dismiss();
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    if (binding.zipCheckBox.isChecked()) {
                        intent.setType("application/zip");
                    } else {
                        intent.setType("application/xml");
                    }
                    intent.putExtra(Intent.EXTRA_TITLE, exportFile.getName());
                    // Request code 4 is the one onActivityResult matches.
                    startActivityForResult(intent, 4);
                } else {
                    final Intent intent = new Intent("de.brarovo.Kochbuch.intent.action.EXPORT_FILE",
                            null, requireContext().getApplicationContext(), ImportExportService.class);
                    // The service receives a content URI for the file in external storage, built
                    // through the app's FileProvider authority.
                    intent.setData(FileProvider.getUriForFile(requireActivity(), "de.brarovo.Kochbuch.fileprovider", exportFile));
                    intent.putExtra("exportPictures", binding.picturesCheckBox.isChecked());
                    intent.putExtra("exportToZipFile", binding.zipCheckBox.isChecked());
                    intent.putExtra("rezeptKey", recipeId);
                    requireContext().getApplicationContext().startService(intent);
                    dismiss();
                }
            });
        });
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // An Import activity that only hosts this dialog closes together with it.
        if (getActivity() instanceof Import) {
            getActivity().finish();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the dialog open so the user can try again.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4) {
                final Intent intent = new Intent("de.brarovo.Kochbuch.intent.action.EXPORT_FILE",
                        null, requireContext().getApplicationContext(), ImportExportService.class);
                intent.setData(data.getData());
                // The options are read from the checkboxes at result time, so they match what was
                // shown when the picker returned.
                intent.putExtra("exportPictures", binding.picturesCheckBox.isChecked());
                intent.putExtra("exportToZipFile", binding.zipCheckBox.isChecked());
                intent.putExtra("rezeptKey", recipeId);
                requireContext().getApplicationContext().startService(intent);
                dismiss();
            }
        }
    }

    /**
     * The name is the recipe's name, or ExportRezepte for id -1, followed by an underscore, a
     * yyyy-MM-dd_HH-mm-ss timestamp formatted with Locale.ROOT, and .zip or .reze, giving for
     * example ExportRezepte_<timestamp>.zip.
     */
    private File buildExportFile(final boolean isChecked) {
        final String extension = isChecked ? ".zip" : ".reze";
        String name = recipeId == -1 ? "ExportRezepte" : ((KochbuchApplication) requireActivity().getApplicationContext()).getDatabase().getRecipe(recipeId).getName();
        return new File(Environment.getExternalStorageDirectory(),
                name + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + extension);
    }
}
