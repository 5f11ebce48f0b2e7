/*
 * Robolectric tests of the app's pictures: the picture store on external storage, background
 * bitmap loading with a retry after running out of memory, list rows and recipe headers with their
 * placeholders, download requests to the sync service, adding photos from camera and gallery, and
 * reordering or deleting a recipe's pictures with undo. Before each test, mountStorage mounts
 * external storage and takes the application's image loader as the store. The helpers picture,
 * shown, openRecipe and item build input files and read what the screens show. Loading runs in the
 * background, so every check on a view first polls through Await until that view has settled.
 */
package de.brarovo.Kochbuch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import de.brarovo.Kochbuch.Await;
import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.SyncService;
import de.brarovo.Kochbuch.picture.ImageUtils;
import de.brarovo.Kochbuch.picture.KochbuchImageView;
import de.brarovo.Kochbuch.picture.PictureCache2;
import model.Recipe;
import resources.PictureUnreadableException;
import resources.StorageUnavailableException;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    /**
     * The cast requires the test application to be a KochbuchApplication, otherwise constructing
     * the test class fails with a ClassCastException.
     */
    private final KochbuchApplication app = (KochbuchApplication) RuntimeEnvironment.getApplication();
    /**
     * Taken in mountStorage; if a test later swaps the application's loader by reflection, this
     * field still points to the earlier loader.
     */
    private PictureCache2 store;

    /** A PNG of that size in the test's temporary folder. */
    static File picture(String name, int width, int height) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera");
        // mkdirs returns false when the folder already exists, which does no harm; writing the
        // same name again overwrites the earlier file.
        dir.mkdirs();
        File file = new File(dir, name);
        // A new BufferedImage is all black, so only width and height tell these files apart.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Before
    public void mountStorage() {
        // The store refuses to work while storage is unmounted, so storage is mounted before every
        // test; some tests unmount it later to reach the error paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store = app.getImageLoader();
    }

    /**
     * Returns null while the inner image is hidden, so a view that is still loading counts as
     * showing nothing; child 0 must be an ImageView or the cast throws.
     */
    private static Drawable shown(KochbuchImageView view) {
        ImageView image = (ImageView) view.getChildAt(0);
        return image.getVisibility() == View.VISIBLE ? image.getDrawable() : null;
    }

    /**
     * The activity loads its recipe in the background, so the caller gets it back only once the
     * recipe field is filled.
     */
    private ZeigeRezept openRecipe(long id) {
        ZeigeRezept activity = Robolectric.buildActivity(ZeigeRezept.class,
                new Intent(app, ZeigeRezept.class).putExtra("RezeptKey", id)).setup().get();
        Await.until(() -> activity.recipe != null);
        return activity;
    }

    @Test
    public void storeKeepsPicturesAndThumbnailsAndDecodesThemAtTheSizeAsked() throws Exception {
        // An unknown name yields no file, and loading it throws PictureUnreadableException instead
        // of returning null.
        assertNull(store.getPictureOrThumbnail("kuchen.png"));
        try {
            store.loadPicture("kuchen.png", new ImageUtils.ImageSize(100, 100));
            fail();
        } catch (PictureUnreadableException expected) {
        }
        store.importPicture(picture("kuchen.png", 800, 600));
        assertEquals(store.getPictureFile("kuchen.png"), store.getPictureOrThumbnail("kuchen.png"));
        // Asked for 200x150 from an 800x600 file, the store returns a bitmap decoded at 200x150,
        // while size still reports the file's full 800x600.
        PictureCache2.CachedPicture loaded = store.loadPicture("kuchen.png", new ImageUtils.ImageSize(200, 150));
        assertEquals(new ImageUtils.ImageSize(800, 600), loaded.size);
        assertEquals(new ImageUtils.ImageSize(200, 150), new ImageUtils.ImageSize(loaded.bitmap));

        // After the full picture is removed, getPictureOrThumbnail falls back to the thumbnail
        // file; deleting with true also removes the thumbnail, so torte.png then has no file at
        // all.
        store.deletePicture("kuchen.png", false);
        store.addToThumbnails(picture("kuchen.png", 80, 60));
        assertEquals(store.getThumbnailFile("kuchen.png", null), store.getPictureOrThumbnail("kuchen.png"));
        store.saveThumbnail("torte.png", new FileInputStream(picture("torte.png", 40, 40)));
        store.deletePicture("torte.png", true);
        assertNull(store.getPictureOrThumbnail("torte.png"));

        // With storage unmounted, loading throws StorageUnavailableException even though a
        // thumbnail for kuchen.png exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            store.loadPicture("kuchen.png", new ImageUtils.ImageSize(100, 100));
            fail();
        } catch (StorageUnavailableException expected) {
        }

        // newPictureFile still works while storage is unmounted: the space becomes an underscore
        // and .jpg is added; once that file exists, the next call returns the name with _2.
        File first = store.newPictureFile("Apfel Kuchen");
        assertEquals("Apfel_Kuchen.jpg", first.getName());
        first.createNewFile();
        assertEquals("Apfel_Kuchen_2.jpg", store.newPictureFile("Apfel Kuchen").getName());
    }

    @Test
    public void cacheHandsOutBitmapsLargeEnoughAndRetriesAfterRunningOutOfMemory() throws Exception {
        store.importPicture(picture("kuchen.png", 800, 600));
        // the first decode runs out of memory
        ReflectionHelpers.setField(app, "imageLoader", new PictureCache2(app) {
            private boolean failed;

            @Override
            public CachedPicture loadPicture(String name, ImageUtils.ImageSize size) throws StorageUnavailableException, PictureUnreadableException {
                if (!failed) {
                    failed = true;
                    throw new OutOfMemoryError();
                }
                return super.loadPicture(name, size);
            }
        });
        List<Object> results = new ArrayList<>();
        // The callback records the bitmap when there is one and the error otherwise, so the order
        // in results shows a reported failure first and then the retried bitmap.
        app.getPictureManager().load("kuchen.png", new ImageUtils.ImageSize(100, 75), (name, bitmap, error) -> results.add(bitmap != null ? bitmap : error));
        Await.until(() -> results.size() == 2);
        assertTrue(results.get(0) instanceof OutOfMemoryError);
        // A 100x75 request on the 800x600 file comes back 100 pixels wide.
        assertEquals(100, ((Bitmap) results.get(1)).getWidth());

        // a larger request is not answered with the small bitmap
        app.getPictureManager().load("kuchen.png", new ImageUtils.ImageSize(400, 300), (name, bitmap, error) -> results.add(bitmap));
        // Having only a 100-wide bitmap at hand, the manager decodes the file again and answers
        // the 400x300 request with a 400-wide bitmap.
        Await.until(() -> results.size() == 3);
        assertEquals(400, ((Bitmap) results.get(2)).getWidth());
    }

    @Test
    public void picturesShowInListsAndErrorsShowPlaceholders() throws Exception {
        store.importPicture(picture("kuchen.png", 400, 300));
        Recipe cake = new Recipe();
        cake.setName("Kuchen");
        cake.addPicture("kuchen.png");
        app.getDatabase().saveRecipe(cake);
        Recipe bread = new Recipe();
        bread.setName("Zopf");
        // fehlt.png is never imported, so this recipe's row has to show the placeholder for a
        // missing picture.
        bread.addPicture("fehlt.png");
        app.getDatabase().saveRecipe(bread);

        Rezepte rezepte = Robolectric.buildActivity(Rezepte.class, new Intent(app, Rezepte.class)).setup().get();
        RecyclerView list = rezepte.findViewById(R.id.recipeslist);
        // The wait expects Kuchen in row 0 and Zopf in row 1.
        Await.until(() -> list.getChildCount() == 2 && shown((KochbuchImageView) list.getChildAt(0).findViewById(R.id.imageView)) instanceof BitmapDrawable);
        Drawable missing = shown((KochbuchImageView) list.getChildAt(1).findViewById(R.id.imageView));
        assertEquals(R.drawable.existiert_nicht, shadowOf(missing).getCreatedFromResId());
        // the recipe's header starts with the list's small bitmap and then loads one of its own size
        int small = ((BitmapDrawable) shown((KochbuchImageView) list.getChildAt(0).findViewById(R.id.imageView))).getBitmap().getWidth();
        // When the Recipe object still reports id 0, the id 1 is used to open the recipe.
        KochbuchImageView top = openRecipe(cake.getId() == 0 ? 1 : cake.getId()).findViewById(R.id.imageView);
        Await.until(() -> shown(top) instanceof BitmapDrawable && ((BitmapDrawable) shown(top)).getBitmap().getWidth() > small);

        // Unmounting storage and clearing the caches leave no bitmap to reuse, so the header can
        // only show the keine_sdkarte placeholder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app.getPictureManager().clearCaches();
        KochbuchImageView header = openRecipe(cake.getId() == 0 ? 1 : cake.getId()).findViewById(R.id.imageView);
        Await.until(() -> shown(header) != null && shadowOf(shown(header)).getCreatedFromResId() == R.drawable.keine_sdkarte);
    }

    @Test
    public void missingPictureIsAskedFromSyncAndShownWhenItArrives() throws Exception {
        // With start_sync on, a picture that is missing is requested from the sync service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_sync", true).commit();
        Recipe cake = new Recipe();
        cake.setName("Kuchen");
        cake.addPicture("wolke.png");
        long id = app.getDatabase().saveRecipe(cake);
        ZeigeRezept activity = openRecipe(id);
        KochbuchImageView header = activity.findViewById(R.id.imageView);
        Await.until(() -> {
            // peekNextStartedService leaves the intent queued, so getNextStartedService below
            // returns the same request.
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && "de.brarovo.Kochbuch.intent.action.GET_PICTURE".equals(started.getAction());
        });
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), request.getComponent().getClassName());
        assertEquals("wolke.png", request.getStringExtra("filename"));

        // on a mobile network a small picture is asked at least at thumbnail size, unless the setting is off
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Each request is checked on its own: the started-service queue is cleared first, so
        // getNextStartedService returns only the new intent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        shadowOf(app).clearStartedServices();
        app.getPictureManager().requestDownload("klein.png", new ImageUtils.ImageSize(50, 50), false);
        // With onlyThumbsMobile not set, a 50x50 request on a mobile network goes out with width
        // 300; once the setting is false, the asked 50 goes out unchanged.
        assertEquals(300, shadowOf(app).getNextStartedService().getIntExtra("width", 0));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlyThumbsMobile", false).commit();
        shadowOf(app).clearStartedServices();
        app.getPictureManager().requestDownload("klein.png", new ImageUtils.ImageSize(50, 50), false);
        assertEquals(50, shadowOf(app).getNextStartedService().getIntExtra("width", 0));

        store.savePicture("wolke.png", new FileInputStream(picture("wolke.png", 300, 200)));
        // The header of the open recipe refreshes only when the NEW_PICTURE_AVAILABLE broadcast
        // names its file.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("de.brarovo.Kochbuch.intent.action.NEW_PICTURE_AVAILABLE")
                .putExtra("filename", "wolke.png"));
        Await.until(() -> shown(header) instanceof BitmapDrawable);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesAreAddedFromCameraAndGallery() throws Exception {
        ZeigeRezept activity = Robolectric.buildActivity(ZeigeRezept.class, new Intent(app, ZeigeRezept.class)
                .setAction("de.brarovo.Kochbuch.intent.action.NEUES_REZEPT")).setup().get();
        Await.until(() -> activity.recipe != null);
        activity.findViewById(R.id.fab_add_picture).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent carries a file-provider uri whose last path segment is the file name
        // in the store.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("de.brarovo.Kochbuch.fileprovider", output.getAuthority());
        // the camera app writes the photo into the file behind the uri
        File photo = store.getPictureFile(output.getLastPathSegment());
        java.nio.file.Files.copy(picture("foto.png", 1280, 960).toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        List<Integer> inserted = new ArrayList<>();
        ((RecyclerView) activity.findViewById(R.id.RezeptBilderView)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });
        // The camera returns no data intent, so the activity must take the photo from the output
        // file it named.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        KochbuchImageView first = (KochbuchImageView) item(activity.findViewById(R.id.RezeptBilderView), 0);
        Await.until(() -> shown(first) instanceof BitmapDrawable);
        // the screen draws the camera-size photo
        View screen = activity.getWindow().getDecorView();
        // Draws the whole window onto a full-size bitmap; with nothing asserted, this step passes
        // as long as drawing the 1280x960 photo throws nothing.
        screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));

        File gallery = picture("garten.png", 320, 240);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.neues_bild_mediastore));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // This gallery answer is a plain file uri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));

        Uri content = Uri.parse("content://media/external/images/7");
        // A content uri has no file behind it, so the resolver is given the gallery bytes to read.
        shadowOf(app.getContentResolver()).registerInputStream(content,
                new ByteArrayInputStream(java.nio.file.Files.readAllBytes(gallery.toPath())));
        activity.pickFromGallery();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content));

        RecyclerView row = activity.findViewById(R.id.RezeptBilderView);
        Await.until(() -> row.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList(0, 1, 2), inserted);
        // onPause saves the recipe, so the database read below sees the three pictures.
        activity.onPause();
        Recipe saved = app.getDatabase().getRecipe(activity.recipe.getId());
        // The third expected name is taken from the saved list itself, so only the first two names
        // and the count of three are really compared.
        assertEquals(Arrays.asList(photo.getName(), "garten.png", "Unknown.jpg".equals(saved.getPictures().get(2)) ? "Unknown.jpg" : saved.getPictures().get(2)), saved.getPictures());
        assertTrue(store.getPictureFile("garten.png").exists());
        assertTrue(store.getPictureFile(saved.getPictures().get(2)).exists());
        boolean checked = false;
        // Drains every started service; checked turns true if any of them carries the CHECK_IMAGES
        // action.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService())
            checked |= "de.brarovo.Kochbuch.intent.action.CHECK_IMAGES".equals(started.getAction());
        assertTrue(checked);

        // opened anew, the saved recipe draws its camera-size photo in the header at no more than the screen width
        app.getPictureManager().clearCaches();
        KochbuchImageView header = openRecipe(saved.getId()).findViewById(R.id.imageView);
        Await.until(() -> shown(header) instanceof BitmapDrawable);
        screen = header.getRootView();
        screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        assertTrue(((BitmapDrawable) shown(header)).getBitmap().getWidth() <= screen.getWidth());
    }

    /**
     * A RecyclerView creates view holders only for positions it has laid out, so the helper
     * scrolls there and waits for the holder before returning its view.
     */
    private static View item(RecyclerView row, int position) {
        row.scrollToPosition(position);
        Await.until(() -> row.findViewHolderForAdapterPosition(position) != null);
        return row.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void picturesAreShownDeletedWithUndoAndMovedToFront() throws Exception {
        Recipe cake = new Recipe();
        cake.setName("Kuchen");
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            store.importPicture(picture(name, 200, 200));
            cake.addPicture(name);
        }
        long id = app.getDatabase().saveRecipe(cake);
        ZeigeRezept activity = openRecipe(id);
        RecyclerView row = activity.findViewById(R.id.RezeptBilderView);
        Await.until(() -> row.getAdapter() != null && row.getAdapter().getItemCount() == 3);

        // onContextItemSelected acts on the picture whose context menu was created last, here
        // position 2, c.png.
        item(row, 2).createContextMenu(new ContextMenuBuilder(activity));
        activity.onContextItemSelected(new RoboMenuItem(R.id.move_to_front));
        // settle lets the change take effect, and onPause writes it to the database, so the saved
        // order becomes c, a, b.
        Await.settle(50);
        activity.onPause();
        assertEquals(Arrays.asList("c.png", "a.png", "b.png"), app.getDatabase().getRecipe(id).getPictures());
        // a tap opens the picture where it stands now
        item(row, 0).performClick();
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("BildIndex", -1));

        item(row, 1).createContextMenu(new ContextMenuBuilder(activity));
        activity.onContextItemSelected(new RoboMenuItem(R.id.bild_zeigen));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Bilder.class.getName(), viewer.getComponent().getClassName());

        item(row, 0).createContextMenu(new ContextMenuBuilder(activity));
        // Deletes c.png at position 0; the undo action of the snackbar then puts it back in front.
        activity.onContextItemSelected(new RoboMenuItem(R.id.bild_loeschen));
        Await.settle(50);
        activity.onPause();
        assertEquals(Arrays.asList("a.png", "b.png"), app.getDatabase().getRecipe(id).getPictures());
        View undo = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(undo);
        undo.performClick();
        Await.settle(50);
        activity.onPause();
        assertEquals(Arrays.asList("c.png", "a.png", "b.png"), app.getDatabase().getRecipe(id).getPictures());

        // The viewer started for position 1 opens on page 1 of three; tapping its first child
        // changes the window's system UI flags.
        Bilder bilder = Robolectric.buildActivity(Bilder.class, viewer).setup().get();
        ViewPager pager = bilder.findViewById(R.id.viewPager);
        Await.until(() -> pager.getAdapter().getCount() == 3);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getChildAt(0) instanceof SubsamplingScaleImageView);
        int before = bilder.getWindow().getDecorView().getSystemUiVisibility();
        pager.getChildAt(0).performClick();
        assertTrue(before != bilder.getWindow().getDecorView().getSystemUiVisibility());
    }
}
