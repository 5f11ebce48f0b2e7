/*
 * Holds one recipe's text fields, rating, difficulty, ordered picture list and category id list.
 * toJson and fromJson turn the text fields, rating and difficulty into a JSON object and back,
 * using the same keys on both sides. clone copies every field into a new instance. equals compares
 * content, with pictures matched in order and category ids matched in any order. trimFields passes
 * each text field through TextCleaner.
 */
package model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recipe with free-text fields, picture and category-id lists, a sync uid and a deleted flag.
 * hashCode always throws, so instances cannot be used in hash-based collections.
 */
public class Recipe {
    private long id;
    private long uid;
    private String name;
    private String ingredients;
    private String preparation;
    private String prepTime;
    private String cookingTime;
    private String remark;
    private String source;
    private String servings;
    /**
     * No range is enforced; rating and difficulty go to and from JSON as plain ints.
     */
    private int rating;
    private int difficulty;
    private boolean deleted;
    /**
     * Final, and getPictures hands out this same list, so callers add or remove pictures through
     * it.
     */
    private final List<String> pictures;
    private final List<Long> categoryIds;

    public Recipe() {
        // Every string starts as "", so equals and trimFields can run on a fresh instance; id,
        // rating and difficulty start at 0.
        this.uid = 0L;
        this.name = "";
        this.ingredients = "";
        this.preparation = "";
        this.pictures = new ArrayList<>();
        this.servings = "";
        this.remark = "";
        this.cookingTime = "";
        this.prepTime = "";
        this.source = "";
        this.categoryIds = new ArrayList<>();
        this.deleted = false;
    }

    /**
     * Every listed key is required. A missing key or wrong type makes the JSONException escape
     * unchecked through sneakyThrow. id, uid, deleted, pictures and categoryIds are not read and
     * keep their defaults.
     */
    public static Recipe fromJson(String jsonText) throws JSONException {
        Recipe result = new Recipe();
        try {
            // A parse failure here is rethrown through the same catch as a missing key.
            JSONObject json = new JSONObject(jsonText);
            result.name = json.getString("name");
            result.preparation = json.getString("zubereitung");
            result.ingredients = json.getString("zutaten");
            result.cookingTime = json.getString("kochzeit");
            result.prepTime = json.getString("zubereitungszeit");
            result.remark = json.getString("anmerkung");
            result.source = json.getString("quelle");
            result.servings = json.getString("personenZahl");
            result.rating = json.getInt("bewertung");
            result.difficulty = json.getInt("schwierigkeitsgrad");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return result;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setPreparation(String preparation) {
        this.preparation = preparation;
    }

    public void setPrepTime(String prepTime) {
        this.prepTime = prepTime;
    }

    public void setIngredients(String ingredients) {
        this.ingredients = ingredients;
    }

    /**
     * Appends in call order and allows duplicates; the order matters because equals compares
     * pictures by position.
     */
    public void addPicture(String picture) {
        this.pictures.add(picture);
    }

    public String getRemark() {
        return this.remark;
    }

    /**
     * Strings are shared, but pictures and categoryIds are copied into the clone's own lists, so
     * adding to one recipe's lists does not affect the other.
     */
    @Override
    public Object clone() {
        // Starts from a fresh instance so the clone gets its own empty lists before they are
        // filled below.
        Recipe result = new Recipe();
        result.id = this.id;
        result.uid = this.uid;
        result.deleted = this.deleted;
        result.name = this.name;
        result.ingredients = this.ingredients;
        result.preparation = this.preparation;
        result.prepTime = this.prepTime;
        result.cookingTime = this.cookingTime;
        result.remark = this.remark;
        result.source = this.source;
        result.servings = this.servings;
        result.rating = this.rating;
        result.difficulty = this.difficulty;
        // Copies the elements into the clone's lists; the element objects themselves are shared.
        result.categoryIds.addAll(this.categoryIds);
        result.pictures.addAll(this.pictures);
        return result;
    }

    public int getRating() {
        return this.rating;
    }

    public List<String> getPictures() {
        return this.pictures;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Recipe)) {
            return false;
        }
        boolean found = false;
        Recipe recipe = (Recipe)object;
        // Requires all text fields, rating and difficulty to match, and both lists to have equal
        // sizes. id, uid and deleted are not compared.
        if (!(recipe.name.compareTo(this.name) == 0 && recipe.ingredients.compareTo(this.ingredients) == 0 && recipe.preparation.compareTo(this.preparation) == 0 && recipe.prepTime.compareTo(this.prepTime) == 0 && recipe.cookingTime.compareTo(this.cookingTime) == 0 && recipe.remark.compareTo(this.remark) == 0 && recipe.source.compareTo(this.source) == 0 && recipe.servings.compareTo(this.servings) == 0 && recipe.rating == this.rating && recipe.difficulty == this.difficulty && recipe.categoryIds.size() == this.categoryIds.size() && recipe.pictures.size() == this.pictures.size())) {
            return false;
        }
        // Pictures must match position by position: ["a","b"] does not equal ["b","a"].
        for (int i = 0; i < recipe.pictures.size(); ++i) {
            if (recipe.pictures.get(i).equals(this.pictures.get(i))) continue;
            return false;
        }
        // Category ids are compared regardless of their order
        Iterator<Long> iterator = this.categoryIds.iterator();
        // Example: this has ids [3,5] and the other has [5,3]; 3 and 5 are both found, so the
        // recipes are equal.
        while (iterator.hasNext()) {
            Long categoryId = iterator.next();
            found = false;
            Iterator<Long> otherIds = recipe.categoryIds.iterator();
            while (otherIds.hasNext()) {
                if (!categoryId.equals(otherIds.next())) continue;
                found = true;
            }
            if (found) continue;
            return false;
        }
        // Reached only when every id of this recipe appears somewhere in the other's list.
        return true;
    }

    /**
     * Writes the same keys fromJson reads. id, uid, deleted, pictures and categoryIds are
     * omitted, so a round trip resets them.
     */
    public String toJson() throws JSONException {
        // Built fresh on each call, so repeated calls give independent strings with the same
        // content.
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            json.put("zubereitung", this.preparation);
            json.put("zutaten", this.ingredients);
            json.put("kochzeit", this.cookingTime);
            json.put("zubereitungszeit", this.prepTime);
            json.put("anmerkung", this.remark);
            json.put("quelle", this.source);
            json.put("personenZahl", this.servings);
            // Rating and difficulty are written as JSON numbers, which the getInt calls in
            // fromJson read back.
            json.put("bewertung", this.rating);
            json.put("schwierigkeitsgrad", this.difficulty);
            return json.toString();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The live list, like getPictures, so changes made through it affect equals and clone.
     */
    public List<Long> getCategoryIds() {
        return this.categoryIds;
    }

    public long getId() {
        return this.id;
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    public String getCookingTime() {
        return this.cookingTime;
    }

    public String getName() {
        return this.name;
    }

    public String getServings() {
        return this.servings;
    }

    public String getSource() {
        return this.source;
    }

    public int getDifficulty() {
        return this.difficulty;
    }

    public long getUid() {
        return this.uid;
    }

    public String getPreparation() {
        return this.preparation;
    }

    public String getPrepTime() {
        return this.prepTime;
    }

    public String getIngredients() {
        return this.ingredients;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * pictures and categoryIds are left unchanged.
     */
    public void trimFields() {
        this.name = TextCleaner.clean(this.name);
        this.ingredients = TextCleaner.clean(this.ingredients);
        this.preparation = TextCleaner.clean(this.preparation);
        this.prepTime = TextCleaner.clean(this.prepTime);
        this.cookingTime = TextCleaner.clean(this.cookingTime);
        this.servings = TextCleaner.clean(this.servings);
        this.remark = TextCleaner.clean(this.remark);
        this.source = TextCleaner.clean(this.source);
    }

    public void setRemark(String new_remark) {
        this.remark = new_remark;
    }

    @Override
    public String toString() {
        // Only the name is returned, so two recipes with the same name print the same.
        return this.name;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCookingTime(String cookingTime) {
        this.cookingTime = cookingTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServings(String servings) {
        this.servings = servings;
    }

    // Rethrows the original throwable unchanged, without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so the cast is unchecked and the
        // compiler accepts it. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)", so the compiler sees that the path ends there.
        throw (T) thrown;
    }
}
