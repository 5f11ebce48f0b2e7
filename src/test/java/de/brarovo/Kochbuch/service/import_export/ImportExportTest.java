/*
 * Robolectric tests of ImportExportService and the screens that drive it. They import the XML
 * recipe format plain, gzipped, zipped and with pictures; exercise the import and export dialogs
 * of Start, Import and ZeigeRezept; check progress and notifications; and run a round trip in
 * which exported files import back to equal recipes. setUp starts the service, registers the
 * Documents provider and creates a Download folder under external files. Test files are written
 * there and handed out as content URIs built by shared. importFile runs onHandleIntent on the test
 * thread and reads the boolean "result" from a local broadcast. The UI tests instead take the
 * IMPORT_FILE or EXPORT_FILE intent the screen started, via nextService, and run it the same way.
 */
package de.brarovo.Kochbuch.service.import_export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.brarovo.Kochbuch.AppHost;
import de.brarovo.Kochbuch.Await;
import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.R;
import de.brarovo.Kochbuch.activity.Import;
import de.brarovo.Kochbuch.activity.Start;
import de.brarovo.Kochbuch.activity.ZeigeRezept;
import model.Recipe;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * Version 3 file with two categories: Kuchen (Key 7), holding Apfelkuchen with servings "8"
     * and picture apfel.png, and an empty Brot (Key 8). A top-level Zopf joins Brot through
     * Kategorien="8|" and lists zopf.png in Bilder. The keys belong to the file, so the tests
     * compare category names, not ids.
     */
    public static final String FILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Speicherungen><Version>3</Version>"
            + "<Kategorien><Kategorie Key=\"7\" Name=\"Kuchen\" Beschreibung=\"süß\">"
            + "<Rezept Name=\"Apfelkuchen\" Quelle=\"Oma\" Anmerkung=\"\" PersonenAnzahlString=\"8\" Bewertung=\"5\" Schwierigkeit=\"2\""
            + " DauerString=\"1 h\" KochzeitString=\"45 min\" Bild=\"apfel.png\" Bilder=\"\">"
            + "<Zutaten>Äpfel\nMehl</Zutaten><Zubereitung>Backen</Zubereitung></Rezept></Kategorie>"
            + "<Kategorie Key=\"8\" Name=\"Brot\" Beschreibung=\"\" /></Kategorien>"
            + "<Rezepte><Rezept Name=\"Zopf\" Quelle=\"\" Anmerkung=\"\" Bewertung=\"0\" Schwierigkeit=\"0\" Kategorien=\"8|\""
            + " Bild=\"\" Bilder=\"zopf.png/\"><Zutaten>Mehl</Zutaten><Zubereitung>Flechten</Zubereitung></Rezept></Rezepte>"
            + "</Speicherungen>";

    private final KochbuchApplication app = (KochbuchApplication) RuntimeEnvironment.getApplication();
    /**
     * Created anew in each setUp and used by every test that runs the service, except the progress
     * test, which uses the instance returned by AppHost.bindImportService.
     */
    private ImportExportService service;
    private File dir;

    @Before
    public void setUp() {
        // Reporting external storage as mounted lets getExternalFilesDir hand out the folder used
        // below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.setupService(ImportExportService.class);
        // The authority "test.documents" is the one shared() builds its URIs with.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        dir = new File(app.getExternalFilesDir(null), "Download");
        // Every write() and export target lands in this folder, so it must exist before the first
        // test step.
        dir.mkdirs();
    }

    private File write(String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** A document provider of another app, as the file chooser hands its files out. */
    public static class Documents extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // shared() puts the file's absolute path after the authority, so the URI path can be
            // opened as a local file again.
            return android.os.ParcelFileDescriptor.open(new File(uri.getPath()), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Uri shared(File file) {
        return Uri.parse("content://test.documents" + Uri.fromFile(file).getPath());
    }

    private static byte[] png(int size) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // An all-black square image of the given side, encoded as PNG through ImageIO. Only a
        // valid picture file is needed, in sizes 16, 32, 48 and 64.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private Recipe recipe(String name) {
        Recipe recipe = app.getDatabase().getRecipe(app.getDatabase().findRecipeIdByName(name));
        // Adds the stored category ids to the recipe's own list, so the callers and
        // assertSameRecipe can read them from the object.
        recipe.getCategoryIds().addAll(app.getDatabase().getCategoryIds(recipe.getId()));
        return recipe;
    }

    private Intent nextService(String action) {
        Intent started = shadowOf(app).getNextStartedService();
        // Skips started services with other actions, such as the DATA_CHANGED start of the sync
        // service. Skipped intents are consumed, and the loop returns null once the queue is
        // empty.
        while (started != null && !action.equals(started.getAction()))
            started = shadowOf(app).getNextStartedService();
        return started;
    }

    /** The same recipe content, pictures and category, whatever the local ids. */
    private void assertSameRecipe(Recipe expected, String category, Recipe actual) throws Exception {
        assertEquals(expected.toJson(), actual.toJson());
        // Pictures and the single category are checked apart from the JSON comparison.
        assertEquals(expected.getPictures(), actual.getPictures());
        assertEquals(Arrays.asList(category), Arrays.asList(categoryName(actual.getCategoryIds().get(0))));
        assertEquals(1, actual.getCategoryIds().size());
    }

    private String categoryName(long id) {
        return app.getDatabase().queryCategory(id).getName();
    }

    private boolean importFile(Uri uri, boolean deleteBefore) {
        Intent intent = new Intent("de.brarovo.Kochbuch.intent.action.IMPORT_FILE", uri, app, ImportExportService.class);
        // With "deleteBeforeImport" true, the earlier content is removed and only the file's
        // content is left.
        intent.putExtra("deleteBeforeImport", deleteBefore);
        // A one-element array lets the anonymous receiver hand its result back. If no broadcast
        // arrives, the method returns false.
        boolean[] result = new boolean[1];
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = i.getBooleanExtra("result", false);
            }
        }, new android.content.IntentFilter("de.brarovo.Kochbuch.intent.action.IMPORT_FILE"));
        service.onHandleIntent(intent);
        // The local broadcast is delivered on the main looper, so it must be idled before
        // result[0] is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return result[0];
    }

    @Test
    public void importFromStartShowsTheFileAndImportsRecipesWithCategories() throws Exception {
        File file = write("Rezepte.reze", FILE.getBytes(StandardCharsets.UTF_8));
        AppHost.bindImportService();
        org.robolectric.android.controller.ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        Start start = controller.get();
        // The import menu starts a content chooser for a result. Pausing, delivering the result
        // and resuming imitates returning from that chooser.
        start.onOptionsItemSelected(new RoboMenuItem(R.id.importieren));
        Intent chooser = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        controller.pause();
        shadowOf(start).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(shared(file)));
        controller.resume();
        Await.until(() -> start.getSupportFragmentManager().findFragmentByTag("import") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("import")).getDialog();
        assertEquals("Rezepte.reze", ((TextView) dialog.findViewById(R.id.messageText)).getText().toString());
        // The delete-before-import box is visible here, where the "start_sync" preference is not
        // set.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.deleteBeforeCheckBox).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.settle(50);
        // Confirming the dialog starts the service rather than importing in place. The request is
        // taken from the started-service queue and run synchronously.
        Intent request = nextService("de.brarovo.Kochbuch.intent.action.IMPORT_FILE");

        service.onHandleIntent(request);
        Await.settle(50);
        assertEquals("Import erfolgreich", ShadowToast.getTextOfLatestToast());
        Recipe cake = recipe("Apfelkuchen");
        assertEquals("Äpfel\nMehl", cake.getIngredients());
        assertEquals("8", cake.getServings());
        assertEquals(Arrays.asList("apfel.png"), cake.getPictures());
        assertEquals("Kuchen", categoryName(cake.getCategoryIds().get(0)));
        assertEquals("Brot", categoryName(recipe("Zopf").getCategoryIds().get(0)));
        assertNotNull(nextService("de.brarovo.Kochbuch.intent.action.DATA_CHANGED"));
        // Notification id 1 reports the import on the "import_export_channel" channel, and "2
        // Rezepte" counts Apfelkuchen and Zopf.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("import_export_channel", done.getChannelId());
        assertEquals("2 Rezepte importiert", shadowOf(done).getContentText().toString());

        // the same file again updates the recipes and categories matched by name
        assertTrue(importFile(shared(file), false));
        try (Cursor recipes = app.getDatabase().queryRecipesByCategory(-1)) {
            // Still two recipes, not four, because the second import matched both by name.
            assertEquals(2, recipes.getCount());
        }
        // "Kuchen" is one of the five default categories, "Brot" is new
        try (Cursor categories = app.getDatabase().queryCategoryNames()) {
            assertEquals(6, categories.getCount());
        }
        // with delete before import only the file's content is left
        assertTrue(importFile(shared(file), true));
        // Two is Kuchen plus Brot from the file; the five categories of the fresh database are
        // gone.
        try (Cursor categories = app.getDatabase().queryCategoryNames()) {
            assertEquals(2, categories.getCount());
        }
    }

    @Test
    public void startShowsTheProgressWhileTheImportRuns() throws Exception {
        ImportExportService bound = AppHost.bindImportService();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        Uri slow = Uri.parse("content://test.slow/Rezepte.reze");
        // Every read of this stream blocks until the latch opens, which holds the service in the
        // middle of the import.
        shadowOf(app.getContentResolver()).registerInputStream(slow, new java.io.ByteArrayInputStream(FILE.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.read(b, off, len);
            }
        });
        // The import runs on its own thread so the main thread stays free to show and check the
        // "importing" fragment.
        Thread worker = new Thread(() -> bound.onHandleIntent(new Intent("de.brarovo.Kochbuch.intent.action.IMPORT_FILE", slow, app, ImportExportService.class)));
        worker.start();
        Await.until(() -> start.getSupportFragmentManager().findFragmentByTag("importing") != null);
        // The latch must be released before join(), or join would wait forever on the blocked
        // read.
        release.countDown();
        worker.join();
        Await.until(() -> start.getSupportFragmentManager().findFragmentByTag("importing") == null);
        assertEquals("Import erfolgreich", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gzipZipAndPicturesBesideTheFileAreImportedAndAMistakeFails() throws Exception {
        java.io.ByteArrayOutputStream gz = new java.io.ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(FILE.getBytes(StandardCharsets.UTF_8));
        }
        // The ".rez" file holds the gzipped FILE and must import like the plain text.
        assertTrue(importFile(shared(write("rezepte.rez", gz.toByteArray())), false));
        assertEquals("Oma", recipe("Apfelkuchen").getSource());

        File zip = new File(dir, "export.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Rezepte.reze"));
            // Renaming Zopf to Hefezopf proves the recipes were read from the zip and not left
            // over from the gzip import.
            out.write(FILE.replace("Zopf", "Hefezopf").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("RezepteBilder/apfel.png"));
            out.write(png(64));
            // Pictures under RezepteBilder/ become picture files, and those under
            // RezepteBilder/thumb/ become thumbnails.
            out.putNextEntry(new ZipEntry("RezepteBilder/thumb/zopf.png"));
            out.write(png(16));
        }
        assertTrue(importFile(shared(zip), false));
        assertEquals("Mehl", recipe("Hefezopf").getIngredients());
        assertTrue(app.getImageLoader().getPictureFile("apfel.png").exists());
        assertTrue(app.getImageLoader().getThumbnailFile("zopf.png", null).exists());

        // a full import of a zip with two recipe files keeps both; a recipe may lack "Bild"
        File two = new File(dir, "zwei.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(two))) {
            out.putNextEntry(new ZipEntry("Kuchen.reze"));
            out.write(FILE.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Brot.reze"));
            // The " Bild=\"\"" pattern only matches Zopf, since Apfelkuchen's Bild is "apfel.png".
            // So this entry holds a Zopf without a Bild attribute next to an Apfelkuchen renamed
            // to Birnenkuchen.
            out.write(FILE.replace("Apfelkuchen", "Birnenkuchen").replace(" Bild=\"\"", "").getBytes(StandardCharsets.UTF_8));
        }
        // Even with delete before import, both entries' recipes must remain: Apfelkuchen from the
        // first and Birnenkuchen from the second.
        assertTrue(importFile(shared(two), true));
        assertEquals("Oma", recipe("Apfelkuchen").getSource());
        assertEquals("Oma", recipe("Birnenkuchen").getSource());
        assertEquals(Arrays.asList("zopf.png"), recipe("Zopf").getPictures());
        // a zip cut off inside an entry ends the import
        byte[] whole = Files.readAllBytes(two.toPath());
        // Keeps only the first half of the archive's bytes, so its end is missing.
        Files.write(two.toPath(), Arrays.copyOf(whole, whole.length / 2));
        importFile(shared(two), false);

        File folder = new File(dir, "usb");
        new File(folder, "RezepteBilder").mkdirs();
        Files.write(new File(folder, "RezepteBilder/zopf.png").toPath(), png(32));
        File beside = new File(folder, "mit bildern.reze");
        Files.write(beside.toPath(), FILE.getBytes(StandardCharsets.UTF_8));
        // A plain file URI, not one from Documents. The picture folder is created next to the
        // file, and zopf.png is taken from there.
        assertTrue(importFile(Uri.fromFile(beside), false));
        assertTrue(app.getImageLoader().getPictureFile("zopf.png").exists());

        // The first 200 characters end inside Apfelkuchen's start tag, so the text is not
        // well-formed XML. The import returns false and the notification counts zero recipes.
        assertFalse(importFile(shared(write("kaputt.reze", FILE.substring(0, 200).getBytes(StandardCharsets.UTF_8))), false));
        Notification failed = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("0 Rezepte importiert", shadowOf(failed).getContentText().toString());
    }

    @Test
    public void fileFromAnotherAppOpensTheImportDialogWhichClosesTheActivity() throws Exception {
        // With "start_sync" on, the dialog must hide the delete-before-import box.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_sync", true).commit();
        File file = write("Rezepte.reze", FILE.getBytes(StandardCharsets.UTF_8));
        // Another app hands over the file through ACTION_VIEW with a Documents URI, which the
        // Import activity answers with the "import" dialog.
        org.robolectric.android.controller.ActivityController<Import> controller = Robolectric.buildActivity(Import.class, new Intent(Intent.ACTION_VIEW, shared(file))).setup();
        Import turned = controller.get();
        Await.until(() -> turned.getSupportFragmentManager().findFragmentByTag("import") != null);
        // turning the device keeps the activity and its dialog
        controller.recreate();
        // After the recreate, the first instance is not finishing. The new instance then has to
        // show the dialog again.
        assertFalse(turned.isFinishing());
        Import activity = controller.get();
        Await.until(() -> activity.getSupportFragmentManager().findFragmentByTag("import") != null);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("import");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // with sync on, deleting before the import is not offered
        assertEquals(View.GONE, dialog.findViewById(R.id.deleteBeforeCheckBox).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Await.settle(50);
        // Cancelling the import dialog finishes the Import activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * Drives an export dialog that is already opening, sets its boxes, answers the document
     * creation with a file in the Download folder, runs the resulting EXPORT_FILE request, and
     * returns that file's URI.
     */
    private Uri export(FragmentActivity activity, boolean pictures, boolean zip, String name) throws Exception {
        Await.until(() -> activity.getSupportFragmentManager().findFragmentByTag("export") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("export")).getDialog();
        CheckBox zipBox = dialog.findViewById(R.id.zipCheckBox);
        assertTrue(zipBox.isChecked());
        // The zip box is set before the pictures box, because checking pictures then overrides it.
        zipBox.setChecked(zip);
        ((CheckBox) dialog.findViewById(R.id.picturesCheckBox)).setChecked(pictures);
        // pictures need a zip file
        assertEquals(!pictures, zipBox.isEnabled());
        // Example: pictures=true with zip=false still leaves zip checked and disabled, while
        // pictures=false with zip=false leaves zip unchecked and enabled.
        assertEquals(pictures || zip, zipBox.isChecked());
        assertTrue(((TextView) dialog.findViewById(R.id.messageText)).getText().toString().contains(name));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The file is created under the name the activity proposed in EXTRA_TITLE, and the message
        // must contain the given prefix.
        Uri target = shared(new File(dir, create.getStringExtra(Intent.EXTRA_TITLE)));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        Intent request = nextService("de.brarovo.Kochbuch.intent.action.EXPORT_FILE");
        service.onHandleIntent(request);
        return target;
    }

    @Test
    public void exportedRecipesImportBackTheSame() throws Exception {
        // The picture is named apfel.png, so importing it fills in the picture that Apfelkuchen
        // lists.
        File picture = write("apfel.png", png(48));
        assertTrue(importFile(shared(write("Rezepte.reze", FILE.getBytes(StandardCharsets.UTF_8))), false));
        app.getImageLoader().importPicture(picture);
        // These two recipes are read before exporting, as the reference the reimported copies must
        // equal.
        Recipe cake = recipe("Apfelkuchen");
        Recipe bread = recipe("Zopf");

        AppHost.bindImportService();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.onOptionsItemSelected(new RoboMenuItem(R.id.exportieren));
        // Exports everything with pictures, so the file is a zip.
        Uri all = export(start, true, true, "ExportRezepte_");
        Await.settle(50);
        assertEquals("Export erfolgreich", ShadowToast.getTextOfLatestToast());

        ZeigeRezept recipe = Robolectric.buildActivity(ZeigeRezept.class,
                new Intent(app, ZeigeRezept.class).putExtra("RezeptKey", cake.getId())).setup().get();
        // The screen is ready once its name field shows the recipe.
        Await.until(() -> "Apfelkuchen".equals(((TextView) recipe.findViewById(R.id.txtName)).getText().toString()));
        recipe.onOptionsItemSelected(new RoboMenuItem(R.id.rezept_exportieren));
        // Exports only Apfelkuchen, with neither pictures nor zip.
        Uri one = export(recipe, false, false, "Apfelkuchen_");

        // Clearing the database and the picture leaves nothing, so everything checked below must
        // come from the exported files.
        app.getDatabase().clearAll();
        app.getImageLoader().deletePicture("apfel.png", false);
        assertTrue(importFile(one, false));
        assertSameRecipe(cake, "Kuchen", recipe("Apfelkuchen"));
        // The single-recipe file brings back only Apfelkuchen, so Zopf is still not found (-1).
        assertEquals(-1, app.getDatabase().findRecipeIdByName("Zopf"));

        assertTrue(importFile(all, true));
        assertSameRecipe(bread, "Brot", recipe("Zopf"));
        // The picture restored from the full zip must match the original file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()),
                Files.readAllBytes(app.getImageLoader().getPictureFile("apfel.png").toPath())));
    }
}
