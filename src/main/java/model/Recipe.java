package model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recipe with free-text fields, tag and linked-id lists, and a category. hashCode always throws,
 * so instances cannot be used in hash-based collections.
 */
public class Recipe {
    private long id;
    private long categoryId;
    private String name;
    private String ingredients;
    private String preparation;
    private String prepTime;
    private String cookingTime;
    private String remark;
    private String source;
    private String servings;
    private int rating;
    private int difficulty;
    private boolean favorite;
    private final List<String> tags;
    private final List<Long> linkedIds;

    /**
     * Every string starts as "" so equals can call compareTo without null checks. id, rating and
     * difficulty start at 0.
     */
    public Recipe() {
        this.categoryId = 0L;
        this.name = "";
        this.ingredients = "";
        this.preparation = "";
        this.tags = new ArrayList<>();
        this.servings = "";
        this.remark = "";
        this.cookingTime = "";
        this.prepTime = "";
        this.source = "";
        this.linkedIds = new ArrayList<>();
        this.favorite = false;
    }

    /**
     * Every listed key is required. A missing key or wrong type makes the JSONException escape
     * unchecked through sneakyThrow. id, categoryId, favorite, tags and linkedIds are not read and
     * keep their defaults.
     */
    public static Recipe fromJson(String jsonText) throws JSONException {
        Recipe result = new Recipe();
        try {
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

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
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

    public void addTag(String tag) {
        this.tags.add(tag);
    }

    public String getRemark() {
        return this.remark;
    }

    /**
     * Strings are shared, but tags and linkedIds are copied into the clone's own lists, so adding
     * to one recipe's lists does not affect the other.
     */
    @Override
    public Object clone() {
        Recipe result = new Recipe();
        result.id = this.id;
        result.categoryId = this.categoryId;
        result.favorite = this.favorite;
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
        result.linkedIds.addAll(this.linkedIds);
        result.tags.addAll(this.tags);
        return result;
    }

    public int getRating() {
        return this.rating;
    }

    public List<String> getTags() {
        return this.tags;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Recipe == false) {
            return false;
        }
        boolean found = false;
        Recipe recipe = (Recipe)object;
        // Requires all text fields, rating and difficulty to match, and both lists to have equal
        // sizes. id, categoryId and favorite are not compared.
        if (!(recipe.name.compareTo(this.name) == 0 && recipe.ingredients.compareTo(this.ingredients) == 0 && recipe.preparation.compareTo(this.preparation) == 0 && recipe.prepTime.compareTo(this.prepTime) == 0 && recipe.cookingTime.compareTo(this.cookingTime) == 0 && recipe.remark.compareTo(this.remark) == 0 && recipe.source.compareTo(this.source) == 0 && recipe.servings.compareTo(this.servings) == 0 && recipe.rating == this.rating && recipe.difficulty == this.difficulty && recipe.linkedIds.size() == this.linkedIds.size() && recipe.tags.size() == this.tags.size())) {
            return false;
        }
        // Tags must match position by position: ["a","b"] does not equal ["b","a"].
        for (int i = 0; i < recipe.tags.size(); ++i) {
            if (recipe.tags.get(i).equals(this.tags.get(i))) continue;
            return false;
        }
        // Linked ids are compared regardless of their order
        Iterator<Long> iterator = this.linkedIds.iterator();
        // Each of this recipe's ids must occur somewhere in the other's list. With equal sizes,
        // [1,2] equals [2,1].
        while (iterator.hasNext()) {
            Long linkedId = iterator.next();
            found = false;
            Iterator<Long> otherIds = recipe.linkedIds.iterator();
            while (otherIds.hasNext()) {
                if (!linkedId.equals(otherIds.next())) continue;
                found = true;
            }
            if (found) continue;
            return false;
        }
        return true;
    }

    /**
     * Writes the same keys fromJson reads. id, categoryId, favorite, tags and linkedIds are
     * omitted, so a round trip resets them.
     */
    public String toJson() throws JSONException {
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
            json.put("bewertung", this.rating);
            json.put("schwierigkeitsgrad", this.difficulty);
            return json.toString();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public List<Long> getLinkedIds() {
        // This is the live list, so changes made through it change this recipe.
        return this.linkedIds;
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

    public long getCategoryId() {
        return this.categoryId;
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

    public boolean isFavorite() {
        return this.favorite;
    }

    /**
     * Every text field goes through TextCleaner.clean. The lists and numbers are left unchanged.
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
        return this.name;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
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
        throw (T) thrown;
    }
}
