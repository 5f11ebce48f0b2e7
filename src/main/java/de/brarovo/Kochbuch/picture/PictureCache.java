/*
 * Keeps decoded picture bitmaps in two LRU caches sized from the app's memory class, loads missing
 * ones in AsyncTasks, and relays local broadcasts to PictureListeners such as the image views.
 * lookup answers at once from memory and the disk check. load either calls back immediately or
 * joins a waiting list per name and size, so one BitmapLoadTask serves all callers of that key and
 * its onPostExecute fills a cache and calls each callback. Views count the bitmaps they show with
 * incrementRef and releaseBitmap. A bitmap that leaves a cache is recycled at once only when no
 * view counts it; otherwise it waits in recyclableBitmaps for recycleUnused. register must be
 * called before broadcasts reach listeners.
 */
package de.brarovo.Kochbuch.picture;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.core.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.SyncService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import resources.PictureUnreadableException;
import resources.StorageUnavailableException;

/**
 * Klasse zur Verwaltung von Bildern
 *
 */
public class PictureCache {
    /**
     * LRU cache whose size unit is bytes. Bitmaps leaving it through eviction, replacement, remove
     * or evictAll are recycled only if no view holds a counted reference.
     */
    private class BitmapCache extends LruCache<String, Bitmap> {
        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            if (bitmapRefCounts.get(oldValue) == null) {
                oldValue.recycle();
            } else {
                recyclableBitmaps.add(new WeakReference<>(oldValue));
            }
        }

        @Override protected int sizeOf(String key, Bitmap value) {
            // Bytes in the pixel rows: a 300x300 ARGB_8888 bitmap has 1200 row bytes, so it counts
            // as 1200 * 300 = 360000.
            return value.getRowBytes() * value.getHeight();
        }
    }

    public interface LoadCallback {
        void onLoaded(String image, Bitmap bitmap, Throwable exception);
    }

    /**
     * Notified from the broadcast receiver and, for onPictureUnavailable, also from
     * requestDownload.
     */
    interface PictureListener {
        void onMediaMounted();
        void onPictureUnavailable(String msg);
        void onNewPicture(String msg);
        void onLoggedIn();
    }

    /**
     * Returned by lookup. requestedSize is echoed so the caller can pass it to requestDownload,
     * and sufficient is only computed when bitmap is not null.
     */
    static class LoadResult {
        final ImageUtils.ImageSize requestedSize;
        final Bitmap bitmap;
        final boolean sufficient;
        final boolean available; //true if picture is available on device.

        public LoadResult(ImageUtils.ImageSize requestedSize,
                          Bitmap bitmap,
                          boolean sufficient,
                          boolean available) {
            this.requestedSize = requestedSize;
            this.bitmap = bitmap;
            this.sufficient = sufficient;
            this.available = available;
        }
    }

    public static final String TAG = PictureCache.class.getSimpleName();
    /**
     * Splits the two caches: decoded bitmaps for which isAtLeast(DEFAULT_SIZE) holds go to
     * fullCache, the rest to thumbCache. In thumb-only mode it is also the smallest size that gets
     * requested.
     */
    private static final ImageUtils.ImageSize DEFAULT_SIZE = new ImageUtils.ImageSize(300, 300);
    private final PictureCache2 loader;
    private final SharedPreferences prefs;
    private final Context context;
    private final BitmapCache thumbCache;
    private final BitmapCache fullCache;
    /**
     * Size reported by the loader at the last successful load of each name, compared in
     * isCachedSufficient; evict and clearCaches drop it.
     */
    private final Map<String, ImageUtils.ImageSize> sizes = new HashMap<>();
    private final ConnectivityManager connectivity;
    private boolean registered = false;

    //Bitmaps evicted from the caches are recycled later, once no widget uses them anymore.

    //Reference counts of bitmaps used by KochbuchImageView
    private final HashMap<Bitmap, Integer> bitmapRefCounts = new HashMap<>();

    //Bitmaps to be recycled at some later time.
    private final Set<WeakReference<Bitmap>> recyclableBitmaps = new HashSet<>();

    /**
     * Remembers the result of the disk check per name so lookup does not ask the loader again.
     */
    private final HashMap<String, Boolean> existence = new HashMap<>();

    /**
     * Callbacks waiting per name and size; the first load call for a key starts the task, and
     * later calls only join the list.
     */
    private final Map<Pair<String, ImageUtils.ImageSize>, List<LoadCallback>> pendingCallbacks = new HashMap<>();
    private final List<PictureListener> listeners = new ArrayList<>();

    private class BitmapLoadTask extends AsyncTask<String, Bitmap, PictureCache2.CachedPicture> {
        private final ImageUtils.ImageSize size;
        private String filename;

        /**
         * 0 for a first load; it is raised by each retry after an OutOfMemoryError.
         */
        private final int attempt;
        private Throwable error;


        BitmapLoadTask(ImageUtils.ImageSize size) {
            this.size = size;
            this.attempt = 0;
        }

        private BitmapLoadTask(ImageUtils.ImageSize size, int attempt) {
            this.size = size;
            this.attempt = attempt;
        }

        @Override
        protected PictureCache2.CachedPicture doInBackground(String... pics) {
            filename = pics[0];

            try {
                // Runs off the main thread. Errors, including OutOfMemoryError, are stored in
                // error for onPostExecute instead of ending the task.
                PictureCache2.CachedPicture cachedPic = loader.loadPicture(filename, size);

                Log.d(TAG, "loaded picture: pic: " + filename + " bitmap: " + (cachedPic.bitmap != null) + " available size: " + cachedPic.size + " size: " + size);

                return cachedPic;
            } catch (PictureUnreadableException | StorageUnavailableException | OutOfMemoryError e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(PictureCache2.CachedPicture cachedPic) {
            Pair<String, ImageUtils.ImageSize> key = new Pair<>(filename, size);
            List<LoadCallback> pending = pendingCallbacks.get(key);
            // The key is removed before the result is handled, so a load call from inside a
            // callback starts a new task.
            pendingCallbacks.remove(key);

            if (error != null) {
                if (error instanceof OutOfMemoryError) {
                    // First OutOfMemoryError: deferred bitmaps are recycled and the same load runs
                    // again. Attempts 1 and 2 halve both caches while thumbCache is above 100 KiB;
                    // with an 8 MiB budget, 4 MiB per cache becomes 2 MiB, then 1 MiB.
                    if (attempt == 0) {
                        recycleUnused();
                        pendingCallbacks.put(key, pending);
                        BitmapLoadTask task = new BitmapLoadTask(size, attempt + 1);
                        task.execute(filename);
                    } else if (attempt < 3 && thumbCache.maxSize() > 100 * 1024) {
                        //Release some cache
                        thumbCache.resize(thumbCache.maxSize() / 2);
                        fullCache.resize(fullCache.maxSize() / 2);

                        pendingCallbacks.put(key, pending);
                        new BitmapLoadTask(size, attempt + 1).execute(filename);
                    }
                }

                for (LoadCallback callback : pending) {
                    callback.onLoaded(filename, null, error);
                }
            } else if (pending.size() == 0) {
                // With no callbacks waiting, the decoded bitmap is not cached but recycled.
                cachedPic.bitmap.recycle();
            } else {
                sizes.put(filename, cachedPic.size);
                ImageUtils.ImageSize picSize = new ImageUtils.ImageSize(cachedPic.bitmap);
                // A cache is chosen by the decoded bitmap's size, not by the requested size.
                if (picSize.isAtLeast(DEFAULT_SIZE)) {
                    fullCache.put(filename, cachedPic.bitmap);
                } else {
                    thumbCache.put(filename, cachedPic.bitmap);
                }

                for (LoadCallback callback : pending) {
                    callback.onLoaded(filename, cachedPic.bitmap, error);
                }
            }

            super.onPostExecute(cachedPic);
        }

        @Override
        protected void onPreExecute() {
            // When more than 20 evicted bitmaps are waiting, they are swept before the next load.
            final int RECYCLE_THRESHOLD = 20;

            if (recyclableBitmaps.size() > RECYCLE_THRESHOLD) {
                recycleUnused();
            }

            super.onPreExecute();
        }
    }
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, where LocalBroadcastManager delivers broadcasts.
            final String filename = intent.getStringExtra("filename");

            switch (intent.getAction()) {
                case "de.brarovo.Kochbuch.intent.action.NEW_PICTURE_AVAILABLE":
                    // The old entries are dropped before listeners reload, so their load reaches
                    // the loader.
                    PictureCache.this.evict(filename);
                    for (PictureListener listener : PictureCache.this.listeners) {
                        listener.onNewPicture(filename);
                    }
                    break;

                case Intent.ACTION_MEDIA_MOUNTED:
                    for (PictureListener listener : PictureCache.this.listeners) {
                        listener.onMediaMounted();
                    }
                    break;

                case "de.brarovo.Kochbuch.intent.action.PICTURE_UNAVAILABLE":
                    for (PictureListener listener : PictureCache.this.listeners) {
                        listener.onPictureUnavailable(filename);
                    }
                    break;

                case "de.brarovo.Kochbuch.intent.action.LOGGED_IN":
                    for (PictureListener listener : PictureCache.this.listeners) {
                        listener.onLoggedIn();
                    }
                    break;
            }
        }
    };

    /**
     * The budget is one eighth of the memory class in bytes, split evenly: a memory class of 64
     * gives 1024 * 1024 * 64 / 8 = 8388608 bytes, so each cache gets 4 MiB.
     */
    public PictureCache(Context context) {
        this.context = context;
        loader = ((KochbuchApplication) context.getApplicationContext()).getImageLoader();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        int cacheSize = 1024 * 1024 * am.getMemoryClass() / 8;

        thumbCache = new BitmapCache(cacheSize / 2);
        fullCache = new BitmapCache(cacheSize / 2);
    }

    private void unregisterReceiver() {
        registered = false;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * In thumb-only mode, requests that DEFAULT_SIZE is much larger than are raised to
     * DEFAULT_SIZE. Sufficient means that the cached bitmap is much larger than the request and
     * also than the last loaded size, unless that size is empty. When only the first holds and no
     * thumbnail file exists, a download is requested.
     */
    private boolean isCachedSufficient(String filename,
                                       ImageUtils.ImageSize requestedSize,
                                       ImageUtils.ImageSize cachedSize) {
        ImageUtils.ImageSize currentSize = sizes.get(filename);

        if (isThumbOnlyMode() && DEFAULT_SIZE.isMuchLargerThan(requestedSize)) {
            requestedSize = DEFAULT_SIZE;
        }

        boolean sufficient = cachedSize.isMuchLargerThan(requestedSize) &&
                (currentSize.isEmpty() || cachedSize.isMuchLargerThan(currentSize));

        //Request a download if no thumbnail file exists yet.
        if (!sufficient && cachedSize.isMuchLargerThan(requestedSize)) {
            File thumbFile = loader.getThumbnailFile(filename, null);
            if (!thumbFile.exists()) {
                requestDownload(filename, requestedSize, false);
            }
        }

        return sufficient;
    }

    /**
     * Each name is checked on disk once until it is evicted.
     */
    private boolean existsOnDisk(String filename) {
        if (existence.containsKey(filename)) {
            return existence.get(filename);
        } else {
            boolean exists = loader.getPictureOrThumbnail(filename) != null;
            existence.put(filename, exists);
            return exists;
        }
    }

    private Bitmap getCachedBitmap(String filename, ImageUtils.ImageSize requestedSize) {
        // Looks in the cache matching the requested size first and falls back to the other, so a
        // large bitmap can serve a small request and the reverse.
        if (requestedSize.isAtLeast(DEFAULT_SIZE)) {
            Bitmap bitmap = fullCache.get(filename);
            if (bitmap != null) {
                return bitmap;
            }
            return thumbCache.get(filename);
        } else {
            Bitmap bitmap = thumbCache.get(filename);
            if (bitmap != null) {
                return bitmap;
            }
            return fullCache.get(filename);
        }
    }

    private boolean isThumbOnlyMode() {
        // The preference defaults to true; with no active network, the device counts as mobile.
        if (prefs.getBoolean("onlyThumbsMobile", true)) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            return info == null || info.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            return false;
        }
    }

    private void registerReceiver() {
        if (registered) return;
        registered = true;

        IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // The media filter accepts only file: data. The same receiver is registered a second time
        // for the three app actions.
        mediaFilter.addDataScheme("file");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, mediaFilter);

        IntentFilter messageFilter = new IntentFilter("de.brarovo.Kochbuch.intent.action.NEW_PICTURE_AVAILABLE");
        messageFilter.addAction("de.brarovo.Kochbuch.intent.action.PICTURE_UNAVAILABLE");
        messageFilter.addAction("de.brarovo.Kochbuch.intent.action.LOGGED_IN");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, messageFilter);
    }

    /**
     * Removing from the caches runs entryRemoved, which recycles the bitmap or defers it.
     */
    private void evict(String filename) {
        existence.remove(filename);
        sizes.remove(filename);
        thumbCache.remove(filename);
        fullCache.remove(filename);
    }

    private void recycleUnused() {
        //Evicting entries from the cache does not immediately recycle the bitmap
        //because it might still be in use by a widget.

        Set<WeakReference<Bitmap>> recycled = new HashSet<>();
        for (WeakReference<Bitmap> ref : recyclableBitmaps) {
            Bitmap bitmap = ref.get();
            if (bitmap == null || bitmap.isRecycled()) {
                //remove reference
                recycled.add(ref);
            } else {
                Integer refs = bitmapRefCounts.get(bitmap);
                // An entry missing from the counts means no view holds the bitmap any more.
                if (refs == null) {
                    //no longer used: recycle
                    bitmap.recycle();
                    recycled.add(ref);
                }
            }
        }

        for (WeakReference<Bitmap> ref : recycled) {
            recyclableBitmaps.remove(ref);
        }
    }

    public void removeListener(PictureListener pictureListener) {
        listeners.remove(pictureListener);
    }

    /**
     * Counts views showing each bitmap; each call must be paired with one releaseBitmap.
     */
    public void incrementRef(Bitmap bitmap) {
        Integer refCount = bitmapRefCounts.get(bitmap);
        if (refCount == null) {
            bitmapRefCounts.put(bitmap, 1);
        } else {
            bitmapRefCounts.put(bitmap, refCount + 1);
        }
    }

    public void requestDownload(String filename, ImageUtils.ImageSize size, boolean force) {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Downloads run only when the start_sync preference is true and the network is connected;
        // otherwise listeners get onPictureUnavailable for the name.
        boolean synchronize = prefs.getBoolean("start_sync", false) &&
                info != null && info.isConnected();
        if (synchronize) {
            // force keeps the caller's size even in thumb-only mode.
            if (!force && isThumbOnlyMode() && DEFAULT_SIZE.isMuchLargerThan(size)) {
                size = new ImageUtils.ImageSize(DEFAULT_SIZE);
            }

            Intent intent = new Intent("de.brarovo.Kochbuch.intent.action.GET_PICTURE",
                    null,
                    context,
                    SyncService.class);

            intent.putExtra("filename", filename);

            size.fillMissingDimension();

            // The request always asks SyncService for a thumbnail, with the size passed as width
            // and height.
            intent.putExtra("thumb", true);
            intent.putExtra("width", size.width);
            intent.putExtra("height", size.height);

            context.startService(intent);
        } else {
            for (PictureListener listener : listeners) {
                listener.onPictureUnavailable(filename);
            }
        }
    }

    public void clearCaches() {
        // evictAll runs entryRemoved for each entry, so counted bitmaps move to the deferred set
        // rather than being recycled.
        thumbCache.evictAll();
        fullCache.evictAll();
        sizes.clear();
        existence.clear();
    }

    /**
     * available is true if a bitmap is cached; only otherwise is the disk checked.
     */
    public synchronized LoadResult lookup(String filename, ImageUtils.ImageSize requestedSize) {
        Bitmap cachedBitmap = getCachedBitmap(filename, requestedSize);
        boolean sufficient = false;

        if (cachedBitmap != null) {
            ImageUtils.ImageSize cachedSize = new ImageUtils.ImageSize(cachedBitmap);
            sufficient = isCachedSufficient(filename, requestedSize, cachedSize);
        }

        return new LoadResult(requestedSize,
                cachedBitmap,
                sufficient,
                cachedBitmap != null || existsOnDisk(filename));
    }

    public void load(String pic, ImageUtils.ImageSize size, LoadCallback callback) {
        Bitmap bitmap = getCachedBitmap(pic, size);
        // A cached bitmap serves load only if isAtLeast holds for the requested size; otherwise
        // the load goes to the waiting list.
        if (bitmap != null && new ImageUtils.ImageSize(bitmap).isAtLeast(size)) {
            callback.onLoaded(pic, bitmap, null);
        } else {
            //Cache miss
            Pair<String, ImageUtils.ImageSize> key = new Pair<>(pic, size);
            List<LoadCallback> pending = pendingCallbacks.get(key);
            if (pending != null) {
                pending.add(callback);
            } else {
                pending = new ArrayList<>();
                pending.add(callback);
                pendingCallbacks.put(key, pending);

                new BitmapLoadTask(size).execute(pic);
            }
        }
    }

    /**
     * Releasing the last reference only drops the count, and the bitmap may still sit in a cache;
     * it is recycled later by entryRemoved or recycleUnused.
     */
    public void releaseBitmap(Bitmap bitmap) {
        if (bitmap == null) return;

        Integer refCount = bitmapRefCounts.get(bitmap);
        if (refCount == null) {
            Log.w(TAG, "notUsingBitmap called but bitmap is not used");
        } else if (refCount == 1) {
            //Recycle must be called after evicting from cache. This means
            //not now but later.
            bitmapRefCounts.remove(bitmap);
        } else {
            bitmapRefCounts.put(bitmap, refCount - 1);
        }
    }

    public void addListener(PictureListener listener) {
        listeners.add(listener);
    }

    public void register() {
        registerReceiver();
    }

    public void unregister() {
        unregisterReceiver();
    }
}
