/*
 * Reads a stored data file whose root, Speicherungen, holds a Version element, a Kategorien block,
 * an optional Rezepte block of recipes without a category, and further elements that are skipped.
 * Everything lands in one DataSnapshot owned by the reader. Categories are appended in document
 * order with an increasing sort order. Recipes nested inside a Kategorie element go into the
 * snapshot's flat recipe list, linked to that category, like the uncategorised ones. After read
 * returns, the result comes from getStorage; a second read would append to the same snapshot and
 * keep counting sort orders.
 */
package resources;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import model.Category;
import model.DataSnapshot;
import model.Recipe;

public class StorageXmlReader {
    // We don't use namespaces
    private static final String namespace = null;
    /**
     * Filled while reading and returned as is by getStorage. It is never replaced.
     */
    private final DataSnapshot storage = new DataSnapshot();

    private Category parseCategory(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Require must always refer to current event before actually reading next tag
        parser.require(XmlPullParser.START_TAG, namespace, "Kategorie");
        Category category = new Category();

      category.setId(Long.parseLong(parser.getAttributeValue(namespace, "Key")));
      category.setName(parser.getAttributeValue(namespace, "Name"));
      category.setDescription(parser.getAttributeValue(namespace, "Beschreibung"));
      // Sort order follows document position: the first category gets 0, the second 1, and so on,
      // using the counter declared further down.
      category.setSortOrder(nextCategoryId);
      nextCategoryId++;

        // Child elements of a category are parsed as recipes, since parseRecipe requires each to
        // be Rezept. They are stored in the snapshot's recipe list, not inside the category.
        while( parser.next() != XmlPullParser.END_TAG ) {
            if( parser.getEventType() != XmlPullParser.START_TAG )
                continue;

            storage.getRecipes().add(parseRecipe(parser, category));
        }

        parser.require(XmlPullParser.END_TAG, namespace, "Kategorie");
        return category;
    }

    private void parseCategories(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "Kategorien");
        while( parser.next() != XmlPullParser.END_TAG ) {
            if( parser.getEventType() != XmlPullParser.START_TAG )
                continue;

            storage.getCategories().add(parseCategory(parser));
        }

        parser.require(XmlPullParser.END_TAG, namespace, "Kategorien");
    }

    private void parseStorage(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "Speicherungen");
        // Versionsnummer lesen
        parser.nextTag();
        // The root's first child must be Version and its second Kategorien, or require throws.
        storage.setTimestamp(parseVersion(parser));
        // Kategorien lesen
        parser.nextTag();
        parseCategories(parser);
        // Rezepte ohne Kategorie
        parser.nextTag();
        // The uncategorised block is optional. Its recipes get a null category, so no enclosing id
        // is linked.
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Rezepte")) {
            parseRecipes(parser, null);
            parser.nextTag();
        }
        // Restliche Elemente überspringen
        while (parser.getEventType() != XmlPullParser.END_TAG) {
            // The loop runs until the parser stands on an end tag, which at this level is the
            // closing Speicherungen tag.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                parser.next();
                continue;
            }
            // skipElement stops on the skipped element's own end tag, so next is needed to step
            // past it before the loop checks again.
            skipElement(parser);
            parser.next();
        }

        // Close the list element of Speicherungen
        parser.require(XmlPullParser.END_TAG, namespace, "Speicherungen");
    }

    private Recipe parseRecipe(XmlPullParser parser, Category category) throws XmlPullParserException, IOException {
        // Require must always refer to current event before actually reading next tag
        parser.require(XmlPullParser.START_TAG, namespace, "Rezept");
        Recipe recipe = new Recipe();

        // Recipe must not be marked for deletion
        if( !recipe.isDeleted() ) {
            recipe.setName(parser.getAttributeValue(namespace, "Name"));
            recipe.setSource(parser.getAttributeValue(namespace, "Quelle"));
            recipe.setRemark(parser.getAttributeValue(namespace, "Anmerkung"));
            recipe.setServings(parser.getAttributeValue(namespace, "PersonenAnzahlString"));
            if (recipe.getServings() == null)
                recipe.setServings(parser.getAttributeValue(namespace, ""));
            // Bewertung and Schwierigkeit must be numeric, since Integer.parseInt throws
            // NumberFormatException on null or non-digits.
            recipe.setRating(Integer.parseInt(parser.getAttributeValue(namespace, "Bewertung")));
            recipe.setDifficulty(Integer.parseInt(parser.getAttributeValue(namespace, "Schwierigkeit")));
            // Each duration prefers its String attribute and falls back to the plain one only when
            // the first is absent, so an empty string still wins over the fallback.
            recipe.setPrepTime(parser.getAttributeValue(namespace, "DauerString"));
            if (recipe.getPrepTime() == null)
                recipe.setPrepTime(parser.getAttributeValue(namespace, "Dauer"));
            recipe.setCookingTime(parser.getAttributeValue(namespace, "KochzeitString"));
            if (recipe.getCookingTime() == null)
                recipe.setCookingTime(parser.getAttributeValue(namespace, "Kochzeit"));

            // Link the enclosing category and the listed categories
            List<Long> linkedIds = recipe.getCategoryIds();
            // The enclosing category's id comes first in the list. Uncategorised recipes have a
            // null category and add nothing here.
            if( category != null )
                linkedIds.add(category.getId());

            String categories = parser.getAttributeValue(namespace, "Kategorien");
            if (categories != null) {
                for (String id : categories.split("\\|")) {
                    // Ids already linked are not added again: inside category 5, Kategorien="5|7"
                    // yields [5, 7]. Empty pieces, as in "5||7", are skipped.
                    if (id.length() != 0 && !linkedIds.contains(Long.parseLong(id)))
                        linkedIds.add(Long.parseLong(id));
                }
            }

            // Images from "Bild" and "Bilder"
            List<String> pictures = recipe.getPictures();
            // The single Bild name comes first, then the slash-separated Bilder list: Bild="a.jpg"
            // with Bilder="b.jpg/c.jpg" gives [a.jpg, b.jpg, c.jpg]. Duplicates are kept.
            String picture = parser.getAttributeValue(namespace, "Bild");
            if( picture != null && picture.length() > 0 )
                pictures.add(picture);
            String pictureList = parser.getAttributeValue(namespace, "Bilder");
            if (pictureList != null) {
                for (String pictureName : pictureList.split("/")) {
                    if (pictureName.length() != 0)
                        pictures.add(pictureName);
                }
            }

            // Hier die nächsten Elemente verarbeiten
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getName();
                switch (name) {
                    case "Zutaten":
                        // nextText leaves the parser on the child's end tag, so the loop's next
                        // call moves to the following sibling or to the closing Rezept tag.
                        recipe.setIngredients(parser.nextText());
                        break;
                    case "Zubereitung":
                        recipe.setPreparation(parser.nextText());
                        break;
                    default:
                        // Any other child is skipped along with everything nested in it.
                        skipElement(parser);
                        break;
                }
            }
        } else {
            // Skip to the end tag
            parser.nextTag();
        }

        parser.require(XmlPullParser.END_TAG, namespace, "Rezept");
        return recipe;
    }

    private void parseRecipes(XmlPullParser parser, Category category) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "Rezepte");

        while( parser.next() != XmlPullParser.END_TAG ) {
            if( parser.getEventType() != XmlPullParser.START_TAG )
                continue;

            storage.getRecipes().add(parseRecipe(parser, category));
        }

        parser.require(XmlPullParser.END_TAG, namespace, "Rezepte");
    }

    /**
     * Only ever incremented, so it keeps counting across every category this instance reads.
     */
    private int nextCategoryId = 0;

    private int parseVersion(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "Version");
        // nextText reads the element's text and leaves the parser on the Version end tag.
        // Non-numeric content throws NumberFormatException.
        int version = Integer.parseInt(parser.nextText());
        parser.require(XmlPullParser.END_TAG, namespace, "Version");
        return version;
    }

    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open elements from the current start tag. For <x><y/></x> it goes 2, 1, 0,
        // and the parser ends on </x>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public DataSnapshot getStorage() {
        return storage;
    }

    public void read(Reader reader) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

        parser.setInput(reader);
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        // Am Dokumentanfang beginnen und zum Wurzel-Tag gehen
        parser.require(XmlPullParser.START_DOCUMENT, namespace, null);
        // nextTag skips the prolog and whitespace to the root start tag, which parseStorage
        // requires to be Speicherungen.
        parser.nextTag();

        // Wurzelelement Speicherungen lesen
        parseStorage(parser);

        // After parseStorage the parser stands on the root end tag. The next event must be the end
        // of the document, or require throws XmlPullParserException.
        parser.next();
        // Wurzel abschliessen
        parser.require(XmlPullParser.END_DOCUMENT, namespace, null);
    }
}
