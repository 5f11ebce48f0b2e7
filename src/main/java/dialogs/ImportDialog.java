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

/**
 * Confirms importing one file and hands its Uri to ImportExportService.
 */
public class ImportDialog extends DialogFragment {

	private Uri fileUri;

	public static ImportDialog newInstance(Uri file) {
		final Bundle args = new Bundle();
		// Kept as a string and parsed back in n2.
		args.putString("data", file.toString());
		final ImportDialog fragment = new ImportDialog();
		fragment.O1(args);
		return fragment;
	}

	@Override
	public Dialog n2(Bundle savedInstanceState) {
		super.E0(savedInstanceState);
		final AlertDialog.Builder builder = new AlertDialog.Builder(E1());
		builder.q(R.string.title_activity_import);
		final ImportDialogBinding binding = ImportDialogBinding.inflate(E1().getLayoutInflater());
		builder.s(binding.getRoot());
		final boolean sync = PreferenceManager.getDefaultSharedPreferences(E1().getApplication())
				.getBoolean("start_sync", false);
		// Once sync is set up (start_sync from SyncSetupDialog), the delete option is hidden. Its
		// checked state is still sent below.
		if (sync) {
			binding.deleteBeforeCheckBox.setVisibility(View.GONE);
		}
		fileUri = Uri.parse(F1().getString("data"));
		binding.messageText.setText(FileNameResolver.getDisplayName(fileUri, e0(R.string.rezepte), G1()));
		builder.m(R.string.start_importieren, (dialog, which) -> {
			final Intent intent = new Intent("de.example.Kochbuch.intent.action.IMPORT_FILE",
					null, w(), ImportExportService.class);
			intent.setData(fileUri);
			intent.putExtra("deleteBeforeImport", binding.deleteBeforeCheckBox.isChecked());
			E1().startService(intent);
			j2();
		});
		builder.i(R.string.abbrechen, (dialog, which) -> {
			j2();
		});
		return builder.a();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// When the Import activity hosts this dialog, it finishes together with it.
		if (w() instanceof Import) {
			w().finish();
		}
		super.onDismiss(dialog);
	}
}
