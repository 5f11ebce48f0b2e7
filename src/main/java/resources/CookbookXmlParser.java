/*
 * Reads a cookbook XML document with a pull parser in one forward pass. parse positions the parser
 * on the root kochbuch element, and parseCookbook checks its version, then descends into an
 * optional kategorien block, the required rezepte block and an optional bilder block. Each block
 * is handled by a method that consumes its element from start tag to end tag. Categories and
 * images go to the callback as whole lists when their block closes, while each recipe is offered
 * to the callback as soon as it is read. The recipe list and the file version stay in fields and
 * are read through the getters after parse returns.
 */
package resources;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import model.Category;
import model.Picture;
import model.Recipe;

/**
 * Parses a cookbook file and reports categories, images and recipes to the callback.
 *
 */
public class CookbookXmlParser {
	// We don't use namespaces
	private static final String namespace = null;
	/**
	 * Null until parseRecipes starts, so getRecipes returns null if parsing stopped earlier, for
	 * example on a matching version.
	 */
	private List<Recipe> recipes;
	private final long currentVersion;
	/**
	 * Set only when the root has a version attribute. Otherwise it keeps its previous value, which
	 * is 0 on a new parser.
	 */
	private long version;
	private final CookbookCallback listener;

	public CookbookXmlParser( long currentVersion, CookbookCallback listener ) {
		this.currentVersion = currentVersion;
		this.listener = listener;
	}

	private Picture parsePicture( XmlPullParser parser ) throws XmlPullParserException, IOException {
		// Require must always refer to current event before actually reading next tag
		parser.require(XmlPullParser.START_TAG, namespace, "bild" );

		Picture picture = new Picture(parser.getAttributeValue(namespace, "name"),
				parser.getAttributeValue(namespace, "hash"));

		parser.nextTag();
		// A bild element must have no child elements: nextTag has to land on its end tag, or
		// require throws.
		parser.require(XmlPullParser.END_TAG, namespace, "bild" );
		return picture;
	}

	private void parsePictures( XmlPullParser parser ) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "bilder" );

		// Alle Bilder sammeln
		List<Picture> images = new ArrayList<>();

		// The loop ends at the closing bilder tag, because each parsePicture call consumes its own
		// end tag. Text between the elements is passed over.
		while(parser.next() != XmlPullParser.END_TAG) {
			if( parser.getEventType() != XmlPullParser.START_TAG )
				continue;

			images.add(parsePicture(parser));
		}

		parser.require(XmlPullParser.END_TAG, namespace, "bilder" );
		listener.onImages(images);
	}

	private Category parseCategory( XmlPullParser parser ) throws XmlPullParserException, IOException {
		// Require must always refer to current event before actually reading next tag
		parser.require(XmlPullParser.START_TAG, namespace, "kategorie" );
		Category category = new Category();

		category.setUid(Long.parseLong(parser.getAttributeValue(namespace, "uid")));
		// Only the exact string "1" marks a category deleted. A missing attribute or any other
		// value leaves it live.
		category.setDeleted("1".equals(parser.getAttributeValue(namespace, "deleted")));
		// Name and description are only read for categories not marked as deleted
		if( !category.isDeleted() ) {
			category.setName(parser.getAttributeValue(namespace, "name"));
			category.setDescription(parser.getAttributeValue(namespace, "beschreibung"));
		}

		// Move to the end tag
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "kategorie" );
		return category;
	}

	private void parseCategories( XmlPullParser parser ) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "kategorien" );

		// Reihenfolge der einzelnen IDs bestehend aus UID-String
		String[] tempOrder = parser.getAttributeValue(namespace, "reihenfolge").split("\\|");
		List<Category> categories = new ArrayList<>();

		while( parser.next() != XmlPullParser.END_TAG ) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			categories.add(parseCategory(parser));
		}

		parser.require(XmlPullParser.END_TAG, namespace, "kategorien" );
		listener.onCategories(categories, tempOrder);
	}

	private void parseCookbook( XmlPullParser parser ) throws XmlPullParserException, IOException, ProcessingException {
		// Kochbuch-Wurzel
		parser.require(XmlPullParser.START_TAG, namespace, "kochbuch" );

		// Stop if the file has the version that is already known
		String attributeValue = parser.getAttributeValue(namespace, "version" );
		if( attributeValue != null ) {
			version = Long.parseLong(attributeValue);
			// A matching version aborts before any callback runs, so no categories, recipes or
			// images are reported.
			if( currentVersion == version )
				throw new ProcessingException();
		}

		parser.nextTag(); // to categories and then to recipes
		// nextTag skips whitespace. If the first child is not kategorien, parsing goes straight to
		// parseRecipes, which requires rezepte.
		if( parser.getEventType() == XmlPullParser.START_TAG && "kategorien".equals(parser.getName()) ) {
			parseCategories( parser );

			// Next tag
			parser.nextTag();
		}

		parseRecipes( parser );
		// next tag
		parser.nextTag(); // to pictures
		if( parser.getEventType() == XmlPullParser.START_TAG && "bilder".equals(parser.getName()) ) {
			parsePictures( parser );
			// next tag
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, namespace, "kochbuch" );
	}

	private Recipe parseRecipe( XmlPullParser parser ) throws XmlPullParserException, IOException {
		// Require must always refer to current event before actually reading next tag
		parser.require(XmlPullParser.START_TAG, namespace, "rezept" );
		Recipe recipe = new Recipe();

		recipe.setUid(Long.parseLong(parser.getAttributeValue(namespace, "uid")));
		recipe.setDeleted("1".equals(parser.getAttributeValue(namespace, "deleted")));
		// Only process recipe if it's not marked for deletion
		if( !recipe.isDeleted() ) {
			recipe.setName(parser.getAttributeValue(namespace, "name"));
			recipe.setSource(parser.getAttributeValue(namespace, "quelle"));
			recipe.setRemark(parser.getAttributeValue(namespace, "anmerkung"));
			recipe.setServings(parser.getAttributeValue(namespace, "personenzahl"));
			// Live recipes need numeric rating and difficulty attributes, since Integer.parseInt
			// throws NumberFormatException on null or non-digits.
			recipe.setRating(Integer.parseInt(parser.getAttributeValue(namespace, "bewertung")));
			recipe.setDifficulty(Integer.parseInt(parser.getAttributeValue(namespace, "schwierigkeitsgrad")));
			recipe.setPrepTime(parser.getAttributeValue(namespace, "zubereitungszeit"));
			recipe.setCookingTime(parser.getAttributeValue(namespace, "kochzeit"));

			List<Long> linkedIds = recipe.getCategoryIds();
			String categoryId = parser.getAttributeValue(namespace, "kategorien");
			if (categoryId != null) {
				// Empty pieces are skipped, so "4||9" links ids 4 and 9. A non-numeric piece
				// throws NumberFormatException.
				for (String id : categoryId.split("\\|")) {
					if( id.length() != 0 )
						linkedIds.add(Long.parseLong(id));
				}
			}

			List<String> pictures = recipe.getPictures();
			String bilder = parser.getAttributeValue(namespace, "bilder");
			// Picture names are separated by slashes: "a.jpg/b.jpg" adds two names, and a missing
			// attribute adds none.
			String[] bildListe = bilder == null ? new String[0] : bilder.split("/");
			for (String picture : bildListe) {
				if (picture.length() != 0)
					pictures.add(picture);
			}

			// Hier die naechsten Elemente verarbeiten
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				switch (name) {
					case "zutaten":
						// nextText returns the element's text and leaves the parser on its end
						// tag, so the loop's next call moves on to the following sibling.
						recipe.setIngredients(parser.nextText());
						break;
					case "zubereitung":
						recipe.setPreparation(parser.nextText());
						break;
					default:
						// Unknown children are consumed with all their nested content, so the loop
						// stops only at the closing rezept tag.
						skipElement(parser);
						break;
				}
			}
		} else {
			// A deleted recipe keeps only its uid and the flag. Its element must be empty, because
			// the next tag has to be the rezept end tag.
			parser.nextTag();
		}

		parser.require(XmlPullParser.END_TAG, namespace, "rezept" );
		return recipe;
	}

	private void parseRecipes( XmlPullParser parser ) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "rezepte" );

		recipes = new ArrayList<>();
		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			// Deleted entries also reach shouldAdd, carrying only their uid and the deleted flag.
			Recipe recipe = parseRecipe(parser);

			// Nur aufnehmen, wenn der Listener false liefert
			if( !listener.shouldAdd(recipe) )
				recipes.add(recipe);
		}

		parser.require(XmlPullParser.END_TAG, namespace, "rezepte" );
	}

	private void skipElement( XmlPullParser parser ) throws XmlPullParserException, IOException {
		if( parser.getEventType() != XmlPullParser.START_TAG )
			throw new IllegalStateException();

		// Depth starts at 1 for the current start tag, and the loop stops on the matching end tag.
		// For <a><b/></a> the depth goes 2, 1, 0, and the parser ends on </a>.
		int depth = 1;
		while( depth != 0 ) {
			switch ( parser.next() ) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	public List<Recipe> getRecipes() {
		return recipes;
	}

	public long getVersion() {
		return version;
	}

	public void parse( Reader reader ) throws XmlPullParserException, IOException, ProcessingException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(reader);
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

		// Am Dokumentanfang beginnen und zum Wurzel-Tag gehen
		parser.require(XmlPullParser.START_DOCUMENT, namespace, null);
		// nextTag moves past the prolog and whitespace to the root start tag, which parseCookbook
		// then requires to be kochbuch.
		parser.nextTag();

		// Wurzelelement kochbuch lesen
		parseCookbook(parser);

		// parseCookbook ends on the root's end tag. The next event must be the end of the
		// document, or require throws XmlPullParserException.
		parser.next();
		// Wurzel abschliessen
		parser.require(XmlPullParser.END_DOCUMENT, namespace, null);
	}
}
