/*
 * Presents two recipe cursors as one RecyclerView list. Position 0 is a header, positions
 * 1..recentCount hold the recent rows, position recentCount+1 is the second header, and the
 * frequent rows follow it. Swapping a cursor takes a snapshot of the old rows as id/hash keys,
 * installs the new cursor and hands old and new keys to DiffUtil, so only changed rows are
 * notified. When the second section appears or vanishes, the whole list is refreshed instead. Row
 * views and their binding come from RecipeListAdapter's holder and rowToRecipe, which use the
 * column indexes kept here.
 */
package de.brarovo.Kochbuch.activity;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import de.brarovo.Kochbuch.R;

import model.Recipe;
import selection.SelectionTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows two cursors divided by headers into a RecyclerView. The second section is
 * only shown when one of the cursors holds more than six entries.
 */
class RecipeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final AppCompatActivity activity;
	private Cursor recentCursor;
	private Cursor frequentCursor;
	private int recentCount;
	private int frequentCount;
	private boolean hasFrequentSection = false; // Updated only when the frequent cursor is swapped
	private final int itemLayout;
	private final int headerLayout;
	/**
	 * These are the column indexes of whichever cursor was swapped in last. Both cursors are read
	 * with them, so both are expected to share the same column order.
	 */
	private int idColumn;
	private int nameColumn;
	private int imageColumn;
	private final SelectionTracker selectionListener;
    private final ActionMode.Callback actionCallback;

    /**
     * Holder for the section headers.
     */
    static final class HeaderViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;
		
		public HeaderViewHolder(View headerView) {
			super(headerView);
			titleView = headerView.findViewById(android.R.id.text1);
		}
		
		public void setTitle(final String title) {
			titleView.setText(title);
		}
	}

    /**
     * Snapshot of one row. The id decides identity in the diff, and the hash (name hash xor image
     * hash) decides whether the row is rebound.
     */
    private static final class ItemKey {
		private final long id;
		private final int hash;

		private ItemKey(final long id, final int hash) {
			this.id = id;
			this.hash = hash;
		}
	}

	/**
	 * The first headerSize positions of both lists are treated as fixed rows, and every later
	 * position maps onto the key lists.
	 */
	private static final class RecipeDiffCallback extends DiffUtil.Callback {
		private final int headerSize;
		private final List<ItemKey> oldItems;
		private final List<ItemKey> newItems;

		private RecipeDiffCallback(final int headerSize, final List<ItemKey> oldItems, final List<ItemKey> newItems) {
			this.headerSize = headerSize;
			this.oldItems = oldItems;
			this.newItems = newItems;
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			// A fixed position matches only the same position. With headerSize 1, old 0 against
			// new 0 is equal, while old 0 against new 3 is not.
			if (oldItemPosition >= headerSize && newItemPosition >= headerSize) {
				return oldItems.get(oldItemPosition - headerSize).hash == newItems.get(newItemPosition - headerSize).hash;
			} else if (oldItemPosition != newItemPosition) {
				return false;
			} else {
				return true;
			}
		}
		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			if (oldItemPosition >= headerSize && newItemPosition >= headerSize) {
				return oldItems.get(oldItemPosition - headerSize).id == newItems.get(newItemPosition - headerSize).id;
			} else if (oldItemPosition != newItemPosition) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public int getNewListSize() {
			return headerSize + newItems.size();
		}

		@Override
		public int getOldListSize() {
			return headerSize + oldItems.size();
		}
	}

	public RecipeListAdapter2(AppCompatActivity context,
			Cursor recentCursor,
			Cursor frequentCursor,
			SelectionTracker selectionListener,
			ActionMode.Callback actionCallback) {
		this.activity = context;
		itemLayout = R.layout.rezept_list_item;
		headerLayout = R.layout.simple_list_header;
		// The recent cursor is swapped in first because swapFrequentCursor reads recentCount. Both
		// old snapshots are empty here because the cursor fields are still null.
		swapRecentCursor(recentCursor);
		swapFrequentCursor(frequentCursor);
		this.selectionListener = selectionListener;
		this.actionCallback = actionCallback;
	}

	/**
	 * Yields an empty list for a null cursor, a closed cursor or a cursor with no rows. Name and
	 * image must be non-null, because their hashCode is taken.
	 */
	private List<ItemKey> loadItemKeys(Cursor cursor) {
		List<ItemKey> items = new ArrayList<>();
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(idColumn);
				String name = cursor.getString(nameColumn);
				String image = cursor.getString(imageColumn);
				int hash = name.hashCode() ^ image.hashCode();
				items.add(new ItemKey(id, hash));
			} while (cursor.moveToNext());
		}
		return items;
	}

	private Recipe getRecipe(int adapterPosition) {
		// Example with recentCount 3: headers sit at positions 0 and 4, positions 1–3 map to
		// recent rows 0–2, and position 6 maps to frequent row 6 − 2 − 3 = 1.
		if (adapterPosition == 0 || adapterPosition == recentCount + 1)
			return null; // Header
		else if (adapterPosition > recentCount)
			return RecipeListAdapter.rowToRecipe(adapterPosition - 2 - recentCount, frequentCursor, idColumn, nameColumn, imageColumn);
		else
			return RecipeListAdapter.rowToRecipe(adapterPosition - 1, recentCursor, idColumn, nameColumn, imageColumn);
	}

	/**
	 * Counts the first header plus the recent rows. With 3 recent rows it returns 4, which is the
	 * position of the second header.
	 */
	public int getRecentItemCount() {
		return recentCount + 1;
	}

	public void swapRecentCursor(Cursor recentCursor) {
		// The keys of the outgoing cursor are read before it is replaced, so that cursor must
		// still be open. A closed one gives an empty old list, and every new row is then reported
		// as inserted.
		List<ItemKey> oldItems = loadItemKeys(this.recentCursor);
		this.recentCursor = recentCursor;
		if (this.recentCursor != null) {
			this.recentCount = recentCursor.getCount();
			idColumn = recentCursor.getColumnIndex("_id");
			nameColumn = recentCursor.getColumnIndex("name");
			imageColumn = recentCursor.getColumnIndex("bilder");
		} else {
			this.recentCount = 0;
		}
		// Only the first header precedes the recent items, so the changes can be dispatched directly
		List<ItemKey> newItems = loadItemKeys(this.recentCursor);
		DiffUtil.Callback updates = new RecipeDiffCallback(1, oldItems, newItems);
		DiffUtil.calculateDiff(updates).dispatchUpdatesTo(this);
	}

	public void swapFrequentCursor(Cursor frequentCursor) {
		List<ItemKey> oldItems = loadItemKeys(this.frequentCursor);
		this.frequentCursor = frequentCursor;
		if (this.frequentCursor != null) {
			this.frequentCount = frequentCursor.getCount();
			idColumn = frequentCursor.getColumnIndex("_id");
			nameColumn = frequentCursor.getColumnIndex("name");
			imageColumn = frequentCursor.getColumnIndex("bilder");
		} else {
			this.frequentCount = 0;
		}
		// If the frequent section appears or disappears, the complete dataset is replaced
		List<ItemKey> newItems = loadItemKeys(this.frequentCursor);
		// Example: recentCount 4 with frequentCount 7 shows the second section, while 4 with 5
		// hides it.
		boolean pNew = recentCount > 6 || frequentCount > 6;
		if (pNew != hasFrequentSection) {
			hasFrequentSection = pNew;
			notifyDataSetChanged();
		} else {
			// Everything before the frequent rows counts as fixed: the first header, the recent
			// rows and the second header. With recentCount 3 this gives headerSize 5.
			int headerSize = recentCount + 2;
			DiffUtil.Callback updates = new RecipeDiffCallback(headerSize, oldItems, newItems);
			DiffUtil.calculateDiff(updates).dispatchUpdatesTo(this);
		}
	}
	
	@Override
	public int getItemCount() {
		// Without the second section only the first header and the recent rows count, so 3 recent
		// rows give 4 items.
		if (hasFrequentSection)
			return recentCount + 2 + frequentCount;
		else
			return recentCount + 1;
	}

	@Override
	public long getItemId(int pos) {
		// Headers get the fixed ids -1 and -2. A row returns the _id of its cursor row, which
		// moves that cursor's position.
		if (pos == 0)
			return -1;
		if (pos == 1 + recentCount)
			return -2;
		if (pos <= recentCount) {
			recentCursor.moveToPosition(pos - 1);
			return recentCursor.getLong(idColumn);
		} else if (pos <= recentCount + 1 + frequentCount) {
			frequentCursor.moveToPosition(pos - 1 - 1 - recentCount);
			return frequentCursor.getLong(idColumn);
		}
		// Positions past the last frequent row end here.
		throw new IllegalArgumentException("position out of range");
	}

	@Override
	public int getItemViewType(int pos) {
		// Type 0 is a header and type 1 a recipe row. onCreateViewHolder and onBindViewHolder
		// branch on these same values.
		return pos == 0 || pos == 1 + recentCount ? 0 : 1;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (getItemViewType(pos) == 1)
            ((RecipeListAdapter.RecipeViewHolder) holder).bind(getRecipe(pos));
        else {
			final String title;
			// Position 0 is the first header, so any other header position is the second one.
			if (pos == 0)
				title = activity.getString(R.string.zuletzt_betrachtet);
			else
				title = activity.getString(R.string.haeufig_betrachtet);
			((HeaderViewHolder) holder).setTitle(title);
        }
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0)
			return new HeaderViewHolder(LayoutInflater.from(activity).inflate(headerLayout, parent, false));
		else
            return new RecipeListAdapter.RecipeViewHolder(LayoutInflater.from(activity).inflate(itemLayout, parent, false),
                    activity, selectionListener, actionCallback);
	}
}
