/*
 * Shows a recipe's picture names as a horizontal strip and lets the user add, view, delete with
 * undo, and move pictures to the front. The section keeps its own copy of the name list: load
 * copies it from the recipe, save writes it back, and the PictureAdapter works on that same list
 * instance, so each edit needs only a notify call. After every edit it calls the activity's
 * refreshFromPlugins, which saves all sections into a recipe copy and loads them again; load then
 * returns early because the lists are equal. bind must run before the editing methods, since they
 * use the views, store and activity it keeps.
 */
package de.brarovo.Kochbuch.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.picture.KochbuchImageView;
import de.brarovo.Kochbuch.picture.PictureCache2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.Recipe;
import resources.AppUtils;
import app.recipe.ui.RecipeSection;

public class PicturesSection implements RecipeSection {

  private PictureCache2 pictureStore;
  private RecyclerView pictureList;
  private List<String> pictures;
  private View addButton;
  private View emptyView;
  /**
   * Name of a picture added before any list was loaded; load appends it and clears it. It holds
   * one name, so a second early add replaces the first.
   */
  private String pendingImage = null;
  private RecipeActivity activity;
  /**
   * Set by the holder whose context menu was created last, and read by onContextItemSelected to
   * know which picture the chosen item applies to.
   */
  private PictureAdapter.PictureHolder selectedHolder;

  private void showAddDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(
        activity);
    builder.setTitle(R.string.neues_bild);
    // The item order fixes the indices onAddSourceChosen switches on: 0 for the first entry, 1 for
    // the second.
    builder.setItems(new CharSequence[] {activity.getText(R.string.neuesbild),
        activity.getText(R.string.neuesbildmediastore)}, this::onAddSourceChosen);
    builder.show();
  }

  private void onAddSourceChosen(DialogInterface dialog, int which) {
    // Only a ZeigeRezept host gets the choice passed on; with any other host the dialog choice
    // does nothing.
    if (!(activity instanceof ZeigeRezept))
      return;
    ZeigeRezept zeigeActivity = (ZeigeRezept) activity;
    switch (which) {
      case 0:
        zeigeActivity.takePicture();
        break;
      case 1:
        zeigeActivity.pickFromGallery();
        break;
    }
  }

  private void onAddClick(View v) {
    showAddDialog();
  }

  /**
   * Bilder vergrößern
   */
  private void onImageClick(int position, View v) {
    openViewer(position);
  }

  private void restorePicture(int position, String image, View v) {
    // Reinserts at the index captured before removal, so undoing the delete of b from [a, b, c]
    // gives [a, b, c] again, as long as no other edit shifted the items meanwhile.
    pictures.add(position, image);
    pictureList.getAdapter().notifyItemInserted(position);
    activity.refreshFromPlugins();
    updateEmptyState();
  }

  private void openViewer(int position) {
    // The viewer receives the recipe id, the tapped index and the current picture count as extras,
    // not the names themselves.
    Intent pictureIntent = new Intent(activity, Bilder.class);
    pictureIntent.putExtra("RezeptKey", activity.recipe.getId());
    pictureIntent.putExtra("BildIndex", position);
    pictureIntent.putExtra("BilderCount", pictures.size());
    activity.startActivity(pictureIntent);
  }

  private void updateEmptyState() {
    // The cast requires the add button to sit inside a RelativeLayout.
    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) addButton.getLayoutParams();
    // A null list, as when no recipe is loaded, counts as empty. Passing 0 removes the opposite
    // rule, so the button is centred when empty and right-aligned otherwise, never both at once.
    if (pictures == null || pictures.size() == 0) {
      pictureList.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    } else {
      pictureList.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
    }
  }

  private void refreshList() {
    if (pictureList != null && pictures != null) {
      // A fresh adapter wraps the section's own list, not a copy, so later adds and removes on
      // pictures show up once the adapter is notified.
      pictureList.setAdapter(new PictureAdapter(pictures));
    }
    updateEmptyState();
  }

  @Override
  public void setTextScale(float fontScale) {
    // Nichts tun
  }

  @Override
  public void bind(View contentView, RecipeActivity provider) {
    activity = provider;
    pictureStore = ((KochbuchApplication) provider.getApplicationContext()).getImageLoader();
    pictureList = contentView.findViewById(R.id.RezeptBilderView);
    emptyView = contentView.findViewById(R.id.rezept_bilder_empty);
    pictureList.setHasFixedSize(true);
    pictureList.setLayoutManager(
        new LinearLayoutManager(provider, LinearLayoutManager.HORIZONTAL, false));
    addButton = contentView.findViewById(R.id.fab_new_picture);
    addButton.setOnClickListener(this::onAddClick);
    // If load ran earlier the list is shown now; otherwise only the empty state is set up until
    // load calls refreshList.
    refreshList();
  }

  /**
   * Returns early when the recipe's list equals the current one element by element, which is the
   * case when refreshFromPlugins reloads the copy this section just saved; a null current list
   * never matches.
   */
  @Override
  public void load(Recipe recipe, Cursor navigationCursor) {
    // Bei neuer Bildgalerie neu laden
    if (recipe != null && recipe.getPictures().equals(pictures))
      return;
    // Copying keeps this section's edits apart from the recipe until save runs. A pending picture
    // is appended once, e.g. recipe [a] plus pending p gives [a, p]. A null recipe clears the list
    // and shows the empty state.
    if (recipe != null) {
      pictures = new ArrayList<String>(recipe.getPictures());
      if (pendingImage != null) {
        pictures.add(pendingImage);
        pendingImage = null;
      }
    } else
      pictures = null;
    refreshList();
  }

  @Override
  public void save(Recipe recipe) {
    // With no list loaded the recipe's pictures are left as they are; otherwise the recipe's own
    // list is cleared and refilled.
    if (pictures == null)
      return;
    recipe.getPictures().clear();
    recipe.getPictures().addAll(pictures);
  }

  @Override
  public void reset() {
    // Drops the list view reference; refreshList skips adapter setup while it is null.
    pictureList = null;
  }

  @Override
  public void destroy() {
    // Nichts zu tun.
  }

  /**
   * Fügt ein neues Bild in die Galerie ein. Wenn noch keine Bilderliste geladen ist,
   * wird es zum Einfügen vorgemerkt.
   * 
   * @return true bei Erfolg, false falls das Bild nicht existiert oder nicht übernommen werden konnte.
   */
  public boolean addPicture(File picture) {
    // Returns false for a missing file or when importPicture throws IOException; the name is added
    // only after a successful import.
    if (picture.exists()) {
      try {
        pictureStore.importPicture(picture);
        if (pictures != null) {
          // Only the file name is kept, and the new picture goes to the end of the list.
          pictures.add(picture.getName());
          pictureList.getAdapter().notifyItemInserted(pictures.size() - 1);
          activity.refreshFromPlugins();
          updateEmptyState();
        } else
          pendingImage = picture.getName();
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
      return true;
    }
    return false;
  }

  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.bild_zeigen:
        // The position is read from the holder now, so it reflects moves and removals made since
        // it was bound.
        openViewer(selectedHolder.getImagePosition());
        return true;
      case R.id.bild_loeschen:
        final int position = selectedHolder.getImagePosition();
        // Position and name are captured before removal so the snackbar's undo can put the picture
        // back at the same index.
        final String image = pictures.get(position);
        Snackbar.make(pictureList, R.string.picture_removed, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo, v -> {
              restorePicture(position, image, v);
            }).show();
        pictures.remove(position);
        pictureList.getAdapter().notifyItemRemoved(position);
        activity.refreshFromPlugins();
        updateEmptyState();
        return true;
      case R.id.move_to_front:
        int currentPosition = selectedHolder.getImagePosition();
        String movedImage = pictures.get(currentPosition);
        // Shifts every picture before currentPosition one slot right, then writes the moved one at
        // 0. Example: [a, b, c] with position 2 becomes [a, a, b], then [c, a, b].
        for (int i = currentPosition; i > 0; i--) {
          pictures.set(i, pictures.get(i - 1));
        }
        pictures.set(0, movedImage);
        // One move notification matches this rotation, since the pictures in between only shift by
        // one.
        pictureList.getAdapter().notifyItemMoved(currentPosition, 0);
        activity.refreshFromPlugins();
        return false;
      default:
        return false;
    }
  }

  private class PictureAdapter
      extends RecyclerView.Adapter<PicturesSection.PictureAdapter.PictureHolderBase> {

    private final List<String> pictures;

    /**
     * Keeps the caller's list itself; without stable ids, item identity follows position.
     */
    public PictureAdapter(List<String> pictures) {
      this.pictures = pictures;
      setHasStableIds(false);
    }

    @Override
    public PictureHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      // Creation gives each view a 150dp square with 8dp padding, converted to pixels for the
      // screen density.
      int imageSize =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,
              activity.getResources().getDisplayMetrics());
      int imagePadding =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
              activity.getResources().getDisplayMetrics());
      KochbuchImageView imageView =
          new KochbuchImageView(
              activity);
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(imageSize, imageSize);
      imageView.setLayoutParams(params);
      imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
      applyRipple(imageView);
      return new PictureHolder(imageView);
    }

    private void applyRipple(KochbuchImageView imageView) {
      // Reads the theme's selectableItemBackground for touch feedback; the TypedArray is recycled
      // right after its drawable is taken.
      TypedArray attributes =
          activity.obtainStyledAttributes(new int[] {
              android.R.attr.selectableItemBackground});
      Drawable backgroundDrawable = attributes.getDrawable(0);
      attributes.recycle();
      AppUtils.setBackgroundCompat(imageView, backgroundDrawable);
    }

    @Override
    public void onBindViewHolder(PictureHolderBase holder, int position) {
      // Each bind sets 300dp square layout params, replacing the 150dp size given at creation.
      int imageSize =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
              activity.getResources().getDisplayMetrics());
      // onCreateViewHolder only creates PictureHolder instances, so holders made by this adapter
      // pass this check.
      if (holder instanceof PictureHolder) {
        KochbuchImageView imageView = ((PictureHolder) holder).imageView;
        imageView.setLayoutParams(new RecyclerView.LayoutParams(imageSize, imageSize));
        ((PictureHolder) holder).bind(pictures, position);
      }
    }

    @Override
    public int getItemCount() {
      return pictures.size();
    }

    /**
     * Common base type for the adapter's holders; it adds nothing to RecyclerView.ViewHolder.
     */
    private abstract class PictureHolderBase
        extends RecyclerView.ViewHolder {
      public PictureHolderBase(View e) {
        super(e);
      }
    }

    private class PictureHolder
        extends PictureHolderBase implements View.OnCreateContextMenuListener {

      private final KochbuchImageView imageView;

      public PictureHolder(KochbuchImageView imageView) {
        super(imageView);
        this.imageView = imageView;
        // Registering here lets a long press open the picture context menu for this holder.
        getImageView().setOnCreateContextMenuListener(this);
      }

      public void bind(List<String> items, final int pos) {
        KochbuchImageView imageView = getImageView();
        // Wurde Holder recycelt?
        String imageName = imageView.getImage();
        // Skipping setImage when the view already shows this name avoids loading an unchanged
        // picture again.
        if (imageName == null || !imageName.equals(items.get(pos)))
          imageView.setImage(items.get(pos));
        // The click listener reads the position at click time, since moves and removals don't
        // rebind.
        imageView.setOnClickListener(v -> {
          onImageClick(getImagePosition(), v);
        });
      }

      public int getImagePosition() {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // Asks the item view's RecyclerView layout params for the adapter position at call time
        // instead of storing it at bind.
        return params.getViewAdapterPosition();
      }

      public KochbuchImageView getImageView() {
        return imageView;
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View root, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.bild_context_menu, menu);
        // Das erste Bild kann nicht weiter nach vorne verschoben werden
        if (getImagePosition() == 0)
          menu.findItem(R.id.move_to_front).setVisible(false);
        // The menu title is the picture name the view currently shows.
        menu.setHeaderTitle(((KochbuchImageView) root).getImage());
        // Remembered for onContextItemSelected, which runs after this menu is created and needs
        // the holder behind it.
        selectedHolder = this;
      }

    }
  }
}
