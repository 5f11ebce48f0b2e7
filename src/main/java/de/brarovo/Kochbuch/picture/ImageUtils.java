package de.brarovo.Kochbuch.picture;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Picture sizes, decoding at a limited size, and access to picked pictures.
 */
public class ImageUtils {

    /**
     * A width and height in pixels; 0 stands for a dimension that is not known.
     */
    public static class ImageSize implements Comparable<ImageSize> {
        public int width;
        public int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public ImageSize(Bitmap bitmap) {
            this(bitmap.getWidth(), bitmap.getHeight());
        }

        public ImageSize(ImageSize other) {
            this(other.width, other.height);
        }

        public long area() {
            return (long) width * height;
        }

        public long getPixelCount() {
            return area();
        }

        public boolean isEmpty() {
            return area() == 0;
        }

        /** Both dimensions at least those of other. */
        public boolean isAtLeast(ImageSize other) {
            return width >= other.width && height >= other.height;
        }

        /** More than a quarter more pixels than other. */
        public boolean isMuchLargerThan(ImageSize other) {
            return area() * 4 > other.area() * 5;
        }

        /** A missing dimension takes the other one, so that a square is asked for. */
        public void fillMissingDimension() {
            if (width <= 0)
                width = height;
            if (height <= 0)
                height = width;
        }

        @Override
        public int compareTo(ImageSize other) {
            return Long.compare(area(), other.area());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ImageSize && ((ImageSize) o).width == width && ((ImageSize) o).height == height;
        }

        @Override
        public int hashCode() {
            return width * 31 + height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    /**
     * Decodes a picture file so that it is no larger than the size asked in either dimension,
     * keeping its aspect ratio; with exact, it is scaled to that size. Without exact, a dimension of 0
     * limits nothing while the other one does; with both 0, or with exact and either 0, it is decoded whole.
     */
    public static class BitmapDecoder {
        private final String path;
        private final ImageSize size;
        private final boolean exact;

        public BitmapDecoder(String path, ImageSize size, boolean exact) {
            this.path = path;
            this.size = size;
            this.exact = exact;
        }

        public Bitmap decode() {
            ImageSize original = getSize(path);
            ImageSize size = this.size;
            if (!exact && size != null && size.isEmpty() && !original.isEmpty() && (size.width > 0 || size.height > 0))
                // a dimension that is not known limits nothing: it follows the known one in the picture's aspect ratio
                size = size.width > 0
                        ? new ImageSize(size.width, (int) Math.ceil((double) size.width * original.height / original.width))
                        : new ImageSize((int) Math.ceil((double) size.height * original.width / original.height), size.height);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            if (size != null && !size.isEmpty())
                while (original.width / (options.inSampleSize * 2) >= size.width
                        && original.height / (options.inSampleSize * 2) >= size.height)
                    options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null || size == null || size.isEmpty())
                return bitmap;
            ImageSize target = size;
            if (!exact) {
                // the largest size within the one asked that keeps the picture's aspect ratio
                double factor = Math.min(1, Math.min((double) size.width / bitmap.getWidth(), (double) size.height / bitmap.getHeight()));
                target = new ImageSize(Math.max(1, (int) (bitmap.getWidth() * factor)), Math.max(1, (int) (bitmap.getHeight() * factor)));
            }
            if (bitmap.getWidth() != target.width || bitmap.getHeight() != target.height) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, target.width, target.height, true);
                if (scaled != bitmap)
                    bitmap.recycle();
                bitmap = scaled;
            }
            return bitmap;
        }
    }

    public static ImageSize getSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new ImageSize(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * The size scaled down, keeping its aspect ratio, to at most maxPixels pixels.
     */
    public static ImageSize limitPixels(ImageSize size, long maxPixels) {
        if (size.area() <= maxPixels)
            return new ImageSize(size);
        double factor = Math.sqrt((double) maxPixels / size.area());
        return new ImageSize((int) (size.width * factor), (int) (size.height * factor));
    }

    /**
     * The file path of a picked picture, or null when it is no file.
     */
    public static String getFilePath(Uri uri, Context context) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.MediaColumns.DATA) != -1)
                return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        } catch (RuntimeException e) {
            // not a media store entry
        }
        return null;
    }

    public static InputStream openStream(Uri uri, Context context) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
