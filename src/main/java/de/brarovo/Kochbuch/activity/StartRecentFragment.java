/*
 * Shows two recipe sections in one RecyclerView, fed by two cursor loaders: id 0 for recent
 * recipes and id 1 for frequent ones, both re-queried on every resume. A header shows only while
 * the visible rows lie inside the recent section and frequent rows follow, and tapping it scrolls
 * toward them. Rows marked in the shared selection tracker drive an action mode that shares the
 * recipes or removes them from the access log. Syncing runs from onResume to onPause, and old
 * access logs are purged in onStop.
 */
package de.brarovo.Kochbuch.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.RecipeDao;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;

import java.util.ArrayList;
import java.util.List;

import model.Recipe;

import resources.AppUtils;
import selection.SelectionModeCallback;
import selection.SelectionTracker;

import app.recipe.ui.RecipeIntents;

public class StartRecentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private KochbuchApplication app;
	private View popularHeader;
	private RecyclerView recyclerView;
	/**
	 * One tracker instance is handed to both the adapter and the action-mode callback, so the
	 * positions marked in the list are the ones the callback reads.
	 */
	private final SelectionTracker selection = new SelectionTracker();

	private final ActionMode.Callback actionModeCallback = new SelectionModeCallback(selection) {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			super.onCreateActionMode(mode, menu);
			MenuInflater inflater = StartRecentFragment.this.getActivity().getMenuInflater();
			inflater.inflate(R.menu.rezept_start_context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int itemId = item.getItemId();
			// Only recipes whose isDeleted() is false are shared. Ids with no stored recipe are
			// skipped, and an empty list still opens the chooser.
			if (itemId == R.id.empfehlen) {
				RecipeDao dao = app.getDatabase();
				List<Recipe> recipes = new ArrayList<>();
				for (Long id: selectedRecipeIds()) {
					Recipe recipe = dao.getRecipe(id);
					if (recipe != null) {
						if (!recipe.isDeleted()) {
							recipes.add(recipe);
						}
					}
				}
				Intent shareIntent = AppUtils.buildShareIntent(recipes, StartRecentFragment.this.getContext());
				StartRecentFragment.this.startActivity(Intent.createChooser(shareIntent, StartRecentFragment.this.getText(R.string.weiterempfehlen)));
				return true;
			} else if (itemId == R.id.removeFromList) {
				List<Long> selectedRecipes = selectedRecipeIds();
				// With nothing selected the mode stays open and no reload happens.
				if (selectedRecipes.size() == 0) {
					return true;
				}
				for (Long recipeId: selectedRecipes) {
					app.getDatabase().deleteRecipeAccessLog(recipeId);
				}
				// Both loaders are restarted so both sections are re-queried after the log change,
				// then the action mode closes.
				restartLoaders();
				mode.finish();
				return true;
			}
			return false;
		}

		// Walks every adapter position, asks the tracker whether it is selected and collects that
		// row's item id; an id reached at two positions is kept once, so the list has no
		// duplicates and follows adapter order.
		private List<Long> selectedRecipeIds() {
			int count = recyclerView.getAdapter().getItemCount();
			List<Long> result = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				if (getSelectionTracker().isSelected(i, 0L)) {
					long recipeId = recyclerView.getAdapter().getItemId(i);
					if (!result.contains(recipeId)) {
						result.add(recipeId);
					}
				}
			}
			return result;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application is cached here for database and sync access; setHasOptionsMenu lets the
		// fragment take part in the options menu.
		app = (KochbuchApplication) activity.getApplication();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recent_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView = view.findViewById(R.id.recentlist);

		final NonAutoLinearLayoutManager layoutManager = new NonAutoLinearLayoutManager(getActivity());
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		// The adapter starts with no cursors; onLoadFinished swaps them in as each loader
		// delivers.
		recyclerView.setAdapter(new RecipeListAdapter2((AppCompatActivity) getActivity(), null, null, selection, actionModeCallback));
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Each scroll re-evaluates whether the header should show.
				updatePopularHeaderVisibility(layoutManager);
			}
		});

		popularHeader = view.findViewById(R.id.popular_header);
		TextView textView = popularHeader.findViewById(android.R.id.text1);
		textView.setText(R.string.haeufig_betrachtet);
		popularHeader.setOnClickListener(view1 -> scrollToNextPopular(layoutManager, view1));

		final Resources.Theme theme = getActivity().getTheme();
		// The header takes the theme's colorBackground; 0xFF00FF is only the fallback when the
		// attribute cannot be resolved, and the TypedArray must be recycled after reading.
		TypedArray typedArray = theme.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		final int typedColor = typedArray.getColor(0, 0xFF00FF);
		popularHeader.setBackgroundColor(typedColor);
		typedArray.recycle();

		View addButtonView = view.findViewById(R.id.fab_add_recipe);
		// The add button is optional here and wired only when the layout contains it.
		if (addButtonView != null) {
			addButtonView.setOnClickListener(this::onAddRecipeClick);
		}

	}

	/**
	 * The target is recentItemCount plus the visible span minus one: with 5 recent rows and
	 * positions 2 to 8 on screen it is 5 + (8 - 2 - 1) = 10, and smoothScrollToPosition moves
	 * until position 10 is on screen.
	 */
	private void scrollToNextPopular(NonAutoLinearLayoutManager layoutManager, View view) {
		RecipeListAdapter2 adapter = (RecipeListAdapter2) recyclerView.getAdapter();
		int recentItemCount = adapter.getRecentItemCount();
		int firstPopularItem = recentItemCount + (layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition() - 1);
		recyclerView.smoothScrollToPosition(firstPopularItem);
	}

	private void onAddRecipeClick(View view) {
		RecipeIntents.openNewRecipe(-1L, getActivity());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Id 0 feeds the recent cursor and id 1 the frequent one. onLoadFinished tells them apart
		// by type, so any loader that is not a RecentRecipeCursorLoader fills the frequent section.
		if (id == 0) {
			return new RecentRecipeCursorLoader(getActivity(), app.getDatabase());
		}
		if (id == 1) {
			return new DelayedRecipeCursorLoader(getActivity(), app.getDatabase());
		}
		return null;
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		// Each delivery changes a section's size, so header visibility is recomputed without
		// waiting for a scroll.
		RecipeListAdapter2 adapter = (RecipeListAdapter2) recyclerView.getAdapter();
		if (loader instanceof RecentRecipeCursorLoader) {
			adapter.swapRecentCursor(data);
		} else {
			adapter.swapFrequentCursor(data);
		}
		updatePopularHeaderVisibility((LinearLayoutManager) recyclerView.getLayoutManager());
	}

	private void restartLoaders() {
		// restartLoader drops the previous query and starts a new one even when a loader for the
		// id already exists, so both sections are reloaded.
		getLoaderManager().restartLoader(0, null, this);
		getLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		// Swapping in null lets the adapter let go of a cursor the loader is about to close.
		RecipeListAdapter2 adapter = (RecipeListAdapter2) recyclerView.getAdapter();
		if (loader instanceof RecentRecipeCursorLoader) {
			adapter.swapRecentCursor(null);
		} else {
			adapter.swapFrequentCursor(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		restartLoaders();
		// This pairs with app.stopSyncing in onPause.
		app.startSyncing();
	}

	@Override
	public void onPause() {
		app.stopSyncing();
		super.onPause();
	}

	@Override
	public void onStop() {
		app.getDatabase().purgeOldAccessLogs();
		super.onStop();
	}

	@Override
	public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		// The context menu uses the same menu resource as the action mode.
		inflater.inflate(R.menu.rezept_start_context_menu, menu);
	}

	/**
	 * visibleItemCount is last minus first visible position, one less than the rows on screen. The
	 * header shows only when not every item fits, the visible span ends inside the recent section
	 * and frequent rows exist: with 12 items, 5 recent and positions 0 to 3 visible, 0 + 3 = 3 is
	 * not above 5 and 5 differs from 12, so it shows; with positions 2 to 6, 2 + 4 = 6 exceeds 5
	 * and it hides. INVISIBLE keeps the header's space in the layout.
	 */
	private void updatePopularHeaderVisibility(LinearLayoutManager layoutManager) {
		RecipeListAdapter2 adapter = (RecipeListAdapter2) recyclerView.getAdapter();
		int recentItemCount = adapter.getRecentItemCount();
		int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
		int itemCount = recyclerView.getAdapter().getItemCount();
		int visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItemPosition;
		boolean visible;
		if (itemCount == visibleItemCount) {
			visible = false;
		} else {
			if (firstVisibleItemPosition + visibleItemCount > recentItemCount) {
				visible = false;
			} else {
				visible = recentItemCount != itemCount;
			}
		}
		if (visible) {
			popularHeader.setVisibility(View.VISIBLE);
		} else {
			popularHeader.setVisibility(View.INVISIBLE);
		}
	}
}
