package de.brarovo.Kochbuch.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import resources.PictureUnreadableException;
import resources.StorageUnavailableException;
import resources.StreamUtils;

/**
 * The recipe pictures on the device: RezepteBilder in the app's external storage, with its
 * thumbnails in thumb/ and the thumbnails of a given size in thumb/WxH/.
 */
public class PictureCache2 {

    /** A decoded picture with the size of the file it was decoded from. */
    public static class CachedPicture {
        public final Bitmap bitmap;
        public final ImageUtils.ImageSize size;

        CachedPicture(Bitmap bitmap, ImageUtils.ImageSize size) {
            this.bitmap = bitmap;
            this.size = size;
        }
    }

    private final File pictureDir;
    private final File thumbDir;

    public PictureCache2(Context context) {
        pictureDir = new File(context.getExternalFilesDir(null), "RezepteBilder");
        thumbDir = new File(pictureDir, "thumb");
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public File getPictureFile(String name) {
        return new File(pictureDir, name);
    }

    /** The thumbnail of that size, or the plain thumbnail for a null size. */
    public File getThumbnailFile(String name, ImageUtils.ImageSize size) {
        return size == null ? new File(thumbDir, name) : new File(new File(thumbDir, size.toString()), name);
    }

    /** The picture, else its plain thumbnail, else its largest sized thumbnail; null for none. */
    public File getPictureOrThumbnail(String name) {
        File best = getPictureFile(name);
        if (best.exists())
            return best;
        best = getThumbnailFile(name, null);
        if (best.exists())
            return best;
        best = null;
        File[] sizes = thumbDir.listFiles(File::isDirectory);
        for (File dir : sizes == null ? new File[0] : sizes) {
            File candidate = new File(dir, name);
            if (candidate.exists() && (best == null || candidate.length() > best.length()))
                best = candidate;
        }
        return best;
    }

    /**
     * Decodes the best file of the picture at no more than the size asked.
     */
    public CachedPicture loadPicture(String name, ImageUtils.ImageSize size)
            throws StorageUnavailableException, PictureUnreadableException {
        if (!isStorageMounted())
            throw new StorageUnavailableException("storage not mounted");
        File file = getPictureOrThumbnail(name);
        if (file == null)
            throw new PictureUnreadableException("no file for " + name);
        Bitmap bitmap = new ImageUtils.BitmapDecoder(file.getPath(), size, false).decode();
        if (bitmap == null)
            throw new PictureUnreadableException("cannot decode " + file);
        return new CachedPicture(bitmap, ImageUtils.getSize(file.getPath()));
    }

    /**
     * Removes the thumbnails of a picture and, unless thumbnailsOnly, the picture itself.
     */
    public void deletePicture(String name, boolean thumbnailsOnly) {
        if (!thumbnailsOnly)
            getPictureFile(name).delete();
        getThumbnailFile(name, null).delete();
        File[] sizes = thumbDir.listFiles(File::isDirectory);
        for (File dir : sizes == null ? new File[0] : sizes)
            new File(dir, name).delete();
    }

    /** Copies a picture file into the store, unless it is already there. */
    public void importPicture(File file) throws IOException {
        File target = getPictureFile(file.getName());
        if (!target.getCanonicalPath().equals(file.getCanonicalPath())) {
            pictureDir.mkdirs();
            StreamUtils.copyFile(file, target);
        }
    }

    public void addToThumbnails(File file) throws IOException {
        thumbDir.mkdirs();
        StreamUtils.copyFile(file, getThumbnailFile(file.getName(), null));
    }

    public void savePicture(String name, InputStream stream) throws IOException {
        pictureDir.mkdirs();
        StreamUtils.copyStreamToFile(stream, getPictureFile(name));
    }

    public void saveThumbnail(String name, InputStream stream) throws IOException {
        thumbDir.mkdirs();
        StreamUtils.copyStreamToFile(stream, getThumbnailFile(name, null));
    }

    /** A new, not yet existing picture file named after the recipe. */
    public File newPictureFile(String recipeName) {
        pictureDir.mkdirs();
        String base = recipeName.replaceAll("[^\\p{L}\\p{N}]+", "_");
        File file = getPictureFile(base + ".jpg");
        for (int i = 2; file.exists(); i++)
            file = getPictureFile(base + "_" + i + ".jpg");
        return file;
    }
}
