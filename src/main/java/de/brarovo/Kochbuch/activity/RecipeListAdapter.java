/*
 * Lists recipes from a cursor in a RecyclerView, turning each row into a small Recipe with id,
 * name and at most one picture. swapCursor reads the row count and column indices once, choosing
 * search-suggestion column names when the cursor has them; binding and id lookups then move that
 * one shared cursor to each position. Each view holder opens its recipe on tap, or, while an
 * action mode started by a long press is active, hands the tap to the SelectionTracker instead.
 */
package de.brarovo.Kochbuch.activity;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.picture.KochbuchImageView;

import app.database.RecipeDao;
import model.Recipe;
import selection.SelectableViewHolder;
import selection.SelectionTracker;
import app.recipe.ui.RecipeIntents;

public class RecipeListAdapter extends RecyclerView.Adapter<RecipeListAdapter.RecipeViewHolder> {

  private final AppCompatActivity context;
  private final SelectionTracker selectionListener;
  private final ActionMode.Callback actionCallback;
  private Cursor cursor;
  private int idColumn;
  private int nameColumn;
  private int extraColumn;
  /**
   * Row count cached in swapCursor; it stays 0 for a null cursor.
   */
  private int count;
  private final int layoutRes;

  public RecipeListAdapter(final AppCompatActivity context, Cursor cursor,
      SelectionTracker listener, ActionMode.Callback actionCallback) {
    super();
    this.context = context;
    selectionListener = listener;
    this.actionCallback = actionCallback;
    this.layoutRes = R.layout.rezept_list_item;
    // Sets up the column indices and count before any bind can happen.
    swapCursor(cursor);
  }

  /**
   * Moves the shared cursor. Only the first image in the JSON column becomes a picture. When there
   * is no image column (-1), the recipe has no thumbnail.
   */
  public static Recipe rowToRecipe(int position, Cursor cursor, int idColumn, int nameColumn,
      int extraColumn) {
    Recipe recipe = new Recipe();
    cursor.moveToPosition(position);
    recipe.setId(cursor.getLong(idColumn));
    recipe.setName(cursor.getString(nameColumn));
    if (extraColumn != -1) {
      String image = RecipeDao.firstJsonString(cursor.getString(extraColumn));
      if (image != null)
        recipe.addPicture(image);
    }
    return recipe;
  }

  public String getNameAt(int position) {
    // Moves the same cursor that binding uses, so its position afterwards is this row.
    cursor.moveToPosition(position);
    return cursor.getString(nameColumn);
  }

  @Override
  public void onBindViewHolder(RecipeViewHolder holder, int position) {
    holder.bind(rowToRecipe(position, cursor, idColumn, nameColumn, extraColumn));
  }

  @Override
  public RecipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RecipeViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false),
        context, selectionListener, actionCallback);
  }

  public void swapCursor(Cursor cursor) {
    this.cursor = cursor;
    count = 0;
    // A null cursor leaves the old column indices in place; with a count of 0 they are not read.
    if (cursor != null) {
      // Mögliche Suchergebnisse oder Rezeptliste mit speziellen Spaltennamen
      count = cursor.getCount();
      // The presence of suggest_text_1 marks a search-suggestion cursor, whose id, name and image
      // columns use the suggestion names.
      if (cursor.getColumnIndex("suggest_text_1") != -1) {
        idColumn = cursor.getColumnIndex("suggest_intent_data_id");
        nameColumn = cursor.getColumnIndex("suggest_text_1");
        extraColumn = cursor.getColumnIndex("suggest_intent_extra_data");
      } else {
        idColumn = cursor.getColumnIndex("_id");
        nameColumn = cursor.getColumnIndex("name");
        extraColumn = cursor.getColumnIndex("bilder");
      }
    }
    // The whole list is redrawn, since any row may differ in the new cursor.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return count;
  }

  @Override
  public long getItemId(int position) {
    cursor.moveToPosition(position);
    return cursor.getLong(idColumn);
  }

  static class RecipeViewHolder extends SelectableViewHolder {

    /**
     * Static, so every holder sees the action mode started from any row's long press.
     */
    static ActionMode actionMode;
    private final TextView titleView;
    private final KochbuchImageView thumbnailView;
    private long recipeId;
    private Recipe recipe;

    public RecipeViewHolder(View v, AppCompatActivity context,
        SelectionTracker selectionListener, ActionMode.Callback actionCallback) {
      super(v, selectionListener);
      this.titleView = v.findViewById(android.R.id.text1);
      this.thumbnailView = v.findViewById(R.id.imageView);
      v.findViewById(R.id.container).setOnClickListener(v2 -> {
        onItemClick(selectionListener, context, v2);
      });
      if (actionCallback != null) {
        v.setOnLongClickListener(v2 -> {
          return onItemLongClick(context, actionCallback, selectionListener, v2);
        });
        v.setLongClickable(true);
      }
    }

    private void onItemClick(SelectionTracker selectionListener, AppCompatActivity context,
        View v) {
      // While an action mode exists and the tracker accepts the tap, the tap changes the selection
      // and the menu is invalidated to match. Otherwise the recipe opens with its first picture
      // name, or null when it has none.
      if (actionMode != null && selectionListener.handleTap(this)) {
        actionMode.invalidate();
      } else {
        // Open single recipe
        RecipeIntents.openRecipe(recipeId, titleView.getText(),
            recipe.getPictures().size() > 0 ? recipe.getPictures().get(0) : null, titleView, thumbnailView,
            context);
      }
    }

    private boolean onItemLongClick(AppCompatActivity context,
        ActionMode.Callback actionCallback, SelectionTracker selectionListener, View v) {
      // The mode is started, this row selected, then the menu invalidated so it reflects the
      // selection; returning true consumes the long press.
      actionMode = context.startSupportActionMode(actionCallback);
      selectionListener.setSelected(this, true);
      actionMode.invalidate();
      return true;
    }

    public void bind(Recipe recipe) {
      recipeId = recipe.getId();
      this.recipe = recipe;
      titleView.setText(recipe.getName());
      // Thumbnail setzen
      if (recipe.getPictures().size() > 0) {
        thumbnailView.setImage(recipe.getPictures().get(0));
        thumbnailView.setVisibility(View.VISIBLE);
      } else {
        thumbnailView.setImage(null);
        thumbnailView.setVisibility(View.GONE);
      }
    }
  }

}
