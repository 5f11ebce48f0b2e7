/*
 * Imports recipes and categories into the app's database and keeps a single notification (id 1) up
 * to date. The source is either a plain or gzip-compressed recipe XML file, or a zip archive
 * holding such files plus pictures. importFile opens the URI, takes the zip path when the
 * extension or the magic bytes say so, and ends by showing how many recipes were imported. Both
 * paths parse through parseStream and store through importRecipes, which runs one database
 * transaction per snapshot and matches existing categories and recipes by name. Pictures come from
 * a folder next to a local file or from entries inside the archive.
 */
package de.brarovo.Kochbuch.service.import_export;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.database.RecipeDao;

import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.activity.Start;
import de.brarovo.Kochbuch.picture.PictureCache2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import model.Category;
import model.DataSnapshot;
import model.Recipe;

import resources.FileNameResolver;
import resources.StorageXmlReader;
import resources.StreamUtils;
import resources.ImportInputStream;

import org.xmlpull.v1.XmlPullParserException;

class RecipeImporter {

    private static final String logTag = "a";

    private final RecipeDao database;

    private final Context context;
    private final NotificationCompat.Builder notificationBuilder;
    private final NotificationCompat.BigTextStyle notificationStyle;
    private final NotificationManager notificationManager;

    /**
     * Sets up an ongoing notification with an indeterminate progress bar that opens the Start
     * activity when tapped; the builder and style are kept and changed later for progress and the
     * final message.
     */
    public RecipeImporter(Context context){
        this.context = context;
        this.database = ((KochbuchApplication) context.getApplicationContext()).getDatabase();
        this.notificationBuilder = new NotificationCompat.Builder(context, "import_export_channel");
        notificationBuilder.setTicker(null);
        notificationBuilder.setContentTitle(context.getString(R.string.importing_recipes));
        notificationBuilder.setContentText(context.getString(R.string.importing_recipes));
        notificationBuilder.setSmallIcon(R.drawable.notification);
        notificationBuilder.setProgress(0,0,true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Start.class), PendingIntent.FLAG_IMMUTABLE));
        notificationStyle = new NotificationCompat.BigTextStyle();
        notificationBuilder.setStyle(notificationStyle);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns null after logging and showing a failure notification when reading or XML parsing
     * fails; callers treat null as nothing to import.
     */
    private DataSnapshot parseStream(InputStream stream) {
        try {
            InputStream reader = StreamUtils.gunzipIfNeeded(stream);
            InputStreamReader isr = new InputStreamReader(new ImportInputStream(reader, true), "UTF-8");
            StorageXmlReader xml = new StorageXmlReader();
            xml.read(isr);
            return xml.getStorage();
        } catch (IOException | XmlPullParserException e) {
            Log.e("ImportKochbuch", "Error parsing import file!", e);
            showErrorNotification(context.getString(R.string.import_fehlgeschlagen));
        }
        return null;
    }

    /**
     * Returns the number of recipes processed. If any call throws before setTransactionSuccessful,
     * endTransaction rolls back every change including the clearAll, so a failed import leaves the
     * earlier data in place.
     */
    private int importRecipes(DataSnapshot storage, File importDir, boolean deleteBeforeImport, PictureCache2 picCache) {
        File importThumbDir = new File(importDir, "thumb");
        int progress = 0;
        database.beginTransaction();
        try {
            // Full import requested? => Delete existing database!
            if (deleteBeforeImport) {
                database.clearAll();
            }
            // Import categories
            Map<Long, Long> categoryNewIdFor = new HashMap<>();
            for (Category category : storage.getCategories()) {
                category.trimFields();

                // Keep the id from the file before it is overwritten, because recipes in the file
                // refer to categories by that id.
                long importRecipeId = category.getId();
                long foundCatId = database.findCategoryIdByName(category.getName());
                if (foundCatId == -1/*was not found*/) {
                    foundCatId = database.insertCategory(category);
                } else {
                    // An existing category with the same name keeps its local id and uid, so its
                    // row is updated rather than duplicated.
                    long uid = database.getCategoryUid(foundCatId);
                    category.setId(foundCatId);
                    category.setUid(uid);
                    database.updateCategory(category);
                }
                categoryNewIdFor.put(importRecipeId, foundCatId);
            }

            // Import recipes
            int recCount =  storage.getRecipes().size();
            for (Recipe recipe : storage.getRecipes()) {
                recipe.trimFields();

                // Map the imported category ids to the local ones, dropping unknown ones
                List<Long> linkedIds = recipe.getCategoryIds();
                // Example: links [5, 9], where file category 5 became local 12 and 9 is not in the
                // file, give [12, null], and the loop below removes every null, leaving [12].
                for(int i = 0; i < linkedIds.size(); i++)
                    linkedIds.set(i, categoryNewIdFor.get(linkedIds.get(i)));
                while(linkedIds.remove(null));
                // Recipes are matched by name the same way; a match keeps its local id and uid.
                long foundRecipeId = database.findRecipeIdByName(recipe.getName());
                if (foundRecipeId == -1) {
                    database.saveRecipe(recipe);

                } else {
                    long uid = database.getRecipeUid(foundRecipeId);
                    recipe.setId(foundRecipeId);
                    recipe.setUid(uid);
                    database.updateRecipe(recipe);
                }

                // Import pictures
                if (importDir != null) {
                    // importDir is null when the source has no picture folder, so picCache is not
                    // touched; importZip relies on this when it passes null for both.
                    for (String picture : recipe.getPictures()) {
                        File pictureFile = new File(importDir, picture);
                        File thumbFile = new File(importThumbDir, picture);
                        // A full picture wins over its thumbnail. The inside-dir check keeps a name
                        // such as "../x" from reaching files outside the picture folder. A picture
                        // that fails is logged and skipped.
                        if (isInsideDir(importDir, pictureFile) && pictureFile.exists()) {
                            try {
                                picCache.importPicture(pictureFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (isInsideDir(importThumbDir, thumbFile) && thumbFile.exists()) {
                            try {
                                picCache.addToThumbnails(thumbFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                progress++;
                updateProgress(progress, recCount);
            }

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
        return progress;
    }

    /**
     * Canonical paths resolve ".." and links; the appended separator stops a sibling such as
     * "/a/pics2" from passing as inside "/a/pics". Any IOException counts as outside, so the
     * picture is skipped.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns 0 when parsing fails. Pictures are only looked for when the URI uses the file
     * scheme, so content URIs import recipes without pictures.
     */
    private int importFromStream(InputStream stream, Uri uri, boolean deleteBeforeImport, PictureCache2 picCache) {
        DataSnapshot storage = parseStream(stream);
        if(storage == null)
            return 0;
        File importDir = null;
        if ("file".equals(uri.getScheme())) {
            File importFile = new File(uri.getPath());
            // First choice is "RezepteBilder" beside the file, then the file name with its last
            // extension removed plus " RezepteBilder": "/sdcard/backup.rez" looks for
            // "/sdcard/RezepteBilder", then "/sdcard/backup RezepteBilder".
            importDir = new File(importFile.getParentFile(), "RezepteBilder");
            if (!importDir.exists()) {
                importDir = new File(importFile.getParentFile(), importFile.getName().replaceFirst("[.][^.]+$", "") + " RezepteBilder");
            }
            if (!importDir.exists()) {
                importDir = null;
            }
        }

        return importRecipes(storage, importDir, deleteBeforeImport, picCache);
    }

    /**
     * Entries are handled in archive order: picture entries are written to the cache straight from
     * the stream, each .rez or .reze entry is parsed and imported as its own snapshot, and all
     * other entries are ignored. Returns the summed recipe count; the finally block closes the zip
     * stream, which also closes the stream passed in.
     */
    private int importZip(InputStream stream, boolean deleteBeforeImport, PictureCache2 picCache)
    {
        ZipInputStream zis = null;
        try {
            int progress = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and later entry names are decoded as ISO-8859-1, which maps every byte
                // to a character, instead of the default UTF-8.
                zis = new ZipInputStream(stream, StandardCharsets.ISO_8859_1);
            } else {
                zis = new ZipInputStream(stream);
            }
            ZipEntry ze;
            while (true) {
                try {
                    // A failure reading an entry header is logged and ends the archive, keeping
                    // what was imported so far.
                    if (!((ze = zis.getNextEntry()) != null)) break;
                } catch (IOException e1) {
                    Log.e(logTag, "Import file zip exception: " + e1.getMessage());
                    break;
                }
                if (ze.isDirectory()) {
                    Log.d(logTag, "ZIP: Got directory: " + ze.getName() + " Size: " + ze.getSize());
                }
                else {
                    Log.d(logTag, "ZIP: Got file: " + ze.getName() + " Size: " + ze.getSize());
                    if (ze.getName().contains("RezepteBilder/")) {
                        // The cache name is the entry's base name, so "RezepteBilder/thumb/a.jpg"
                        // is saved as thumbnail "a.jpg".
                        String fileName = new File(ze.getName()).getName();
                        // Thumbnails are told apart only by a "/thumb/" folder in the path;
                        // everything else under RezepteBilder is a full picture.
                        if (ze.getName().contains("/thumb/")) {
                            try {
                                picCache.saveThumbnail(fileName, zis);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                picCache.savePicture(fileName, zis);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        continue;
                    } else if (ze.getName().toLowerCase(Locale.ROOT).endsWith(".reze") || ze.getName().toLowerCase(Locale.ROOT).endsWith(".rez")) {
                        // Recipe entries are chosen by extension in any letter case; parseStream
                        // reads the current entry directly from zis.
                        DataSnapshot storage = parseStream(zis);
                        if (storage == null) {
                            continue;
                        }
                        // Only the first recipe entry clears the database, so later entries add
                        // to it. Progress is summed over all entries.
                        progress += importRecipes(storage, null, deleteBeforeImport, null);
                        deleteBeforeImport = false;
                    }
                }
            }
            return progress;
        } finally {
            if(zis != null)
                try {
                    zis.close();
                } catch (IOException e) {
                    Log.e(logTag, "Import file zip exception: " + e.getMessage());
                }
        }
    }

    // Checks for the ZIP local file header signature "PK\3\4"
    static boolean isZipStream(InputStream stream){
        byte[] header = new byte[4];
        try {
            // mark and reset need a stream that supports marking, as the BufferedInputStream from
            // importFile does, so the importer reads these four bytes again. A stream shorter than
            // four bytes is not taken as a zip.
            stream.mark(4);
            int length = stream.read(header);
            stream.reset();
            if(length != 4)
                return false;
            return header[0] == 0x50 && header[1] == 0x4B && header[2] == 0x03 && header[3] ==  0x04;
        } catch (IOException e) {
            Log.e(logTag, "isZipError: " + e.getMessage());
        }
        return false;
    }

    /**
     * Used for both failures and the final summary: it ends the ongoing state and the progress bar
     * and lets a tap dismiss the notification. It posts once before and once after setting the
     * ticker text.
     */
    private void showErrorNotification(CharSequence text) {
        // Update notification
        notificationBuilder.setOngoing(false);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentText(text);
        notificationManager.notify(1, notificationBuilder.build());
        notificationBuilder.setTicker(text);
        notificationManager.notify(1, notificationBuilder.build());
    }

    private void updateProgress(int progress, int recordsTotal)
    {
        // Inputs of up to 199 records update on every recipe; larger ones only every recordsTotal
        // / 100 recipes, which is at least 2. For example, 1000 records update at 10, 20 and so
        // on, about 100 times.
        if(recordsTotal <= 199 || progress % (recordsTotal / 100) == 0) {
            notificationBuilder.setProgress(recordsTotal, progress,  false);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * Returns true only when at least one recipe was imported. The finally block replaces the
     * notification with the imported count on every exit, including when the file cannot be
     * opened, in which case it shows 0.
     */
    public boolean importFile(Uri uri, boolean deleteBeforeImport) {
        String name = FileNameResolver.getDisplayName(uri, context.getString(R.string.rezepte), context);
        notificationBuilder.setSubText(name);
        notificationStyle.bigText(name);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(1, notification);
        int progress = 0;
        try {
            BufferedInputStream inputStream;
            try {
                inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
            } catch (FileNotFoundException e) {
                Log.e(logTag, "Import file not found: " + e.getMessage());
                return false;
            }
            PictureCache2 picCache = ((KochbuchApplication)context.getApplicationContext()).getImageLoader();

            // A zip is recognised by a ".zip" path ending or by its signature, so a zip under
            // another name is still unpacked.
            if(uri.getPath().toLowerCase(Locale.ROOT).endsWith(".zip") || isZipStream(inputStream))
                progress = importZip(inputStream, deleteBeforeImport, picCache);
            else
                try (InputStream stream = inputStream) {
                    // Only the plain branch closes the stream here; importZip closes it itself.
                    progress = importFromStream(stream, uri, deleteBeforeImport, picCache);
                } catch (IOException e) {
                    Log.e(logTag, "Import file close error: " + e.getMessage());
                }


        }
        finally
        {
            showErrorNotification(context.getString(R.string.imported_x_recipes, progress));
        }
        return progress > 0;
    }
}
