/*
 * Looks up a content URI's display name through the content resolver, falling back to the given
 * URI string when no cursor, row or name column is available.
 */
package resources;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class FileNameResolver {

	public static String getDisplayName(Uri uri, String uriString, Context context) {
		String filename = null;
		Cursor cursor = null;
		try {
			String[] strings = null;
			// A null projection asks for all columns.
			cursor = context.getContentResolver().query(uri, strings, null, null, null);
			if (cursor == null) {
				Log.e("IntentHelper", "Can't obtain file name, cursor is null");
				return uriString;
			} else if (cursor.getCount() <= 0) {
				Log.e("IntentHelper", "Can't obtain file name, cursor is empty");
				return uriString;
			} else {
				// Only the first row is read.
				cursor.moveToFirst();
				int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				if (column_index < 0) {
					Log.e("IntentHelper", "Can't obtain file name, no display_name column");
					return uriString;
				}
				// A null stored name is returned as null, not replaced by uriString.
				filename = cursor.getString(column_index);
			}
		} finally {
			// Runs on every path, including the early returns, so the cursor is always closed.
			if (cursor != null) {
				cursor.close();
			}
		}
		return filename;
	}

}
