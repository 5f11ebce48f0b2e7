/*
 * Shows a recipe's pictures full screen in a swipeable pager of zoomable image views. onCreate
 * fills the pager with null placeholders, sized by the "BilderCount" extra, so it can jump to
 * "BildIndex" at once; loadRecipe then loads the recipe through a retained fragment, and
 * onRecipeLoaded swaps in the real file names. pictureViews maps each file name to its live view,
 * so a new-picture broadcast redraws only a page that exists, and a new-data broadcast reloads the
 * recipe. Syncing runs only between onResume and onPause.
 */
package de.brarovo.Kochbuch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.picture.ImageUtils;
import de.brarovo.Kochbuch.picture.PictureCache;
import de.brarovo.Kochbuch.picture.PictureCache2;

import model.Recipe;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Bilder extends AppCompatActivity implements RecipeLoadListener
{
	ViewPager pager;

	private boolean fullscreen = false;

	private PictureCache2 pictureStore;
	private KochbuchApplication app;
	private ImagePagerAdapter pagerAdapter;
	private RetainFragment recipeModel;
	private final Map<String, SubsamplingScaleImageView> pictureViews = new HashMap<>();

	private void onPagerClick(View v) {
		toggleFullscreen();
	}

	private void loadRecipe() {
		// A missing extra yields -1, and a null recipe in onRecipeLoaded closes the screen.
		Long recipeKey = getIntent().getLongExtra("RezeptKey", -1);
		// The task is stored in the retained fragment and cleared again in onRecipeLoaded.
		recipeModel.loadTask = recipeModel.createTask(app.getDatabase(), false, -1);
		recipeModel.loadTask.execute(recipeKey);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("de.brarovo.Kochbuch.intent.action.NEW_PICTURE_AVAILABLE".equals(intent.getAction())) {
				// Pictures for pages not currently built are ignored; instantiateItem shows them
				// when the page is built.
				if (pictureViews.containsKey(intent.getStringExtra("filename")))
					showPicture(pictureViews.get(intent.getStringExtra("filename")),
							intent.getStringExtra("filename"));
			} else if ("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE".equals(intent.getAction())) {
				loadRecipe();
			}
		}
	};

	private void showPicture(SubsamplingScaleImageView view, String filename) {
		// When neither picture nor thumbnail is available the view is left unchanged, and a later
		// new-picture broadcast fills it.
		final File picture = pictureStore.getPictureOrThumbnail(filename);
		if (picture != null) {
			ImageSource source = ImageSource.uri(Uri.fromFile(picture));
			int index = filename.lastIndexOf(".");
			if (index != -1) {
				// Check for bitmap file types
				String suffix = filename.substring(index).toLowerCase(Locale.ROOT);
				if (suffix.equals(".bmp")) {
					source = source.tilingDisabled();
				}
			}
			view.setImage(source);
		}
	}

	private void toggleFullscreen() {
		// Does nothing below KitKat. When the flag is true, the bars are hidden in sticky
		// immersive mode and the flag becomes false; otherwise only the layout flags are set and
		// the flag becomes true. The first call from onCreate takes the second branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View v = getWindow().getDecorView();
			if (fullscreen) {
				fullscreen = false;
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else {
				fullscreen = true;
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		}
	}

	private class ImagePagerAdapter extends PagerAdapter
	{
		String[] pictureKeys = new String[0];
		private final PictureCache pictureLoader;

		{
			pictureLoader = ((KochbuchApplication) Bilder.this.getApplicationContext()).getPictureManager();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			SubsamplingScaleImageView spImageView = new SubsamplingScaleImageView(container.getContext());
			container.addView(spImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			spImageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
			spImageView.setDoubleTapZoomScale(1.75f);
			spImageView.setMinimumDpi(50);
			// Placeholder slots are null before the recipe loads and get an empty view with only
			// the tap handler.
			if (pictureKeys[position] != null) {
				pictureViews.put(pictureKeys[position], spImageView);
				showPicture(spImageView, pictureKeys[position]);
				// Requests a download at twice the pager size, e.g. 1080x1920 asks for 2160x3840,
				// so zooming stays sharp.
				pictureLoader.requestDownload(pictureKeys[position],
						new ImageUtils.ImageSize(2 * pager.getWidth(), 2 * pager.getHeight()), true);
			}
			spImageView.setOnClickListener(this::onPageTap);
			return spImageView;
		}

		private void onPageTap(View v) {
			toggleFullscreen();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			((SubsamplingScaleImageView) object).recycle();
			container.removeView((View) object);
			// pictureKeys may have been replaced by a shorter array since this page was built, so
			// the position is checked first.
			if (position < pictureKeys.length) {
				pictureViews.remove(pictureKeys[position]);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public int getCount()
		{
			return pictureKeys.length;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Reports every page as changed, so notifyDataSetChanged rebuilds all pages and
			// placeholders are replaced by real pictures.
			return PagerAdapter.POSITION_NONE;
		}

		public void setPictures(String[] pictures) {
			pictureKeys = pictures;
			// The old views are about to be destroyed and rebuilt, so their file-name entries are
			// dropped first.
			pictureViews.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public void onRecipeLoaded(Recipe r, Cursor c) {
		recipeModel.loadTask = null;
		if (r == null) {
			finish();
		} else pagerAdapter.setPictures(r.getPictures().toArray(new String[0]));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bilder);

		app = (KochbuchApplication) getApplication();
		pictureStore = app.getImageLoader();

		pager = findViewById(R.id.viewPager);
		recipeModel = RetainFragment.obtain(getSupportFragmentManager());

		toggleFullscreen();

		IntentFilter filter = new IntentFilter("de.brarovo.Kochbuch.intent.action.NEW_DATA_AVAILABLE");
		filter.addAction("de.brarovo.Kochbuch.intent.action.NEW_PICTURE_AVAILABLE");
		// Registered before loadRecipe runs and unregistered in onDestroy, so data updates during
		// the load are not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		pagerAdapter = new ImagePagerAdapter();
		pager.setAdapter(pagerAdapter);
		// The placeholder array must be set before setCurrentItem, since the pager cannot move to
		// an index beyond its page count.
		pagerAdapter.setPictures(new String[getIntent().getIntExtra("BilderCount", 0)]);
		pager.setCurrentItem(getIntent().getIntExtra("BildIndex", 0));
		pager.setOnClickListener(this::onPagerClick);

		loadRecipe();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		app.stopSyncing();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		app.startSyncing();
	}
}
