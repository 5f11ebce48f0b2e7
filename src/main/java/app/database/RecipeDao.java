/*
 * Stores a cookbook's recipes, categories, per-recipe access times, recipe-category links and
 * picture upload state in a local SQLite database, and returns them as cursors, model objects and
 * single-value lookups. The constructor opens the database through the nested helper, which
 * creates or upgrades the schema. Most write and lookup methods first call prepareStatements,
 * which compiles a shared set of reusable statements once. Recipe and category rows carry a uid, 0
 * for rows that have none, plus modified and deleted flags; the sync queries select rows with uid
 * 0 or modified set, and purgeDeleted removes flagged rows once modified is cleared. insertRecipe
 * and insertRecipeCategoryLinks throw unless a transaction is already open, for example one opened
 * through beginTransaction or saveRecipe.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import de.brarovo.Kochbuch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import model.Category;
import model.Picture;
import model.Recipe;

public class RecipeDao {

   /**
    * The writable connection opened once in the constructor and used by every query and compiled
    * statement of this instance.
    */
   private final SQLiteDatabase database;
   private final Context context;

   public RecipeDao(Context context) {
      this.context = context;
      DatabaseHelper databaseHelper = new DatabaseHelper(context);
      // getWritableDatabase runs onCreate or onUpgrade first when the file is new or at an older
      // version, so the schema is current before any statement is compiled against it.
      database = databaseHelper.getWritableDatabase();
   }

   /**
    * Removes every access entry of the recipe, which drops it from queryTopRecipes and
    * queryMaxAccessRecipes; the recipe row itself stays.
    */
   public void deleteRecipeAccessLog(long rowId) {
      database.delete("rezepte_zugriffe", "rezept_id = ?", new String[]{String.valueOf(rowId)});
   }

   /**
    * Parses text as a JSON array and returns its first element as a string, e.g. ["a.jpg","b.jpg"]
    * gives "a.jpg"; an empty array or text that does not parse as a JSON array gives null.
    */
   public static String firstJsonString(String text) {
      try {
         final JSONArray array = new JSONArray(text);

         final int count = array.length();
         if (count > 0) {
            return array.getString(0);
         }
      } catch (JSONException e) {
         /* ignore */
      }
      return null;
   }

   /**
    * Appends the array's elements to list in array order; when parsing fails nothing is added, and
    * when a later element throws, the elements already appended stay in list.
    */
   public static void addJsonStrings(String text, List<String> list) {
      try {
         final JSONArray array = new JSONArray(text);

         final int count = array.length();
         for (int i = 0; i < count; i++) {
            list.add(array.getString(i));
         }
      } catch (JSONException e) {
         /* ignore */
      }
   }

   /**
    * Creates the schema at version 16 and migrates older files step by step; the context is kept
    * to read the localized default category names.
    */
   private static class DatabaseHelper extends SQLiteOpenHelper {
      private final Context context;

      DatabaseHelper(Context context) {
         // Passing 16 as the version makes the framework call onUpgrade for any file whose stored
         // version is lower.
         super(context, "kochbuch.db", null, 16);
         this.context = context;
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         // bilder holds the recipe's picture names as a JSON array string, read by readRecipe
         // through addJsonStrings; uid, modified and deleted feed the sync queries, and the index
         // on uid covers the lookups by uid.
         db.execSQL("CREATE TABLE rezepte(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', zutaten TEXT NOT NULL DEFAULT '', zubereitung TEXT NOT NULL DEFAULT '', anmerkung TEXT NOT NULL DEFAULT '', quelle TEXT NOT NULL DEFAULT '', zubereitungszeit TEXT NOT NULL DEFAULT '', kochzeit TEXT NOT NULL DEFAULT '', personenzahl TEXT NOT NULL DEFAULT '', bewertung INTEGER NOT NULL DEFAULT 0, schwierigkeitsgrad INTEGER NOT NULL DEFAULT 0, bilder TEXT NOT NULL DEFAULT '', uid INTEGER NOT NULL DEFAULT 0, modified BOOLEAN NOT NULL DEFAULT 0, deleted BOOLEAN NOT NULL DEFAULT 0)");
         db.execSQL("CREATE INDEX rezept_uid on rezepte (uid)");
         db.execSQL("CREATE TABLE kategorien(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', beschreibung TEXT NOT NULL DEFAULT '', uid INTEGER NOT NULL DEFAULT 0, modified BOOLEAN NOT NULL DEFAULT 0, displayIndex INTEGER NOT NULL DEFAULT 0, deleted BOOLEAN NOT NULL DEFAULT 0)");
         db.execSQL("CREATE INDEX kategorie_uid on kategorien (uid)");
         // Access rows point at rezepte._id without a foreign key, so deleteRecipe and
         // deleteRecipeAccessLog remove them explicitly.
         db.execSQL("CREATE TABLE rezepte_zugriffe(rezept_id INTEGER NOT NULL DEFAULT 0, zugriff DATETIME NOT NULL DEFAULT CURRENT_TIME)");
         // The link table has no key or uniqueness rule, so adding the same pair twice stores two
         // rows; setRecipeCategories clears a recipe's links before writing them.
         db.execSQL("CREATE TABLE rezepte_kategorien(rezept_id INTEGER, kategorie_id INTEGER)");
         // One row per picture file name with its hash, change time and the two upload-pending
         // flags that findImageToUpload filters on.
         db.execSQL("CREATE TABLE bilder(name TEXT NOT NULL PRIMARY KEY, hash TEXT NOT NULL, lastChanged LONG, needUpload BOOLEAN NOT NULL, needUploadThumb BOOLEAN NOT NULL)");
         db.execSQL("CREATE INDEX bild_name on bilder (name)");
         // Seeds five default categories with display indexes 1 to 5 and uid 0;
         // removeDefaultCategories recognizes exactly this set by name and order.
         db.execSQL("insert into kategorien(name,beschreibung,displayIndex,uid)  values (?,?,?,?)", new Object[]{context.getString(R.string.vorspeisen), "", 1, 0});
         db.execSQL("insert into kategorien(name,beschreibung,displayIndex,uid)  values (?,?,?,?)", new Object[]{context.getString(R.string.hauptgerichte), "", 2, 0});
         db.execSQL("insert into kategorien(name,beschreibung,displayIndex,uid)  values (?,?,?,?)", new Object[]{context.getString(R.string.nachspeisen), "", 3, 0});
         db.execSQL("insert into kategorien(name,beschreibung,displayIndex,uid)  values (?,?,?,?)", new Object[]{context.getString(R.string.kuchen), "", 4, 0});
         db.execSQL("insert into kategorien(name,beschreibung,displayIndex,uid)  values (?,?,?,?)", new Object[]{context.getString(R.string.drinks), "", 5, 0});

      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // Each check is a separate if, not an else-if, so a file at version 13 runs the steps for
         // 14, 15 and 16 in that order. Files below 13 show a message and end the process instead
         // of migrating.
         if (oldVersion < 13) {
            Toast.makeText(context, "Upgrade not supported please reinstall the app!", Toast.LENGTH_LONG).show();
            System.exit(1);

         }
         if (oldVersion < 14) {
            // Renames the access table to the name every other query in this class uses.
            db.execSQL("ALTER TABLE rezeptZugriff RENAME TO rezepte_zugriffe");
         }
         if (oldVersion < 15) {
            db.execSQL("CREATE INDEX rezept_uid on rezepte (uid)");
            db.execSQL("CREATE INDEX kategorie_uid on kategorien (uid)");
            db.execSQL("CREATE INDEX bild_name on bilder (name)");
         }
         if (oldVersion < 16) {
            // Existing picture rows get needUploadThumb 0, so findImageToUpload with thumbnail
            // true passes them over until the flag is set.
            db.execSQL("ALTER TABLE bilder ADD needUploadThumb BOOLEAN NOT NULL DEFAULT 0;");
         }
      }
   }

   /**
    * Returns the uid of the recipe with this _id, or -1 when there is no such row, because
    * simpleQueryForLong throws SQLiteDoneException when the query yields no row.
    */
   public long getRecipeUid(long id) {
      prepareStatements();
      recipeUidById.bindLong(1, id);
      try {
         return recipeUidById.simpleQueryForLong();
      } catch (android.database.sqlite.SQLiteDoneException e) {
         return -1;
      }
   }

   /**
    * Compiles all shared statements on the first call and does nothing afterwards;
    * insertRecipeCategory being null stands for all of them, since they are assigned together.
    * Bindings persist between executions of one statement object, so every method binds all of a
    * statement's parameters before executing it.
    */
   private void prepareStatements() {
      if (insertRecipeCategory == null) {
         insertRecipeCategory = database.compileStatement("INSERT INTO rezepte_kategorien (rezept_id, kategorie_id) VALUES (?, ?);");
         deleteRecipeCategories = database.compileStatement("DELETE FROM rezepte_kategorien WHERE rezept_id = ?;");
         // Matches a recipe with uid 0 on all ten text and number fields; pictures are not
         // compared, and LIMIT 1 makes the first match the answer.
         recipeIdByContentUid0 = database
                                         .compileStatement("SELECT _id FROM rezepte WHERE uid=0 AND NOT deleted AND name=? AND zutaten=? AND zubereitung=? AND anmerkung=? AND quelle=? "
                                                                 + "AND zubereitungszeit=? AND kochzeit=? AND personenzahl=? AND bewertung=? AND schwierigkeitsgrad=? LIMIT 1");
         // The single parameter is written to needUpload on every picture row at once.
         resetImageUploadFlags = database.compileStatement("UPDATE bilder SET needUpload=?;");
         deleteImageRow = database.compileStatement("DELETE FROM bilder WHERE name = ?;");
         updateImageRow = database.compileStatement("UPDATE bilder SET hash=?, lastChanged=?, needUpload=?, needUploadThumb=? WHERE name = ?;");
         insertImageRow = database.compileStatement("INSERT INTO bilder (name, hash, lastChanged, needUpload, needUploadThumb) VALUES (?, ?, ?, ?, ?);");
         recipeUidById = database.compileStatement("SELECT uid FROM rezepte WHERE _id = ?");
         recipeIdByUid = database.compileStatement("SELECT _id FROM rezepte WHERE uid = ?");
         categoryIdByUid = database.compileStatement("SELECT _id FROM kategorien WHERE uid = ?");
         recipeIdByContent = database
                                     .compileStatement("SELECT _id FROM rezepte WHERE NOT deleted AND name=? AND zutaten=? AND zubereitung=? AND anmerkung=? AND quelle=? AND "
                                                             + "zubereitungszeit=? AND kochzeit=? AND personenzahl=? AND bewertung=? AND schwierigkeitsgrad=? LIMIT 1");
         categoryIdByName = database.compileStatement("SELECT _id FROM kategorien WHERE name = ? and not deleted");
         categoryIdByNameUid0 = database.compileStatement("SELECT _id FROM kategorien WHERE name = ? and not deleted and uid = 0");
         // Builds 450 value groups, "(?,?),(?,?),…", which gives 900 parameters that
         // insertRecipeCategoryLinks fills in one execution.
         String param = TextUtils.join(",", Collections.nCopies(450, "(?,?)"));
         insertRecipeCategoriesBatch = database.compileStatement("INSERT INTO rezepte_kategorien (rezept_id, kategorie_id) VALUES " + param + ";");
         insertRecipeRow = database.compileStatement(
                 "insert into rezepte(name,zutaten,zubereitung,anmerkung,quelle,zubereitungszeit,kochzeit,personenzahl,bewertung,schwierigkeitsgrad,bilder,uid)  "
                         + "values (?,?,?,?,?,?,?,?,?,?,?,?)");
         insertCategoryRow = database.compileStatement("insert into kategorien(name,beschreibung,displayIndex,uid)  values (?,?,?,?)");
         updateRecipeRow = database.compileStatement(
                 "update rezepte SET name = ?, zutaten = ?, zubereitung = ?, anmerkung = ?, quelle = ?, zubereitungszeit = ?, kochzeit = ?, personenzahl = ?, bewertung = ?, schwierigkeitsgrad = ?, bilder = ? WHERE _id = ?");
         updateRecipeUidRow = database.compileStatement("update rezepte SET uid = ? WHERE _id = ?");
         updateCategoryIndexByUid = database.compileStatement("update kategorien SET displayIndex = ? WHERE uid = ?");
         updateCategoryUidRow = database.compileStatement("update kategorien SET uid = ? WHERE _id = ?");
         updateCategoryRow = database.compileStatement("update kategorien SET name = ?, beschreibung = ?, displayIndex = ?, uid = ? WHERE _id = ?");
         markRecipeDeleted = database.compileStatement("update rezepte SET modified = 1, deleted = 1 WHERE _id = ?");
         updateRecipeModifiedRow = database.compileStatement("update rezepte SET modified = ? WHERE _id = ?");
         markCategoryDeleted = database.compileStatement("update kategorien SET modified = 1, deleted = 1 WHERE _id = ?");
         updateCategoryModifiedRow = database.compileStatement("update kategorien SET modified = ? WHERE _id = ?");
      }
   }

   /**
    * Cursor over the single row with this _id, deleted or not, with every column readRecipe reads,
    * deleted included.
    */
   public Cursor queryRecipe(long id) {
      return database
                     .query("rezepte", new String[]{"_id", "name", "zutaten", "zubereitung", "anmerkung", "quelle", "zubereitungszeit", "kochzeit", "personenzahl", "bewertung", "schwierigkeitsgrad",
                                                            "bilder", "uid", "deleted"}, "_id = ? ", new String[]{String.valueOf(id)}, null, null, null);
   }

   /**
    * Groups the access log by recipe and ranks recipes by their number of accesses, highest first,
    * returning at most 30.
    */
   public Cursor queryTopRecipes() {
      return database.query("rezepte_zugriffe JOIN rezepte ON rezept_id=_id", new String[]{"_id", "count(zugriff) as zugriff", "name", "bilder"}, null, null, "_id", null, "zugriff DESC",
              "30");
   }

   /**
    * Same grouping as queryTopRecipes, but ranks recipes by their latest access time, most recent
    * first, at most 30.
    */
   public Cursor queryMaxAccessRecipes() {
      return database
                     .query("rezepte_zugriffe JOIN rezepte ON rezept_id=_id", new String[]{"_id", "max(zugriff) as zugriff", "name", "bilder"}, null, null, "_id", null, "zugriff DESC", "30");
   }

   /**
    * categoryId -1 lists all non-deleted recipes; any other value joins the link table to list
    * only recipes linked to that category. Both branches sort names with the device locale's
    * collation.
    */
   public Cursor queryRecipesByCategory(long categoryId) {
      if (categoryId == -1) {
         return database.query("rezepte", new String[]{"_id", "name", "bilder"}, "not deleted", null, null, null, "name COLLATE LOCALIZED asc");
      } else {
         return database.query("rezepte, rezepte_kategorien", new String[]{"_id", "name", "bilder"}, "not deleted AND _id = rezept_id AND kategorie_id = ?",
                 new String[]{String.valueOf(categoryId)}, null, null, "name COLLATE LOCALIZED asc");
      }
   }

   /**
    * Same selection and sort as queryRecipesByCategory with the full column set minus deleted, so
    * readRecipe leaves the deleted flag unset on these rows.
    */
   public Cursor queryRecipeDetailsByCategory(long categoryId) {
      if (categoryId == -1) {
         return database
                        .query("rezepte", new String[]{"_id", "name", "zutaten", "zubereitung", "anmerkung", "quelle", "zubereitungszeit", "kochzeit", "personenzahl", "bewertung",
                                                               "schwierigkeitsgrad", "bilder", "uid"}, "not deleted", null, null, null, "name COLLATE LOCALIZED asc");
      } else {
         return database.query("rezepte, rezepte_kategorien",
                 new String[]{"_id", "name", "zutaten", "zubereitung", "anmerkung", "quelle", "zubereitungszeit", "kochzeit", "personenzahl", "bewertung", "schwierigkeitsgrad", "bilder", "uid"},
                 "not deleted AND _id = rezept_id AND kategorie_id = ?", new String[]{String.valueOf(categoryId)}, null, null, "name COLLATE LOCALIZED asc");
      }
   }

   /**
    * Wraps name in % so any recipe whose name contains it matches; a % or _ inside name also acts
    * as a LIKE wildcard. The aliases are the column names Android's search suggestion framework
    * reads.
    */
   public Cursor querySuggestionsByName(String name) {
      String suggestion = "%" + name + "%";
      return database.query("rezepte",
              new String[]{"_id", "_id as suggest_intent_data_id", "_id as suggest_shortcut_id", "name as suggest_text_1", "bilder as suggest_intent_extra_data"}, "name LIKE ? and not deleted",
              new String[]{suggestion}, null, null, null);
   }

   /**
    * Suggestion row for one recipe without the picture column; the cursor is empty when the recipe
    * is missing or flagged deleted.
    */
   public Cursor querySuggestionById(long id) {
      return database.query("rezepte", new String[]{"_id", "_id as suggest_intent_data_id", "_id as suggest_shortcut_id", "name as suggest_text_1"}, "_id = ? and not deleted",
              new String[]{String.valueOf(id)}, null, null, null);
   }

   /**
    * Matches the text anywhere in name, ingredients, preparation, remark or source by binding the
    * same pattern to all five placeholders.
    */
   public Cursor querySuggestionsByText(String text) {
      String suggestion = "%" + text + "%";
      return database.query("rezepte",
              new String[]{"_id", "_id as suggest_intent_data_id", "_id as suggest_shortcut_id", "name as suggest_text_1", "bilder as suggest_intent_extra_data"},
              "(name LIKE ? or zutaten LIKE ? or zubereitung LIKE ? or anmerkung LIKE ? or quelle LIKE ?) and not deleted",
              new String[]{suggestion, suggestion, suggestion, suggestion, suggestion}, null, null, null);
   }

   /**
    * Returns the ids of the categories linked to the recipe in the categories' display order; an
    * empty list when it has no links.
    */
   public List<Long> getCategoryIds(long recipeId) {
      try (Cursor cursor = database.query("kategorien, rezepte_kategorien", new String[]{"_id"}, "rezept_id = ? AND _id  = kategorie_id",
              new String[]{String.valueOf(recipeId)}, null, null, "displayIndex asc")) {
         List<Long> ids = new ArrayList<>();
         if (cursor.moveToFirst()) {
            do {
               ids.add(cursor.getLong(0));
            } while (cursor.moveToNext());
         }
         return ids;
      }

   }

   /**
    * Mirror of getRecipeUid: -1 when no recipe has this uid, otherwise the first _id the query
    * yields.
    */
   public long findRecipeIdByUid(long uid) {
      prepareStatements();
      recipeIdByUid.bindLong(1, uid);
      try {
         return recipeIdByUid.simpleQueryForLong();
      } catch (android.database.sqlite.SQLiteDoneException e) {
         return -1;
      }
   }

   /**
    * Like every SQLiteStatement field, null until prepareStatements compiles it.
    */
   private SQLiteStatement recipeIdByUid;

   private SQLiteStatement recipeUidById;

   private SQLiteStatement categoryIdByUid;

   /**
    * Removes the picture's row, so findImageToUpload and findImage no longer return it; no file is
    * touched here.
    */
   public void deleteImage(String imageName) {
      prepareStatements();
      deleteImageRow.bindString(1, imageName);
      deleteImageRow.execute();
   }

   /**
    * Removes the default categories when no recipe exists and the categories are still the five defaults.
    */
   public void removeDefaultCategories() {
      // isRecipeTableEmpty also answers false while another thread holds the database lock, which
      // skips the removal.
      if (!isRecipeTableEmpty()) {
         return;
      }
      Cursor cursor = queryCategoryNames();
      // Requires exactly five non-deleted categories; their names are then compared in
      // displayIndex order with the five seeded defaults, and the first mismatch returns without
      // deleting anything.
      if (cursor.moveToFirst() && cursor.getCount() == 5) {
         int nameIndex = cursor.getColumnIndex("name");
         if (!cursor.getString(nameIndex).equals(context.getString(R.string.vorspeisen))) {
            return;
         }
         cursor.moveToNext();
         if (!cursor.getString(nameIndex).equals(context.getString(R.string.hauptgerichte))) {
            return;
         }
         cursor.moveToNext();
         if (!cursor.getString(nameIndex).equals(context.getString(R.string.nachspeisen))) {
            return;
         }
         cursor.moveToNext();
         if (!cursor.getString(nameIndex).equals(context.getString(R.string.kuchen))) {
            return;
         }
         cursor.moveToNext();
         if (!cursor.getString(nameIndex).equals(context.getString(R.string.drinks))) {
            return;
         }
         // The delete has no selection, so every category row goes, including ones flagged
         // deleted.
         database.delete("kategorien", null, null);
      }
   }

   private SQLiteStatement resetImageUploadFlags;

   /**
    * Binds 1, so every picture row ends with needUpload set and is queued for findImageToUpload.
    */
   public void clearImageUploadFlags() {
      prepareStatements();

      resetImageUploadFlags.bindLong(1, 1);
      resetImageUploadFlags.execute();
   }

   private SQLiteStatement updateImageRow;
   private SQLiteStatement insertImageRow;
   private SQLiteStatement deleteImageRow;

   /**
    * Writes hash, change time and both pending flags; when no row has that name nothing changes,
    * so a new picture needs insertImage instead.
    */
   public void updateImage(Picture newValue) {
      prepareStatements();
      // The name selects the row.
      updateImageRow.bindString(1, newValue.getHash());
      updateImageRow.bindLong(2, newValue.getLastModified());
      updateImageRow.bindLong(3, newValue.isUploadPending() ? 1 : 0);
      updateImageRow.bindLong(4, newValue.isThumbUploadPending() ? 1 : 0);
      updateImageRow.bindString(5, newValue.getName());
      updateImageRow.execute();
   }

   /**
    * name is the primary key of bilder, so inserting a name that already exists fails with a
    * constraint error rather than replacing the row.
    */
   public void insertImage(Picture newValue) {
      prepareStatements();
      insertImageRow.bindString(1, newValue.getName());
      insertImageRow.bindString(2, newValue.getHash());
      insertImageRow.bindLong(3, newValue.getLastModified());
      insertImageRow.bindLong(4, newValue.isUploadPending() ? 1 : 0);
      insertImageRow.bindLong(5, newValue.isThumbUploadPending() ? 1 : 0);
      insertImageRow.execute();
   }

   /**
    * These wrappers let callers group several calls, such as insertRecipe and
    * insertRecipeCategoryLinks, into one commit; the work is committed only if
    * setTransactionSuccessful ran before endTransaction.
    */
   public void beginTransaction() {
      database.beginTransaction();
   }

   public void setTransactionSuccessful() {
      database.setTransactionSuccessful();
   }

   public void endTransaction() {
      database.endTransaction();
   }

   /**
    * Empties all five tables, default categories included, without seeding them again.
    */
   public void clearAll() {
      database.delete("rezepte", null, null);
      database.delete("kategorien", null, null);
      database.delete("rezepte_zugriffe", null, null);
      database.delete("rezepte_kategorien", null, null);
      database.delete("bilder", null, null);
   }

   /**
    * Builds a Recipe from the cursor's current row, finding columns by name so any projection
    * containing them works. Only deleted is optional and left unset when absent; every other
    * column is read unconditionally, and the bilder JSON array is appended to the recipe's picture
    * list.
    */
   public static Recipe readRecipe(Cursor c) {

      int idIndex = c.getColumnIndex("_id");
      int nameIndex = c.getColumnIndex("name");
      int uidIndex = c.getColumnIndex("uid");
      int zutatenIndex = c.getColumnIndex("zutaten");
      int zubereitungIndex = c.getColumnIndex("zubereitung");
      int anmerkungIndex = c.getColumnIndex("anmerkung");
      int quelleIndex = c.getColumnIndex("quelle");
      int zubereitungszeitIndex = c.getColumnIndex("zubereitungszeit");
      int kochzeitIndex = c.getColumnIndex("kochzeit");
      int personenzahlIndex = c.getColumnIndex("personenzahl");
      int bewertungIndex = c.getColumnIndex("bewertung");
      int schwierigkeitsgradIndex = c.getColumnIndex("schwierigkeitsgrad");
      int bilderIndex = c.getColumnIndex("bilder");
      int deletedIndex = c.getColumnIndex("deleted");

      Recipe record = new Recipe();
      record.setId(c.getLong(idIndex));
      record.setName(c.getString(nameIndex));
      record.setIngredients(c.getString(zutatenIndex));
      record.setPreparation(c.getString(zubereitungIndex));
      record.setRemark(c.getString(anmerkungIndex));
      record.setSource(c.getString(quelleIndex));
      record.setPrepTime(c.getString(zubereitungszeitIndex));
      record.setCookingTime(c.getString(kochzeitIndex));
      record.setServings(c.getString(personenzahlIndex));
      record.setRating(c.getInt(bewertungIndex));
      record.setDifficulty(c.getInt(schwierigkeitsgradIndex));
      addJsonStrings(c.getString(bilderIndex), record.getPictures());
      record.setUid(c.getLong(uidIndex));
      if (deletedIndex != -1)
         record.setDeleted(c.getInt(deletedIndex) == 1);

      return record;
   }


   /**
    * Like readRecipe for categories: uid and deleted are optional, while name, beschreibung and
    * _id are read unconditionally.
    */
   public static Category readCategory(Cursor c) {
      int name = c.getColumnIndex("name");
      int description = c.getColumnIndex("beschreibung");
      int uid = c.getColumnIndex("uid");
      int id = c.getColumnIndex("_id");
      int deletedIndex = c.getColumnIndex("deleted");

      Category category = new Category();
      category.setId(c.getLong(id));
      category.setName(c.getString(name));
      category.setDescription(c.getString(description));
      if (uid != -1)
         category.setUid(c.getLong(uid));
      if (deletedIndex != -1)
         category.setDeleted(c.getInt(deletedIndex) == 1);

      return category;
   }

   public Category queryCategory(long id) {
      // Columns are read by position, so each getter's index must follow this projection's order;
      // a row flagged deleted is still returned, with the flag set.
      try(Cursor c = database.query("kategorien", new String[]{"name", "beschreibung", "displayIndex", "uid", "deleted"}, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
         if (c.moveToFirst()) {
            Category category = new Category();
            category.setId(id);
            category.setName(c.getString(0));
            category.setDescription(c.getString(1));
            // displayIndex is read as a short and becomes the category's sort order.
            category.setSortOrder(c.getShort(2));
            category.setUid(c.getLong(3));
            category.setDeleted(c.getInt(4) == 1);
            return category;
         }
      }
      return null;
   }

   /**
    * Non-deleted categories in display order, the order removeDefaultCategories compares against.
    */
   public Cursor queryCategoryNames() {
      return database.query("kategorien", new String[]{"_id", "name"}, "not deleted", null, null, null, "displayIndex asc");
   }

   public Cursor queryCategoriesSorted() {
      // Categories with the same displayIndex are ordered by name with locale collation.
      return database.query("kategorien", new String[]{"_id", "uid", "name"}, "not deleted", null, null, null, "displayIndex asc, name COLLATE LOCALIZED asc");
   }

   public Cursor queryCategoriesWithDescription() {
      return database.query("kategorien", new String[]{"_id", "name", "beschreibung"}, "not deleted", null, null, null, "displayIndex asc");
   }

   /**
    * Selects categories with no uid or with the modified flag, deleted ones included, and returns
    * the deleted column that readCategory reads.
    */
   public Cursor queryCategoriesForSync() {
      return database.query("kategorien",
              new String[]{"_id", "uid", "name", "beschreibung", "deleted"}, "uid = 0 OR modified = 1 ", null, null, null, null);
   }

   /**
    * Same selection for recipes, capped at 100 rows; a row drops out of the result once its uid is
    * nonzero and modified is 0.
    */
   public Cursor queryRecipesForSync() {
      return database.query("rezepte",
              new String[]{"_id", "uid", "name", "zutaten", "zubereitung", "anmerkung", "quelle", "zubereitungszeit", "kochzeit", "personenzahl", "bewertung", "schwierigkeitsgrad", "bilder",
                                   "deleted"}, "uid = 0 OR modified = 1 ", null, null, null, null, "100");
   }

   /**
    * @return -1 when not found or the id of the matching category
    */
   public long findCategoryIdByName(String categoryName) {
      prepareStatements();
      categoryIdByName.bindString(1, categoryName);
      try {
         // When several non-deleted categories share the name, the first row the query yields is
         // returned.
         return categoryIdByName.simpleQueryForLong();
      } catch (android.database.sqlite.SQLiteDoneException e) {
         return -1;
      }
   }

   /**
    * @param categoryName name of a not deleted category with uid 0
    * @return -1 when not found or the id of the default category
    */
   public long findDefaultCategoryId(String categoryName) {
      prepareStatements();
      categoryIdByNameUid0.bindString(1, categoryName);
      try {
         // Same as findCategoryIdByName but limited to categories with uid 0.
         return categoryIdByNameUid0.simpleQueryForLong();
      } catch (android.database.sqlite.SQLiteDoneException e) {
         return -1;
      }
   }

   private SQLiteStatement recipeIdByContentUid0;
   private SQLiteStatement recipeIdByContent;
   private SQLiteStatement categoryIdByName;


   private SQLiteStatement categoryIdByNameUid0;

   /**
    * @return -1 when not found or the id of the matching recipe
    */
   public long findOriginalRecipeId(Recipe recipe) {
      // Binds the same ten fields as findRecipeId but searches only recipes with uid 0.
      prepareStatements();
      recipeIdByContentUid0.bindString(1, recipe.getName());
      recipeIdByContentUid0.bindString(2, recipe.getIngredients());
      recipeIdByContentUid0.bindString(3, recipe.getPreparation());
      recipeIdByContentUid0.bindString(4, recipe.getRemark());
      recipeIdByContentUid0.bindString(5, recipe.getSource());
      recipeIdByContentUid0.bindString(6, recipe.getPrepTime());
      recipeIdByContentUid0.bindString(7, recipe.getCookingTime());
      recipeIdByContentUid0.bindString(8, recipe.getServings());
      recipeIdByContentUid0.bindLong(9, recipe.getRating());
      recipeIdByContentUid0.bindLong(10, recipe.getDifficulty());
      try {
         return recipeIdByContentUid0.simpleQueryForLong();
      } catch (android.database.sqlite.SQLiteDoneException e) {
         return -1;
      }
   }

   public Recipe getRecipe(long rowId) {
      // The cursor is closed on return; the recipe comes back even when flagged deleted, or null
      // when no row has this id.
      try (Cursor c = queryRecipe(rowId)) {
         if (c.moveToFirst()) {
            return readRecipe(c);
         }
         return null;
      }
   }

   public long findRecipeIdByName(String name) {
      // First non-deleted recipe whose name equals the argument exactly, or -1.
      try (Cursor c = database.query("rezepte", new String[]{"_id"}, "name = ? and not deleted", new String[]{name}, null, null, null)) {
         if (c.moveToFirst()) {
            return c.getLong(0);
         }
         return -1;
      }
   }

   /**
    * Looks in uid2Id first and stores each database hit there, so a repeated uid costs one query,
    * e.g. uid 42 found as _id 3 is answered from the map on the next call. A uid with no category
    * returns -1 and is not stored.
    */
   public long remapCategoryId(long categoryUid, Map<Long, Long> uid2Id) {

      Long categoryId = uid2Id.get(categoryUid);
      if (categoryId != null) {
         return categoryId;
      }
      prepareStatements();
      categoryIdByUid.bindLong(1, categoryUid);

      try {
         categoryId = categoryIdByUid.simpleQueryForLong();
         uid2Id.put(categoryUid, categoryId);
         return categoryId;
      } catch (android.database.sqlite.SQLiteDoneException e) {
         return -1;
      }
   }

   public void remapIds(List<Long> ids, Map<Long, Long> uid2Id) {
      // Walks backwards so removing an entry does not shift indexes still to be visited; e.g. [42,
      // 99] with 99 unknown: i=1 becomes -1 and is removed, i=0 becomes 3, leaving [3].
      for (int i = ids.size() - 1; i >= 0; i--) {
         ids.set(i, remapCategoryId(ids.get(i), uid2Id));
         if (ids.get(i) == -1) {
            ids.remove(i);
         }
      }
   }

   private SQLiteStatement insertRecipeCategory;
   private SQLiteStatement deleteRecipeCategories;
   private SQLiteStatement insertRecipeRow;
   private SQLiteStatement insertCategoryRow;

   private SQLiteStatement updateRecipeRow;
   private SQLiteStatement updateRecipeUidRow;
   private SQLiteStatement updateCategoryIndexByUid;

   private SQLiteStatement updateCategoryUidRow;
   private SQLiteStatement updateCategoryRow;
   private SQLiteStatement markRecipeDeleted;
   private SQLiteStatement updateRecipeModifiedRow;
   private SQLiteStatement markCategoryDeleted;
   private SQLiteStatement updateCategoryModifiedRow;

   /**
    * Writes name, description, display index and uid of the row with the category's id; the
    * modified and deleted flags stay as they are.
    */
   public void updateCategory(Category category) {
      prepareStatements();
      updateCategoryRow.bindString(1, category.getName());
      updateCategoryRow.bindString(2, category.getDescription());
      updateCategoryRow.bindLong(3, category.getSortOrder());
      updateCategoryRow.bindLong(4, category.getUid());
      updateCategoryRow.bindLong(5, category.getId());
      updateCategoryRow.execute();
   }

   public void updateCategoryUid(long uid, long id) {
      prepareStatements();
      updateCategoryUidRow.bindLong(1, uid);
      updateCategoryUidRow.bindLong(2, id);
      updateCategoryUidRow.execute();
   }

   /**
    * Rows are selected by uid, so every row with that uid gets the new index.
    */
   public void updateCategoryIndex(int displayIndexValue, long uid) {
      prepareStatements();
      updateCategoryIndexByUid.bindLong(1, displayIndexValue);
      updateCategoryIndexByUid.bindLong(2, uid);
      updateCategoryIndexByUid.execute();
   }

   /**
    * justDelete false removes the row; justDelete true removes it only when its uid is 0 and
    * otherwise flags it modified and deleted so the sync queries still see it. Recipe links are
    * removed in both cases, within one transaction.
    */
   public void deleteCategory(long id, boolean justDelete) {
      prepareStatements();
      database.beginTransaction();
      try {
         // getCategoryUid returns -1 for a missing id, which takes the flag branch and updates no
         // row.
         if (!justDelete || getCategoryUid(id) == 0) {
            database.delete("kategorien", "_id = ?", new String[]{String.valueOf(id)});
         } else {
            markCategoryDeleted.bindLong(1, id);
            markCategoryDeleted.execute();
         }
         database.delete("rezepte_kategorien", "kategorie_id = ?", new String[]{String.valueOf(id)});
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }

   /**
    * Deletes a recipe with its access log and category links.
    *
    * @param markDeleted Whether a synced recipe is only flagged as deleted instead of removed.
    */
   public void deleteRecipe(long id, boolean markDeleted) {
      prepareStatements();
      database.beginTransaction();
      try {
         // getRecipeUid returns -1 for a missing id, so with markDeleted true that case takes the
         // flag branch and updates no row.
         if (markDeleted && getRecipeUid(id) != 0) {
            markRecipeDeleted.bindLong(1, id);
            markRecipeDeleted.execute();
         } else {
            database.delete("rezepte", "_id = ?", new String[]{String.valueOf(id)});
         }
         // The access log and category links go in every case, even when the recipe row is only
         // flagged.
         database.delete("rezepte_zugriffe", "rezept_id = ?", new String[]{String.valueOf(id)});
         database.delete("rezepte_kategorien", "rezept_id = ?", new String[]{String.valueOf(id)});
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }

   /**
    * Opens the transaction that insertRecipe requires, then writes the row and its links; returns
    * the new _id.
    */
   public long saveRecipe(Recipe recipe) {
      database.beginTransaction();
      try {
         long id = insertRecipe(recipe);
         setRecipeCategories(id, recipe.getCategoryIds());
         database.setTransactionSuccessful();
         return id;
      } finally {
         database.endTransaction();
      }
   }

   public void updateRecipe(Recipe recipe) {
      prepareStatements();
      database.beginTransaction();
      // The link replacement runs in the same transaction as the row update, so both commit or
      // neither does.
      try {
         // Only content and pictures are written. uid, modified and deleted stay as they are.
         updateRecipeRow.bindString(1, recipe.getName());
         updateRecipeRow.bindString(2, recipe.getIngredients());
         updateRecipeRow.bindString(3, recipe.getPreparation());
         updateRecipeRow.bindString(4, recipe.getRemark());
         updateRecipeRow.bindString(5, recipe.getSource());
         updateRecipeRow.bindString(6, recipe.getPrepTime());
         updateRecipeRow.bindString(7, recipe.getCookingTime());
         updateRecipeRow.bindString(8, recipe.getServings());
         updateRecipeRow.bindLong(9, recipe.getRating());
         updateRecipeRow.bindLong(10, recipe.getDifficulty());

         // The picture name list is stored as its JSON array text, the form readRecipe parses
         // back.
         JSONArray bilderJson = new JSONArray(recipe.getPictures());

         updateRecipeRow.bindString(11, bilderJson.toString());
         updateRecipeRow.bindLong(12, recipe.getId());
         updateRecipeRow.execute();
         setRecipeCategories(recipe.getId(), recipe.getCategoryIds());
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }

   /**
    * Like findOriginalRecipeId but over all non-deleted recipes whatever their uid; -1 when none
    * matches.
    */
   public long findRecipeId(Recipe recipe) {
      prepareStatements();
      recipeIdByContent.bindString(1, recipe.getName());
      recipeIdByContent.bindString(2, recipe.getIngredients());
      recipeIdByContent.bindString(3, recipe.getPreparation());
      recipeIdByContent.bindString(4, recipe.getRemark());
      recipeIdByContent.bindString(5, recipe.getSource());
      recipeIdByContent.bindString(6, recipe.getPrepTime());
      recipeIdByContent.bindString(7, recipe.getCookingTime());
      recipeIdByContent.bindString(8, recipe.getServings());
      recipeIdByContent.bindLong(9, recipe.getRating());
      recipeIdByContent.bindLong(10, recipe.getDifficulty());
      try {
         return recipeIdByContent.simpleQueryForLong();
      } catch (android.database.sqlite.SQLiteDoneException e) {
         return -1;
      }
   }

   /**
    * Throws IllegalStateException unless a transaction is open; returns the row id from
    * executeInsert.
    */
   public long insertRecipe(Recipe recipe) {
      if (!database.inTransaction()) {
         throw new IllegalStateException("Must be called inside transaction");
      }
      prepareStatements();
      insertRecipeRow.bindString(1, recipe.getName());
      insertRecipeRow.bindString(2, recipe.getIngredients());
      insertRecipeRow.bindString(3, recipe.getPreparation());
      insertRecipeRow.bindString(4, recipe.getRemark());
      insertRecipeRow.bindString(5, recipe.getSource());
      insertRecipeRow.bindString(6, recipe.getPrepTime());
      insertRecipeRow.bindString(7, recipe.getCookingTime());
      insertRecipeRow.bindString(8, recipe.getServings());
      insertRecipeRow.bindLong(9, recipe.getRating());
      insertRecipeRow.bindLong(10, recipe.getDifficulty());

      JSONArray bilderJson = new JSONArray(recipe.getPictures());
      insertRecipeRow.bindString(11, bilderJson.toString());
      // The uid is written as given, so a recipe that already has one keeps it.
      insertRecipeRow.bindLong(12, recipe.getUid());
      return insertRecipeRow.executeInsert();
   }

   /**
    * Inserts a category one past the current highest display index, e.g. indexes 1 to 5 give 6.
    */
   public long insertNewCategory() {
      Category category = new Category();
      category.setSortOrder(nextDisplayIndex());
      return insertCategory(category);
   }

   /**
    * Unlike insertRecipe, this does not require an open transaction.
    */
   public long insertCategory(Category category) {
      prepareStatements();
      insertCategoryRow.bindString(1, category.getName());
      insertCategoryRow.bindString(2, category.getDescription());
      insertCategoryRow.bindLong(3, category.getSortOrder());
      insertCategoryRow.bindLong(4, category.getUid());

      return insertCategoryRow.executeInsert();
   }

   private int nextDisplayIndex() {
      // MAX over an empty table yields one row holding NULL, so moveToFirst still succeeds there.
      try (Cursor query = database.query("kategorien", new String[]{"MAX(displayIndex) + 1"}, null, null, null, null, null, "1")) {
         if (query.moveToFirst()) {
            return query.getInt(0);
         }
      }
      return 0;
   }

   /**
    * Arrays are read pairwise: id[i] is linked to linkedIds[i] for each i below idsCount.
    */
   public void insertRecipeCategoryLinks(long[] id, long[] linkedIds, int idsCount) {
      if (!database.inTransaction()) {
         throw new IllegalStateException("Must be called inside transaction");
      }

      prepareStatements();
      // exactly 450 links go in one multi-row insert, any other count row by row
      if (idsCount == 450 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         for (int i = 0; i < idsCount; i++) {
            // Parameters are 1-based and two per pair: pair 0 fills 1 and 2, pair 449 fills 899
            // and 900.
            insertRecipeCategoriesBatch.bindLong(i * 2 + 1, id[i]);
            insertRecipeCategoriesBatch.bindLong(i * 2 + 2, linkedIds[i]);
         }
         insertRecipeCategoriesBatch.execute();
      } else {
         for (int i = 0; i < idsCount; i++) {
            insertRecipeCategory.bindLong(1, id[i]);
            insertRecipeCategory.bindLong(2, linkedIds[i]);
            insertRecipeCategory.execute();
         }
      }
   }

   private SQLiteStatement insertRecipeCategoriesBatch;

   /**
    * Deletes all links of the recipe, then inserts one per list entry in order, so duplicate ids
    * give duplicate rows. When a caller's transaction is open this one nests in it, and a failure
    * here rolls back the caller's work too.
    */
   public void setRecipeCategories(long id, List<Long> linkedIds) {
      prepareStatements();
      database.beginTransaction();
      try {
         deleteRecipeCategories.bindLong(1, id);
         deleteRecipeCategories.execute();
         for (long linkedId : linkedIds) {
            insertRecipeCategory.bindLong(1, id);
            insertRecipeCategory.bindLong(2, linkedId);
            insertRecipeCategory.execute();
         }
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }

   public boolean isRecipeTableEmpty() {
      // Answers false without querying while another thread holds the lock, so callers treat a
      // busy database as not empty.
      if (database.isDbLockedByOtherThreads()) {
         return false;
      }
      try (Cursor cursor = database.query("rezepte", new String[]{"count(*) as c"}, null, null, null, null, null)) {
         // count(*) always yields exactly one row, so the result of moveToFirst is not checked.
         cursor.moveToFirst();
         return (0L == cursor.getLong(cursor.getColumnIndexOrThrow("c")));
      }
   }

   public void purgeDeleted() {
      // Removes recipes and categories flagged deleted whose modified flag is cleared; flagged
      // rows still marked modified stay.
      database.delete("rezepte", "modified = 0 and deleted = 1", null);
      database.delete("kategorien", "modified = 0 and deleted = 1", null);
   }

   public void purgeOldAccessLogs() {
      // Skipped while another thread holds the lock; otherwise removes entries older than twelve
      // months by comparing the stored text with a date string.
      if (database.isDbLockedByOtherThreads()) {
         return;
      }
      database.delete("rezepte_zugriffe", "zugriff < date('now','-12 month')", null);
   }

   public void logRecipeAccess(long id) {
      // datetime('now') stores the current UTC date and time as text, the form purgeOldAccessLogs
      // and queryMaxAccessRecipes compare.
      database.execSQL("insert into rezepte_zugriffe(zugriff,rezept_id)  values (datetime('now'),?)", new String[]{
              String.valueOf(id)});
   }

   /**
    * @return true when the recipe exists and is flagged as modified
    */
   public boolean isRecipeModified(long recipeId) {
      try (Cursor c = database.query("rezepte", new String[]{"modified"}, "_id = ? ", new String[]{String.valueOf(recipeId)}, null, null, null)) {
         // False for a missing row as well as for one whose flag is 0.
         return (c.moveToFirst() && 1 == c.getLong(0));
      }
   }

   /**
    * Stores the flag as 1 or 0, the values isRecipeModified and purgeDeleted test.
    */
   public void setRecipeModified(boolean modifiedValue, long recipeId) {
      prepareStatements();
      updateRecipeModifiedRow.bindLong(1, modifiedValue ? 1 : 0);
      updateRecipeModifiedRow.bindLong(2, recipeId);
      updateRecipeModifiedRow.execute();
   }

   /**
    * @return true when the category exists and is flagged as modified
    */
   public boolean isCategoryModified(long categoryId) {
      try (Cursor c = database.query("kategorien", new String[]{"modified"}, "_id = ? ", new String[]{String.valueOf(categoryId)}, null, null, null)) {
         return (c.moveToFirst() && 1 == c.getLong(0));
      }
   }

   /**
    * @return -1 when not found or the uid of the matching category
    */
   public long getCategoryUid(long categoryId) {
      // A category without a uid returns 0, which deleteCategory treats as never synced.
      try (Cursor c = database.query("kategorien", new String[]{"uid"}, "_id = ? ", new String[]{String.valueOf(categoryId)}, null, null, null)) {
         if (c.moveToFirst()) {
            return c.getLong(0);
         }
      }
      return -1;
   }

   public void setCategoryModified(boolean modifiedValue, long id) {
      prepareStatements();
      updateCategoryModifiedRow.bindLong(1, modifiedValue ? 1 : 0);
      updateCategoryModifiedRow.bindLong(2, id);
      updateCategoryModifiedRow.execute();
   }

   public void setRecipeUid(long uid, long recipeId) {
      prepareStatements();
      updateRecipeUidRow.bindLong(1, uid);
      updateRecipeUidRow.bindLong(2, recipeId);
      updateRecipeUidRow.execute();
   }

   /**
    * Swaps the display indexes of two categories in one transaction, e.g. down at 2 and up at 3
    * end as down 3 and up 2. updateCategory writes back the name, description and uid read by
    * queryCategory unchanged.
    */
   public void swapCategoryIndex(long downCatId, long upCatId) {
      beginTransaction();
      try {
         Category down = queryCategory(downCatId);
         Category up = queryCategory(upCatId);
         int newCategoryOrder = down.getSortOrder();
         down.setSortOrder(up.getSortOrder());
         up.setSortOrder(newCategoryOrder);
         updateCategory(down);
         updateCategory(up);
         setTransactionSuccessful();
      } finally {
         endTransaction();
      }
   }

   /**
    * Returns the first pending picture whose name has fewer than three entries counted in
    * skipList, or null when none qualifies; with thumbnail true both flags must be set. Example:
    * skipList {a.jpg=3} and rows a.jpg, b.jpg gives b.jpg.
    */
   public Picture findImageToUpload(boolean thumbnail, HashMap<String, Integer> skipList) {
      try (Cursor c = database
                              .query("bilder", new String[]{"name", "hash", "lastChanged", "needUpload", "needUploadThumb"}, thumbnail ? "needUploadThumb = 1 and needUpload = 1" : "needUpload = 1",
                                     null, null, null, null, null)) {
         if (c.moveToFirst()) {
            Integer retries = skipList.get(c.getString(0));
            // A name missing from skipList counts as zero retries and is returned at once.
            while (retries != null && retries >= 3) {
               if (!c.moveToNext()) {
                  return null;
               }
               retries = skipList.get(c.getString(0));
            }

            return new Picture(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3) == 1, c.getLong(4) == 1);
         }
      }
      return null;
   }

   public Picture findImage(String name) {
      // Exact name match, at most one row; null when the picture is unknown.
      try (Cursor c = database
                              .query("bilder", new String[]{"name", "hash", "lastChanged", "needUpload", "needUploadThumb"}, "name = ?",
                                     new String[]{name}, null, null, null, "1")) {
         if (c.moveToFirst()) {
            return new Picture(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3) == 1, c.getLong(4) == 1);
         }
      }
      return null;
   }

   /**
    * Sets all recipes of given cursor to modified.
    *
    * @param set    Whether to set or to reset the modified flag.
    */
   public void setRecipesModifiedFromCursor(Cursor cursor, boolean set) {
      // The cursor must contain an _id column; it is moved from its first row to past the last,
      // and each row costs one update.
      int idColumnIndex = cursor.getColumnIndex("_id");
      if (cursor.moveToFirst()) {
         do {
            setRecipeModified(set, cursor.getLong(idColumnIndex));
         } while (cursor.moveToNext());
      }
   }

   public void setCategoriesModifiedFromCursor(Cursor cursor, boolean set) {
      // Same walk as setRecipesModifiedFromCursor, setting or clearing the modified flag of each
      // listed category.
      int idColumnIndex = cursor.getColumnIndex("_id");
      if (cursor.moveToFirst()) {
         do {
            setCategoryModified(set, cursor.getLong(idColumnIndex));
         } while (cursor.moveToNext());
      }
   }
}
