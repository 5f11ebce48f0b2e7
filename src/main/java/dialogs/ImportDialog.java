/*
 * Confirms importing recipes from a file URI by showing the file's display name and an option to
 * delete existing recipes first. That option is hidden when the start_sync preference is on.
 * Pressing start sends an IMPORT_FILE intent with the URI and the delete flag to
 * ImportExportService and closes the dialog. An Import activity hosting the dialog finishes with
 * it unless it is only being recreated.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.activity.Import;
import de.brarovo.Kochbuch.service.import_export.ImportExportService;
import resources.FileNameResolver;

import databinding.ImportDialogBinding;

public class ImportDialog extends DialogFragment {

	private Uri fileUri;

	public static ImportDialog newInstance(Uri file) {
		final Bundle args = new Bundle();
		// Kept as a string and parsed back in onCreateDialog.
		args.putString("data", file.toString());
		final ImportDialog fragment = new ImportDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setTitle(R.string.title_activity_import);
		final ImportDialogBinding binding = ImportDialogBinding.inflate(requireActivity().getLayoutInflater());
		builder.setView(binding.getRoot());
		// When sync has been started, the delete-before box is hidden, but its checked state is
		// still sent with the import, and the user can no longer change it.
		final boolean sync = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplication())
				.getBoolean("start_sync", false);
		if (sync) {
			binding.deleteBeforeCheckBox.setVisibility(View.GONE);
		}
		// Restores the URI from the string stored by newInstance.
		fileUri = Uri.parse(requireArguments().getString("data"));
		// Shows the file's display name, with the recipes string given as the fallback.
		binding.messageText.setText(FileNameResolver.getDisplayName(fileUri, getString(R.string.rezepte), requireContext()));
		builder.setPositiveButton(R.string.start_importieren, (dialog, which) -> {
			final Intent intent = new Intent("de.brarovo.Kochbuch.intent.action.IMPORT_FILE",
					null, getActivity(), ImportExportService.class);
			intent.setData(fileUri);
			intent.putExtra("deleteBeforeImport", binding.deleteBeforeCheckBox.isChecked());
			requireActivity().startService(intent);
			dismiss();
		});
		builder.setNegativeButton(R.string.abbrechen, (dialog, which) -> {
			dismiss();
		});
		return builder.create();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// When the Import activity hosts this dialog, it finishes together with it, but not when
		// it is only recreated, as on turning the device.
		if (getActivity() instanceof Import && !getActivity().isChangingConfigurations()) {
			getActivity().finish();
		}
		super.onDismiss(dialog);
	}
}
