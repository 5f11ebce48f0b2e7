/*
 * Loads a Cursor off the main thread through AsyncTaskLoader and keeps the latest one, closing any
 * cursor it replaces and any that arrives after a reset. onStartLoading redelivers the cached
 * cursor and forces a load when none is cached or content changed. It also registers a local
 * broadcast receiver for two actions that marks the content as changed, and onReset unregisters it
 * and closes the cursor. Subclasses supply loadInBackground, and the source field is kept for
 * them.
 */
package app.recipe.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.RecipeDao;

public abstract class CursorLoader extends AsyncTaskLoader<Cursor>
{
	protected final RecipeDao source;
	protected Cursor cursor;
	protected ChangeReceiver receiver;

	public CursorLoader(Context context, RecipeDao source)
	{
		super(context);
		this.source = source;
	}

	@Override
	public void deliverResult(Cursor c)
	{
		// A result that arrives after a reset is closed and not kept.
		if(isReset())
		{
			if(c != null)
				c.close();
			return;
		}
		if(isStarted())
		{
			super.deliverResult(c);
		}
		// The previous cursor is closed only after the new one has been passed on. Redelivering
		// the cached cursor from onStartLoading passes the same object, and the identity check
		// keeps it open.
		Cursor tmpCursor = cursor;
		if(tmpCursor == c)
		{
			return;
		}
		if(tmpCursor != null)
			tmpCursor.close();
		cursor = c;
	}

	@Override
	protected void onReset()
	{
		super.onReset();
		onStopLoading();
		if(cursor != null)
		{
			cursor.close();
			cursor = null;
		}
		if(receiver != null)
		{
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	protected void onStartLoading()
	{
		if(cursor != null)
		{
			deliverResult(cursor);
		}
		if(takeContentChanged() || cursor == null)
		{
			forceLoad();
		}
		if(receiver == null)
		{
			// reload whenever new data is available or a file was imported
			IntentFilter intentFilter = new IntentFilter("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE");
			intentFilter.addAction("de.brarovo.Kochbuch.intent.action.IMPORT_FILE");
			receiver = new ChangeReceiver();
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
		}
	}

	private class ChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			// onContentChanged reloads at once while the loader is started; otherwise it flags the
			// change for takeContentChanged in the next onStartLoading.
			onContentChanged();
		}
	}
}
