/*
 * Shows one recipe in an activity whose header image scrolls away beneath a toolbar that fades in
 * to the primary color. onCreate picks the normal or fullscreen layout, wires the views in
 * initViews, registers the recipe sections as plugins and loads the recipe. Posted runnables
 * adjust the header geometry once the views have been measured. The scroll listener drives the
 * toolbar and status bar colors, and it also decides whether pictures are added through the
 * floating button or through the menu entry, tracked in hasImage. Pictures arrive as camera or
 * gallery results (request codes 1 and 2) and go to the pictures section.
 */
package de.brarovo.Kochbuch.activity;

import android.Manifest;
import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.picture.ImageUtils;
import de.brarovo.Kochbuch.picture.KochbuchImageView;
import de.brarovo.Kochbuch.picture.PictureCache2;

import dialogs.DataChangeListener;
import dialogs.DeleteEntriesDialog;
import dialogs.ExportDialog;
import model.Recipe;
import resources.AppUtils;
import resources.StreamUtils;
import app.recipe.ui.RecipeCategoryEditor;
import app.recipe.ui.RecipeRatingEditor;
import app.recipe.ui.RecipeSection;
import app.recipe.ui.RecipeTextEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Objects;

public class ZeigeRezept extends RecipeActivity implements DataChangeListener {

	/**
	 * Fades in the action bar and status bar colors while the header image scrolls out,
	 * and moves the header image at half the scroll speed.
	 */
	private class HeaderScrollChangedListener implements NotifyingScrollView.OnScrollChangedListener {

		@Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
            // The fab stays visible while its centre lies above the image bottom minus
            // headerOffset. With fab 56, image 400 and headerOffset 80, it hides once t reaches
            // 292.
            boolean headerHide = fab.getHeight() / 2 + t < imageView.getHeight() - headerOffset;
        	
        	setFabVisible(headerHide);
        	
        	// Past the header the bars are fully opaque, and the recipe name moves into the action
        	// bar.
        	if (t > imageView.getHeight() - headerOffset) {
        		primaryColorDrawable.setAlpha(255);
                primaryDarkColorDrawable.setAlpha(255);
        		if (recipe != null)
        			getSupportActionBar().setTitle(recipe.getName());
        	} else {
	        	// Before that point alpha ramps from 0 to 1 over headerFace pixels. With action
	        	// bar 56, peekOffset is 140, and headerOffset 80 makes headerFace 60. For an image
	        	// of 400 the fade starts at t 260 and is complete at t 320.
	        	double peekOffset = getSupportActionBar().getHeight() * 2.5;
                int headerFace = (int) (peekOffset - headerOffset);
        		float alpha = (float) Math.min(Math.max(t - (imageView.getHeight() - peekOffset), 0), headerFace) / headerFace;
        		primaryColorDrawable.setAlpha((int) (alpha * 255));
        		primaryDarkColorDrawable.setAlpha((int) (alpha * 255));
        		getSupportActionBar().setTitle("");

				// Translating by t minus half of the scrolled-off part moves the image up at half
				// the scroll speed. With t 100 and image 400, offset is 300, adjust is 50 and the
				// translation is 50.
				int offset = Math.max(0, imageView.getHeight() - t);
				int adjust = (imageView.getHeight() - offset) / 2;
				imageView.setTranslationY(t - adjust);
	        }
        	// The status bar color can only be set on API 21 and later.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        		getWindow().setStatusBarColor(primaryDarkColorDrawable.getColor());
        	getSupportActionBar().setBackgroundDrawable(primaryColorDrawable);
        }
    }
	
	/**
	 * Shows the recipe's first picture as the header image, or no image when there is no recipe or
	 * no picture.
	 */
	private static class RecipeImageUpdater implements RecipeSection {
		
		public KochbuchImageView imageView;
		public Recipe recipe;
		
		@Override
		public void destroy() {
			
		}

		/**
		 * setImage is skipped when the first picture path is unchanged. A recipe without pictures,
		 * or no recipe at all, gives a null path.
		 */
		private void updateImage() {
			if (imageView == null)
				return;
			String imageUrl = recipe != null && recipe.getPictures().size() > 0 ? recipe.getPictures().get(0) : null;
			if (!Objects.equals(imageView.getImage(), imageUrl))
				imageView.setImage(imageUrl);
		}

		/**
		 * With the view dropped, later load calls only store the recipe, and the next bind applies
		 * it.
		 */
		@Override
		public void reset() {
			imageView = null;
		}

		@Override
		public void bind(View view, RecipeActivity parent) {
			imageView = view.findViewById(R.id.imageView);
			updateImage();
		}

		@Override
		public void save(Recipe model) {
		}

		@Override
		public void load(Recipe model, Cursor recipeCursor) {
			recipe = model;
			updateImage();
		}

        @Override
        public void setTextScale(float scale) {

        }
    }
    
    private final HeaderScrollChangedListener headerScrollListener = new HeaderScrollChangedListener();
    private NotifyingScrollView scrollView; 
    private KochbuchImageView imageView;
    private View gradientView;
    private FloatingActionButton fab;
    private PicturesSection picturesSection;
    /**
     * Taken from the intent's fullscreen extra in onCreate. It selects the layout, the menu and
     * which sections are registered.
     */
    private boolean fullscreen;
    /**
     * Subtracted from the image height in the scroll thresholds. It is assigned only when no image
     * is shown and otherwise stays 0.
     */
    private int headerOffset;
    
    /**
     * Target file of a pending camera capture. It is kept in the instance state so
     * onActivityResult still finds it after the activity is recreated.
     */
    private File newPictureFile;
    
    /**
     * Stays false until 500 ms after initViews. While false, a resize recomputes the header;
     * afterwards a resize only shifts the scroll position.
     */
    private boolean layoutSettled = false;
    
    /**
     * True while the fab is shown, and the add-picture menu entry is visible only while it is
     * false. It starts true so that a first setFabVisible(false) still takes effect.
     */
    private boolean hasImage = true;
	
    /**
     * The scroll listener sets their alpha between 0 and 255. They start at 0, so the bars are
     * transparent over the image.
     */
    private ColorDrawable primaryColorDrawable;
    private ColorDrawable primaryDarkColorDrawable;
    
    /**
     * Places the toolbar below the status bar and sizes the gradient to status bar plus toolbar.
     * With an image, it scrolls so that only the bottom of the image peeks out (image height minus
     * 2.5 toolbar heights, e.g. 400 − 140 = 260) and replays the scroll listener for that
     * position. Without an image, headerOffset becomes status bar plus toolbar height, which is
     * also the image's minimum height.
     */
    private void adjustHeader() {
        int statusBarHeight = getStatusBarHeight();
        int toolbarHeight = getSupportActionBar().getHeight();
        FrameLayout.LayoutParams toolBarLayoutParams = (FrameLayout.LayoutParams) findViewById(R.id.tool_bar).getLayoutParams();
        toolBarLayoutParams.setMargins(0, statusBarHeight, 0, 0);
        setFabVisible(imageView.getImage() != null);
        int imageHeight = imageView.getHeight();
        if (imageView.getImage() != null && imageHeight > 0) {
            scrollView.scrollTo(0, (int) (imageHeight - toolbarHeight * 2.5));
            headerScrollListener.onScrollChanged(scrollView, 0, scrollView.getScrollY(), 0, 0);
        } else {
            headerOffset = statusBarHeight + toolbarHeight;
            imageView.setMinimumHeight(headerOffset);
        }
        FrameLayout.LayoutParams gradientLayoutParams = (FrameLayout.LayoutParams) gradientView.getLayoutParams();
        gradientLayoutParams.height = statusBarHeight + toolbarHeight;
        gradientView.setLayoutParams(gradientLayoutParams);
    }
    
    private void markLayoutSettled() {
        layoutSettled = true;
    }
	
	/**
	 * Acts only when hasImage actually changes, so repeated scroll callbacks don't keep
	 * invalidating the menu. Each change rebuilds the menu through onCreateOptionsMenu.
	 */
	private void setFabVisible(boolean headerHide) {
		if (!headerHide && hasImage) {
			hasImage = false;
			supportInvalidateOptionsMenu();
			if (fab != null)
				fab.setVisibility(View.INVISIBLE);
		} else if (headerHide && !hasImage) {
			hasImage = true;
			supportInvalidateOptionsMenu();
			if (fab != null) {
				fab.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// On API 21 and later the fab reappears with a circular reveal from its centre
					// out to a radius of its width.
					Animator animator = ViewAnimationUtils.createCircularReveal(
							fab, fab.getWidth() / 2, fab.getHeight() / 2,
							0.0f, fab.getWidth());
					animator.start();
				}
			}
		}
	}
    
    /**
     * If the layout lacks the scroll view or the image view, this returns early and leaves the
     * fab, the color drawables and all listeners unset.
     */
    private void initViews() {
    	scrollView = findViewById(R.id.scrollView);
    	imageView = findViewById(R.id.imageView);
		gradientView = findViewById(R.id.action_bar_gradient);
    	boolean layoutOk = scrollView != null && imageView != null;
    	if (!layoutOk)
    		return;
		imageView.setOnClickListener(v1 -> ZeigeRezept.this.scrollToImage(v1));
		ViewCompat.setTransitionName(imageView, "View:ZeigeRezept:rezeptbild");
    	fab = findViewById(R.id.fab_add_picture);
		primaryColorDrawable = new ColorDrawable(getResources().getColor(R.color.colorPrimary));
		primaryDarkColorDrawable = new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark));
		primaryColorDrawable.setAlpha(0);
		primaryDarkColorDrawable.setAlpha(0);
        Runnable adjustHeaderRunnable = () -> ZeigeRezept.this.adjustHeader();
        // adjustHeader reads measured heights, so it is posted instead of called directly. The
        // settled flag follows at 500 ms.
        imageView.postDelayed(adjustHeaderRunnable, 20);
        imageView.postDelayed(() -> ZeigeRezept.this.markLayoutSettled(), 500);
        imageView.setOnResizeListener(new KochbuchImageView.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int oldW, int oldH) {
                // Until the layout has settled the header is recomputed, afterwards the scroll position follows the new height
                if (!layoutSettled)
                    adjustHeaderRunnable.run();
                else
                    scrollView.scrollBy(0, h - oldH);
            }
        });
    	scrollView.setOnScrollChangedListener(headerScrollListener);
    }
    
   	/**
   	 * The status bar height is read from the top padding of the checkStatusBar view.
   	 */
   	private int getStatusBarHeight() {
		return findViewById(R.id.checkStatusBar).getPaddingTop();
   	}

	/**
	 * The pictures section is always created because onActivityResult and onContextItemSelected
	 * call it, but it is registered only outside fullscreen. The image updater is added last, and
	 * then setupPlugins binds every registered section to the content view.
	 */
	private void addPlugins(View body) {
		addPlugin(new RecipeTextEditor());
		picturesSection = new PicturesSection();
		if (!fullscreen) {
			addPlugin(picturesSection);
			addPlugin(new RecipeRatingEditor());
			addPlugin(new RecipeCategoryEditor());
		}
		addPlugin(new RecipeImageUpdater());
		setupPlugins(body);

		setZoom(0.0f, true);
	}

	private void onFabClick(View v) {
		takePicture();
	}

   	/**
   	 * Scrolls so that the RezeptBilderContainer view sits just below the toolbar and the status
   	 * bar.
   	 */
   	private void scrollToImage(View v) {
   		scrollView.smoothScrollTo(0, findViewById(R.id.RezeptBilderContainer).getTop() -
				getSupportActionBar().getHeight() -
				getStatusBarHeight());
   	}

	/**
	 * Clears the recipe and the intent action, then recreates the activity. The recreated activity
	 * therefore no longer matches the NEUES_REZEPT action checked in takePicture and
	 * pickFromGallery.
	 */
	@Override
	public void refresh() {
		recipe = null;
		getIntent().setAction(null);
        ActivityCompat.recreate(this);
	}

	/**
	 * For an intent with the NEUES_REZEPT action, the recipe is saved before the picture file is
	 * named after it. The empty target file is created before the camera starts, and if it already
	 * exists or creation fails, nothing is started.
	 */
	public void takePicture() {
		if (!PictureCache2.isStorageMounted()) {
			Toast.makeText(this, "SD-Karte nicht verfügbar/schreibbar!", Toast.LENGTH_SHORT).show();
		} else {
			if ("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT".equals(getIntent().getAction()))
				saveRecipe(true);
			newPictureFile = app.getImageLoader().newPictureFile(recipe.getName());
			Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				if (!newPictureFile.createNewFile())
					return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// The file is shared through the FileProvider authority. On API 21 and later the write
			// grant travels with the intent flag; below that, each matching camera app is granted
			// read and write on the URI.
			Uri fileUri = FileProvider.getUriForFile(this, "de.brarovo.Kochbuch.fileprovider", newPictureFile);

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			else {
				for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY))
					grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(takePictureIntent, 1);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the camera and 2 the gallery. A cancel returns silently, and any other
		// non-OK result shows a toast.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_CANCELED)
				return;
			if (resultCode != RESULT_OK) {
				Toast.makeText(this, "Es konnte kein Bild aufgenommen werden!", Toast.LENGTH_SHORT).show();
				return;
			}
			if (newPictureFile != null) {
				picturesSection.addPicture(newPictureFile);
				newPictureFile = null;
			}
			break;
		case 2:
			if (resultCode == RESULT_CANCELED)
				return;
			if (resultCode != RESULT_OK) {
				Toast.makeText(this, "Es konnte kein Bild aus der Gallerie geholt werden!", Toast.LENGTH_SHORT).show();
				return;
			}
			Uri selectedImageUri = data.getData();
			String selectedImagePath = ImageUtils.getFilePath(selectedImageUri, this);
			// A gallery item with a file path is added directly. When it has no path, or
			// addPicture returns false, its stream is copied into a new picture file.
			if (selectedImagePath != null) {
				if (!picturesSection.addPicture(new File(selectedImagePath)))
					savePicture(ImageUtils.openStream(selectedImageUri, this));
			} else
				savePicture(ImageUtils.openStream(selectedImageUri, this));
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return picturesSection.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before any view is
        // inflated.
        KochbuchApplication.applyTheme(this, false, true);
		super.onCreate(savedInstanceState);
		fullscreen = getIntent().getBooleanExtra("fullscreen", false); 
		if (fullscreen)
			setContentView(R.layout.rezept_full);
		else
			setContentView(R.layout.rezept);

		KochbuchImageView imageView = findViewById(R.id.imageView);
		// With a header image on API 21 and later, content is laid out behind the status bar and
		// the window draws the bar background, which lets the scroll listener tint it.
		if (imageView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		
		Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		initViews();
		addPlugins(getWindow().getDecorView().findViewById(android.R.id.content));
		
		((TextView) findViewById(R.id.txtName)).setText(getIntent().getStringExtra("RezeptName"));
		if (imageView != null)
			imageView.setImage(getIntent().getStringExtra("RezeptBild"));

		loadRecipe();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Without a fab, setFabVisible(false) flips hasImage so the menu offers the add-picture
		// entry instead.
		if (fab != null) {
			fab.setOnClickListener(v -> onFabClick(v));
		} else {
			setFabVisible(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (fullscreen)
			getMenuInflater().inflate(R.menu.rezept_menu_fullscreen, menu);
		else
			getMenuInflater().inflate(R.menu.rezept_menu, menu);
		MenuItem itemAddPicture = menu.findItem(R.id.neues_bild);
		if (itemAddPicture != null) {
			itemAddPicture.setVisible(!hasImage);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Restarts the activity with the same intent and the fullscreen extra inverted, after
		// discardEmptyRecipe has run.
		case R.id.vollbild:
			discardEmptyRecipe();
			Intent fsIntent = new Intent(getIntent());
			fsIntent.putExtra("fullscreen", !fsIntent.getBooleanExtra("fullscreen", false));
			startActivity(fsIntent);
			finish();
			return true;
		case android.R.id.home:
			finish();
			return true;
		case R.id.neues_bild:
			takePicture();
			return true;
		case R.id.neues_bild_mediastore:
			pickFromGallery();
			return true;
		case R.id.rezept_loeschen:
			// refreshFromPlugins runs before the recipe's name and id are read for the delete
			// dialog.
			refreshFromPlugins();
			DeleteEntriesDialog.newInstance(getString(R.string.rezepte),
					getResources().getQuantityString(R.plurals.rezeptloeschenfrage, 1, 1, recipe.getName()),
					new long[] { recipe.getId() }).show(getSupportFragmentManager(), "removeRecipe");
			return true;
		case R.id.rezept_exportieren:
			// Below API 19 a missing storage permission is requested and the action ends there
			// without opening the export dialog.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return true;
			}
			ExportDialog.newInstance(recipe.getId()).show(getSupportFragmentManager(), "export");
			return true;
		case R.id.empfehlen:
			save();
			startActivity(Intent.createChooser(AppUtils.buildShareIntent(Collections.singletonList(recipe), this), getText(R.string.weiterempfehlen)));
			return true;
		case R.id.zoom_normal:
			setZoom(0.0f, false);
			return true;
		case R.id.zoom_plus:
			// Zoom changes in steps of ±4, while zoom_normal goes back to 0.
			setZoom(4.0f, true);
			return true;
		case R.id.zoom_minus:
			setZoom(-4.0f, true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The pending camera file is restored under the same key that onSaveInstanceState writes.
		newPictureFile = (File) savedInstanceState.getSerializable("newPictureFileName");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("newPictureFileName", newPictureFile);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Copies the stream into a fresh picture file named after the recipe, or "Unknown" when there
	 * is none, and adds that file to the pictures section. A null stream or any IO failure only
	 * shows a toast.
	 */
	public void savePicture(InputStream is) {
		if (is == null) {
			Toast.makeText(this, "Failed to read picture file!", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			String name = (recipe == null ? "Unknown" : recipe.getName());
			File imageFile = app.getImageLoader().newPictureFile(name);
			// try-with-resources closes both streams, including the input stream the caller passed
			// in.
			try (InputStream in = is; OutputStream os = new FileOutputStream(imageFile)) {
				StreamUtils.copyStream(in, os);
			} catch (IOException e) {
				// A partly written copy is not kept.
				imageFile.delete();
				// Rethrown so the outer catch shows the toast and addPicture is skipped.
				throw e;
			}
			picturesSection.addPicture(imageFile);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Failed to read picture file!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Applies the same save-first rule for NEUES_REZEPT as takePicture. Request code 2 routes the
	 * picked image to the gallery branch of onActivityResult.
	 */
	public void pickFromGallery() {
        if ("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT".equals(getIntent().getAction()))
        	saveRecipe(true);
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 2);
	}
}
