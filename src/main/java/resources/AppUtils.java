/*
 * Android helpers that share no state: buildShareIntent turns a list of recipes into one
 * plain-text ACTION_SEND intent, setBackgroundCompat picks the background setter by platform
 * level, and setTextKeepSelection replaces an EditText's text while keeping the cursor or
 * selection in range.
 */
package resources;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import de.brarovo.Kochbuch.R;

import java.util.List;

import model.Recipe;

public class AppUtils {

    public static Intent buildShareIntent( List<Recipe> recipes, Context context ) {
        StringBuilder message = new StringBuilder();

        // Nachrichtentext zusammenfügen
        for( Recipe recipe: recipes ) {
            // Name, Zutaten und Zubereitung
            message.append(recipe.getName());
            // Ingredients and preparation are always written, each followed by a blank line. The
            // labelled lines below appear only for non-empty text fields.
            message.append("\n\n").append(recipe.getIngredients()).append("\n\n").append(recipe.getPreparation()).append("\n\n");
            if( !recipe.getSource().equals("") )
                message.append(context.getString(R.string.quelle)).append(" ").append(recipe.getSource()).append("\n");
            if( !recipe.getRemark().equals("") )
                message.append(context.getString(R.string.anmerkung)).append(" ").append(recipe.getRemark()).append("\n");
            if( !recipe.getServings().equals("") )
                message.append(context.getString(R.string.personenzahl)).append(" ").append(recipe.getServings()).append("\n");
            if( !recipe.getPrepTime().equals(""))
                message.append(context.getString(R.string.zubereitungszeit)).append(" ").append(recipe.getPrepTime()).append("\n");
            if( !recipe.getCookingTime().equals(""))
                message.append(context.getString(R.string.kochzeit)).append(" ").append(recipe.getCookingTime()).append("\n");
            // A rating or difficulty of 0 counts as unset and is left out. A rating of 4 adds the
            // rating label, a space and "4".
            if( recipe.getRating() != 0 )
                message.append(context.getString(R.string.bewertung)).append(" ").append(recipe.getRating()).append("\n");
            if( recipe.getDifficulty() != 0 )
                message.append(context.getString(R.string.schwierigkeitsgrad)).append(" ").append(recipe.getDifficulty()).append("\n");
            message.append("\n\n");
        }
        message.append(context.getString(R.string.cookbook_for_android)).append(" https://www.recipe-share.example");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // One recipe uses its own name as the subject. Any other count, including an empty list,
        // uses the count string; for example, 3 recipes fill its placeholder with 3.
        if( recipes.size() == 1 )
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, recipes.get(0).getName());
        else
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.rezepte_count, recipes.size()));

        shareIntent.putExtra(Intent.EXTRA_TEXT, message.toString());

        return shareIntent;
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        // View.setBackground exists from API level 16 (Jelly Bean). Older devices only have
        // setBackgroundDrawable.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            view.setBackground(drawable);
        else
            view.setBackgroundDrawable(drawable);
    }

    public static void setTextKeepSelection( EditText control, String text ) {
        // Returning early when the text is unchanged leaves the cursor and selection as they are,
        // because setText would move them.
        if( control.getText().toString().equals(text) )
            return;

        // Positionen merken
        int start = Math.min(control.getSelectionStart(), text.length());
        // Both ends are clamped to the new length because setSelection rejects positions past the
        // end. A cursor at 10 with new text of length 6 lands at 6.
        int end = Math.min(control.getSelectionEnd(), text.length());

        // Text setzen
        control.setText(text);

        // Positionen wiederherstellen
        control.setSelection(start, end);
    }
}
