/*
 * Lists files for import. An empty list backs a SimpleAdapter, and LoadFilesTask is started on the
 * external storage root to fill it; each entry is a map whose name key becomes the row text. The
 * static startImport and a successful result with request code 4 both lead to importFile.
 * importFile opens ImportDialog for the URI and closes this list.
 */
package de.brarovo.Kochbuch.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.brarovo.Kochbuch.R;

import java.util.ArrayList;
import java.util.Map;

public class ImportFileList extends DialogFragment {

	/**
	 * Leitet die Datei an {@link #importFile(Uri)} weiter.
	 */
	static void startImport(ImportFileList list, Uri file) {
		list.importFile(file);
	}

	public ImportFileList() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AlertDialog.Builder b = new AlertDialog.Builder(
				getActivity());
		b.setTitle(R.string.select_file_for_import);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.activity_filelist, null);
		b.setView(view);

		// The same list instance goes to the adapter, the loading task and the click listener, so
		// the rows the task adds are the ones a click looks up.
		ArrayList<Map<String, String>> fileList = new ArrayList<Map<String, String>>();
		final SimpleAdapter adapter = new SimpleAdapter(getActivity(), fileList,
				android.R.layout.simple_list_item_1, new String[] { "name" },
				new int[] { android.R.id.text1 });
		new LoadFilesTask(this, adapter, fileList).execute(Environment
				.getExternalStorageDirectory());

		ListView listView = (ListView) view.findViewById(R.id.files);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new FileClickListener(this, fileList));
		view.findViewById(R.id.filemanager).setOnClickListener(new FileManagerClickListener(this));
		
		return b.create();
	}

	/**
	 * Wenn der Dateimanager eine Datei liefert, wird sie importiert.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK counts: request code 3 closes the list, and request code 4 imports the
		// URI from the returned intent. Every result is also passed to the superclass.
		if (resultCode == Activity.RESULT_OK && requestCode == 3) { // zurück
			dismiss();
		} else if (resultCode == Activity.RESULT_OK && requestCode == 4) { // importieren
			importFile(data.getData());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Importiert eine Datei
	 * 
	 * @param file
	 */
	private void importFile(Uri file) {
		// The import dialog is shown before this one is dismissed, while this fragment is still
		// attached and getFragmentManager still returns its manager.
		ImportDialog.newInstance(file).show(
				getFragmentManager(), "import");
		dismiss();
	}
}
