/*
 * Exports recipes from the RecipeDao database to a content URI as one XML document, written either
 * straight to the stream or as the entry Rezepte.reze of a zip that can also hold picture files.
 * export gathers the recipes, appends each recipe's category ids from the database to the recipe,
 * and collects the union of those ids. It then opens the output and calls writeXml, which writes
 * the categories and then the recipes through an XmlSerializer. Any IOException or
 * RuntimeException raised after the output is opened is logged and turns into false.
 */
package app.export;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.database.RecipeDao;
import de.brarovo.Kochbuch.KochbuchApplication;
import de.brarovo.Kochbuch.picture.PictureCache2;
import model.Recipe;
import resources.StreamUtils;

/**
 * Writes all recipes, or one, with their categories in the format StorageXmlReader reads: as a
 * .reze file, or as a zip holding that file and, if asked, the pictures under RezepteBilder/.
 */
public class RecipeExporter {
    /**
     * Used to reach the application object and its ContentResolver.
     */
    private final Context context;

    public RecipeExporter(Context context) {
        this.context = context;
    }

    /**
     * @param recipeId the recipe to export, or -1 for all
     * @return whether the file was written
     */
    public boolean export(Uri uri, boolean exportPictures, boolean exportToZipFile, long recipeId) {
        // The cast happens before the try, so an application of another type throws
        // ClassCastException to the caller instead of returning false.
        KochbuchApplication app = (KochbuchApplication) context.getApplicationContext();
        RecipeDao database = app.getDatabase();
        List<Recipe> recipes = new ArrayList<>();
        if (recipeId == -1) {
            // Each row becomes a Recipe through RecipeDao.readRecipe; try-with-resources closes
            // the cursor even if reading throws.
            try (Cursor cursor = database.queryRecipeDetailsByCategory(-1)) {
                while (cursor.moveToNext())
                    recipes.add(RecipeDao.readRecipe(cursor));
            }
        } else if (database.getRecipe(recipeId) != null) {
            // An unknown id leaves the list empty, so an export with no recipes and no categories
            // is still written and returns true.
            recipes.add(database.getRecipe(recipeId));
        }
        List<Long> categoryIds = new ArrayList<>();
        for (Recipe recipe : recipes) {
            // The ids are appended to the recipe's own list, which writeXml later turns into the
            // Kategorien attribute.
            recipe.getCategoryIds().addAll(database.getCategoryIds(recipe.getId()));
            // Builds the union without duplicates, e.g. recipes with categories {1,2} and {2,3}
            // give [1,2,3].
            for (Long id : recipe.getCategoryIds())
                if (!categoryIds.contains(id))
                    categoryIds.add(id);
        }
        // Try-with-resources closes the underlying stream on every path; a failure to open it is
        // caught below and gives false.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (!exportToZipFile) {
                // Null tells writeXml to write every category when all recipes are exported;
                // pictures are never written without a zip, even with exportPictures.
                writeXml(database, recipes, recipeId == -1 ? null : categoryIds, out);
                return true;
            }
            // The zip itself is never closed; finish below completes it, and the outer try closes
            // out.
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("Rezepte.reze"));
            // writeXml flushes but does not close its writer, so the entry stays open for
            // closeEntry.
            writeXml(database, recipes, recipeId == -1 ? null : categoryIds, zip);
            zip.closeEntry();
            if (exportPictures) {
                PictureCache2 pictures = app.getImageLoader();
                for (Recipe recipe : recipes)
                    for (String name : recipe.getPictures()) {
                        // The full picture is preferred; only when it is missing is the plain
                        // thumbnail taken, under RezepteBilder/thumb/.
                        File file = pictures.getPictureFile(name);
                        String entry = "RezepteBilder/" + name;
                        if (!file.exists()) {
                            file = pictures.getThumbnailFile(name, null);
                            entry = "RezepteBilder/thumb/" + name;
                        }
                        // A picture with neither file is skipped without an entry or an error.
                        if (file.exists()) {
                            zip.putNextEntry(new ZipEntry(entry));
                            StreamUtils.copyFileToStream(file, zip);
                            zip.closeEntry();
                        }
                    }
            }
            // Writes the zip's central directory; without it the archive could not be read.
            zip.finish();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e("RecipeExporter", "export failed", e);
            return false;
        }
    }

    /**
     * @param categoryIds the categories to write, or null for all
     */
    private void writeXml(RecipeDao database, List<Recipe> recipes, List<Long> categoryIds, OutputStream out)
            throws IOException {
        // The writer is flushed at the end but not closed, which leaves out open for the caller.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", null);
        xml.startTag(null, "Speicherungen");
        // The format version written is always 1.
        xml.startTag(null, "Version").text("1").endTag(null, "Version");
        xml.startTag(null, "Kategorien");
        // Columns are read as 0 key, 1 name, 2 description.
        try (Cursor cursor = database.queryCategoriesWithDescription()) {
            while (cursor.moveToNext()) {
                // A null list writes every category; otherwise only ids in the list, so an empty
                // list writes none.
                if (categoryIds != null && !categoryIds.contains(cursor.getLong(0)))
                    continue;
                xml.startTag(null, "Kategorie");
                xml.attribute(null, "Key", String.valueOf(cursor.getLong(0)));
                xml.attribute(null, "Name", cursor.getString(1));
                xml.attribute(null, "Beschreibung", cursor.getString(2));
                xml.endTag(null, "Kategorie");
            }
        }
        xml.endTag(null, "Kategorien");
        xml.startTag(null, "Rezepte");
        for (Recipe recipe : recipes) {
            xml.startTag(null, "Rezept");
            xml.attribute(null, "Name", recipe.getName());
            xml.attribute(null, "Quelle", recipe.getSource());
            xml.attribute(null, "Anmerkung", recipe.getRemark());
            xml.attribute(null, "PersonenAnzahlString", recipe.getServings());
            xml.attribute(null, "Bewertung", String.valueOf(recipe.getRating()));
            xml.attribute(null, "Schwierigkeit", String.valueOf(recipe.getDifficulty()));
            xml.attribute(null, "DauerString", recipe.getPrepTime());
            xml.attribute(null, "KochzeitString", recipe.getCookingTime());
            // Every id is followed by '|', e.g. ids 3 and 7 give "3|7|", and no categories give
            // "".
            StringBuilder categories = new StringBuilder();
            for (Long id : recipe.getCategoryIds())
                categories.append(id).append('|');
            xml.attribute(null, "Kategorien", categories.toString());
            // Bild is always empty; the picture names go into Bilder joined with '/', e.g.
            // "a.jpg/b.jpg".
            xml.attribute(null, "Bild", "");
            xml.attribute(null, "Bilder", String.join("/", recipe.getPictures()));
            xml.startTag(null, "Zutaten").text(recipe.getIngredients()).endTag(null, "Zutaten");
            xml.startTag(null, "Zubereitung").text(recipe.getPreparation()).endTag(null, "Zubereitung");
            xml.endTag(null, "Rezept");
        }
        xml.endTag(null, "Rezepte");
        xml.endTag(null, "Speicherungen");
        xml.endDocument();
        // Pushes the buffered characters to out before the caller closes the zip entry or the
        // stream; without it, output could be cut short.
        writer.flush();
    }
}
