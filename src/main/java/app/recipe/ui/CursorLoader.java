package app.recipe.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import app.database.RecipeDao;

/**
 * Holds at most one cursor: handing over a different one closes the previous one.
 */
public abstract class CursorLoader extends b0.a_2<Cursor>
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
	public void f(Cursor c)
	{
		if(k())
			c.close();
		if(l())
		{
			super.f(c);
		}
		// Handing over the cursor it already holds must not close it. Otherwise the old cursor is
		// closed before being replaced.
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
	protected void q()
	{
		super.q();
		s();
		// Closes and forgets the held cursor so it is never handed out again once closed.
		if(cursor != null)
		{
			cursor.close();
			cursor = null;
		}
		if(receiver != null)
		{
			c0.a_2.b(i()).e(receiver);
			receiver = null;
		}
	}

	@Override
	protected void r()
	{
		if(cursor != null)
		{
			f(cursor);
		}
		if(y() || cursor == null)
		{
			h();
		}
		// Registered only while the field is null. The field is nulled where the receiver is
		// removed, so a later pass registers again.
		if(receiver == null)
		{
			// reload whenever new data is available or a file was imported
			IntentFilter intentFilter = new IntentFilter("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE");
			intentFilter.addAction("de.brarovo.Kochbuch.intent.action.IMPORT_FILE");
			receiver = new ChangeReceiver();
			c0.a_2.b(i()).c(receiver, intentFilter);
		}
	}

	private class ChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			o();
		}
	}
}
