/*
 * Shows one picture, named by a string, that it gets from the app's PictureCache, plus an optional
 * centered progress spinner and error drawables. setImage stores the name and registers the view
 * as a cache listener. It then either looks the picture up at once or, while the view has no area
 * yet, waits for onSizeChanged. loadFromCache shows any cached bitmap, starts an asynchronous load
 * through scheduleLoad and loadAsync, or asks for a download; results and broadcasts come back
 * through onLoadResult and the PictureListener methods, and each of these compares the name with
 * the current image so that late results are dropped. A shown bitmap is reference-counted in the
 * cache; on detach it is released and kept as a SoftReference so that attaching again can show it
 * again.
 */
package de.brarovo.Kochbuch.picture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;

import java.lang.ref.SoftReference;
import java.util.Objects;

import resources.PictureUnreadableException;
import resources.StorageUnavailableException;
import resources.StyleableIds;

/**
 * Eigene ImageView Klasse. Das Bild wird über den PictureCache geladen und wenn nötig
 * nachgeladen. Wird ein neues Bild gemeldet, so wird das jeweils aktuelle Bild neu geladen.
 */
public class KochbuchImageView extends FrameLayout implements PictureCache.PictureListener {
    /**
     * Stands in for the plain ImageView when the scale type index is 6. Its height follows the
     * width and the drawable's aspect ratio, so a 600 px width with a 400x300 drawable measures
     * ceil(600 * 300 / 400) = 450.
     */
    private class AspectRatioImageView extends AppCompatImageView {
        public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // When this class is in use, the outer imageView is this same instance, so this reads
            // its own drawable.
            Drawable drawable = KochbuchImageView.this.imageView.getDrawable();
            if (drawable != null) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(
                        width,
                        (int) Math.ceil((float)width * (float)drawable.getIntrinsicHeight() /
                                drawable.getIntrinsicWidth()));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
    public static final String TAG = PictureCache.class.getSimpleName();
    /**
     * Chosen once in the constructor from the scale type attribute and added as the first child.
     */
    private final ImageView imageView;
    private final ProgressBar progressBar;
    /**
     * Name of the wanted picture, or null for none. Each asynchronous path compares against it so
     * that results for an earlier name are dropped.
     */
    private String image;
    private boolean showErrorImage;
    private boolean showProgress;
    /**
     * Keeps the view from being added to the cache's listener list more than once.
     */
    private boolean registered = false;
    private PictureCache cache;
    /**
     * Set when setImage ran while the view had no area; the next onSizeChanged with a nonzero side
     * then does the cache lookup.
     */
    private boolean awaitingSize;
    private OnResizeListener resizeListener;

    /**
     * Set only by setBitmap, after cache.incrementRef; it is null while an error drawable or
     * nothing is shown, and the listener callbacks use that to mean no picture is shown.
     */
    private SoftReference<Bitmap> bitmapRef;
    /**
     * Bitmap released in onDetachedFromWindow that onAttachedToWindow shows again if the system
     * has not reclaimed or recycled it.
     */
    private SoftReference<Bitmap> pendingBitmapRef;

    public KochbuchImageView(Context context) {
        this(context, null);
    }

    /**
     * Prefers fixed layout sizes; if either is not positive (MATCH_PARENT, WRAP_CONTENT or 0), it
     * uses the current size, which is 0x0 before the first layout.
     */
    private ImageUtils.ImageSize getNeededImageSize() {
        int width = getLayoutParams().width;
        int height = getLayoutParams().height;
        if (width <= 0 || height <= 0) {
            width = getWidth();
            height = getHeight();
        }
        return new ImageUtils.ImageSize(width, height);
    }

    private void applyAttributes(TypedArray a) {
        // Index 0 maps the values 0 to 7 onto scale types in this order; any other value leaves
        // the ImageView's own scale type.
        int type = a.getInteger(0, ImageView.ScaleType.FIT_CENTER.ordinal());
        switch (type) {
            case 0:
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                break;
            case 1:
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                break;
            case 2:
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                break;
            case 3:
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case 4:
                imageView.setScaleType(ImageView.ScaleType.FIT_END);
                break;
            case 5:
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                break;
            case 6:
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case 7:
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
        }
        // Index 2 turns error drawables on or off and index 1 the progress spinner; both default
        // to true.
        showErrorImage = a.getBoolean(2, true);
        showProgress = a.getBoolean(1, true);
    }

    private void scheduleLoad(final int delay) {
        // The name and size are captured now, and loadAsync checks the name again, so a delayed
        // run for a replaced image does nothing.
        final String currentImage = image;
        if (currentImage == null) {
            return;
        }

        final ImageUtils.ImageSize requestSize = getNeededImageSize();

        Runnable r = () -> loadAsync(currentImage, requestSize);

        if (delay == 0) {
            r.run();
        } else {
            postDelayed(r, delay);
        }
    }

    /**
     * Releases the cache reference before dropping bitmapRef, so the counts match the views that
     * still show the bitmap.
     */
    private void clearBitmap() {
        removeProgress();
        imageView.setVisibility(GONE);
        imageView.setImageBitmap(null);
        if (bitmapRef != null) {
            cache.releaseBitmap(bitmapRef.get());
            bitmapRef = null;
        }
    }

    private void removeProgress() {
        this.removeView(progressBar);
    }

    private void onLoadResult(String filename, Bitmap bitmap, Throwable throwable) {
        // Callbacks for a name other than the current image are ignored.
        if (!Objects.equals(image, filename)) {
            return;
        }

        if (bitmap != null) {
            setBitmap(bitmap);
        } else if (throwable instanceof StorageUnavailableException) {
            setErrorBitmap(R.drawable.keine_sdkarte);
        } else if (throwable instanceof PictureUnreadableException) {
            setErrorBitmap(R.drawable.existiert_nicht);
        } else {
            // Any other error, for example the OutOfMemoryError passed on by the cache, leaves the
            // view empty.
            clearBitmap();
        }
    }

    private void loadAsync(final String image, final ImageUtils.ImageSize requestSize) {
        final String oldImage = this.image;
        if (!Objects.equals(oldImage, image)) {
            return;
        }

        // The spinner is removed before the load starts because cache.load may call back right
        // away when the bitmap is cached.
        removeProgress();

        cache.load(image, requestSize, (String filename, Bitmap bitmap, Throwable throwable) ->
                onLoadResult(filename, bitmap, throwable));
    }

    /**
     * Has three cases: a cached bitmap is shown at once, and if it is not sufficient, a better one
     * is loaded 200 ms later; a picture on disk but not in memory is loaded after 50 ms; otherwise
     * the spinner is shown and a download is requested.
     */
    private void loadFromCache(String image) {
        PictureCache.LoadResult res = cache.lookup(image, getNeededImageSize());
        if (res.bitmap != null) {
            setBitmap(res.bitmap);
            if (!res.sufficient) {
                scheduleLoad(200);
            }
        } else if (res.available) {
            clearBitmap();
            scheduleLoad(50);
        } else {
            clearBitmap();
            showProgressView();
            // If the cache cannot start a download, it reports onPictureUnavailable, and because
            // bitmapRef is null here, this view then shows the error image.
            cache.requestDownload(image, res.requestedSize, false);
        }
    }

    private void registerListener() {
        if (!registered) {
            cache.addListener(this);
            registered = true;
        }
    }

    private void showProgressView() {
        if (showProgress) {
            addView(progressBar);
        }
    }

    private void unregisterListener() {
        if (registered) {
            cache.removeListener(this);
            registered = false;
        }
    }

    /**
     * The old reference is released before the new one is counted, so showing the same bitmap
     * again leaves its count unchanged.
     */
    private void setBitmap(Bitmap bitmap) {
        clearBitmap();
        imageView.setVisibility(VISIBLE);
        imageView.setImageBitmap(bitmap);
        cache.incrementRef(bitmap);
        bitmapRef = new SoftReference<>(bitmap);
    }

    /**
     * Resource drawables are not counted by the cache, so bitmapRef stays null and later
     * broadcasts can still replace the error image.
     */
    private void setErrorBitmap(int res) {
        clearBitmap();
        if (showErrorImage) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(res);
        }
    }

    @Override public void onMediaMounted() {
        if (image != null) {
            scheduleLoad(0);
        }
    }

    @Override public void onPictureUnavailable(String msg) {
        // Only acts while no counted bitmap is shown, so a broadcast does not replace a visible
        // picture with the error image.
        if (bitmapRef == null && msg.equals(image)) {
            setErrorBitmap(R.drawable.existiert_nicht);
        }
    }

    @Override public void onNewPicture(String filename) {
        // The cache evicts this name before it notifies listeners, so the immediate load reads
        // fresh data from the loader.
        if (filename.equals(image)) {
            scheduleLoad(0);
        }
    }

    @Override
    public void onLoggedIn() {
        // Retries the lookup only while nothing counted is shown.
        if (bitmapRef == null && image != null) {
            loadFromCache(image);
        }
    }

    public String getImage() {
        return image;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor there is no cache, so nothing is registered.
        if (!this.isInEditMode()) {
            registerListener();
        }

        if (pendingBitmapRef != null) {
            Bitmap bitmap = pendingBitmapRef.get();
            pendingBitmapRef = null;
            // A bitmap that was reclaimed or recycled while detached cannot be shown, so the image
            // is looked up again by name.
            if (bitmap != null && !bitmap.isRecycled()) {
                setBitmap(bitmap);
            } else {
                clearBitmap();
                setImage(image);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The reference is given back while detached so the cache may recycle the bitmap; the
        // image view also lets go of it.
        if (bitmapRef != null) {
            cache.releaseBitmap(bitmapRef.get());
            pendingBitmapRef = bitmapRef;
            bitmapRef = null;

            imageView.setImageBitmap(null);
        }
        unregisterListener();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size change with a nonzero side ends the wait; later changes just go to
        // the resize listener.
        if (awaitingSize && (w > 0 || h > 0)) {
            if (image != null) {
                loadFromCache(image);
            }
            awaitingSize = false;
        }

        if (resizeListener != null) {
            resizeListener.onResize(w, h, oldw, oldh);
        }
    }

    public void setImage(String image) {
        // A new name makes any bitmap kept from a detach obsolete.
        pendingBitmapRef = null;

        // Null clears everything and stops listening for broadcasts.
        if (image == null) {
            this.awaitingSize = false;
            unregisterListener();
            clearBitmap();
            this.image = null;
        } else {
            this.image = image;
            registerListener();
            ImageUtils.ImageSize requestedSize = getNeededImageSize();
            // Without an area the needed size is not known, so the lookup waits for onSizeChanged.
            if (requestedSize.area() > 0) {
                loadFromCache(image);
                this.awaitingSize = false;
            } else {
                this.awaitingSize = true;
            }
        }
    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.resizeListener = listener;
    }

    /**
     * Called from onSizeChanged with the new and old sizes on each size change.
     */
    public abstract static class OnResizeListener {
        public abstract void onResize(int w, int h, int oldw, int oldh);
    }

    public KochbuchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KochbuchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In edit mode cache stays null, and only the layout attributes are applied.
        if (!this.isInEditMode()) {
            KochbuchApplication app = (KochbuchApplication) context.getApplicationContext();
            cache = app.getPictureManager();
        }

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.KochbuchImageView_baseAttrs, 0, 0);
        int type = a.getInteger(0, ImageView.ScaleType.FIT_CENTER.ordinal());
        // Scale type index 6 selects the aspect-ratio measuring view.
        if (type == 6) {
            //For CENTER_CROP the height is derived from the width and the drawable's aspect ratio.
            imageView = new AspectRatioImageView(context, attrs, defStyleAttr);
        } else {
            imageView = new ImageView(context, attrs, defStyleAttr);
        }
        applyAttributes(a);
        a.recycle();

        // The image view starts hidden and becomes visible only when a bitmap or an error drawable
        // is set.
        imageView.setAdjustViewBounds(true);
        addView(imageView);
        imageView.setVisibility(GONE);

        // Created here but added only by showProgressView, and only if the progress attribute is
        // true.
        progressBar = new ProgressBar(context, attrs, android.R.attr.progressBarStyle);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        progressBar.setLayoutParams(params2);
    }
}
