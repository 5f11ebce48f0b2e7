/*
 * Edits the recipe name, ingredients and preparation text. bind stores the view, applies read-only
 * mode from shared preferences, records the name field's text size as the scaling base, fills the
 * fields, and sets keep-screen-on and a transition name. load and save move text between those
 * fields and a Recipe, and save falls back to the stored recipe while no view is bound. reset
 * keeps the current text in a new Recipe so it survives a rebuilt view.
 */
package app.recipe.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import de.brarovo.Kochbuch.activity.RecipeActivity;

import model.Recipe;

import resources.AppUtils;

public class RecipeTextEditor implements RecipeSection
{
	private Context context;
	private Recipe recipe;
	private View view;
	private float baseTextSize;
	/**
	 * Offset added to baseTextSize. It is kept so that a scale set before bind is applied once
	 * bind has measured the base size.
	 */
	private float textScale = 0.0f;

	private float pxToDp(float dpi)
	{
		// Divides the pixel size by the display density; for example, 48 px at density 3.0 gives
		// 16.
		return dpi / context.getResources().getDisplayMetrics().density;
	}

	private static void enableEditing(EditText field)
	{
		field.setFocusableInTouchMode(true);
		field.setOnLongClickListener(null);
		field.setOnClickListener(null);
	}

	/**
	 * A read-only field cannot take focus: a tap shows a hint toast, and a long press turns
	 * editing on through enterEditMode.
	 */
	private static void disableEditing(EditText field)
	{
		field.setFocusable(false);
		field.setFocusableInTouchMode(false);
		field.setOnLongClickListener(RecipeTextEditor::enterEditMode);
		field.setOnClickListener(RecipeTextEditor::showEditModeHint);
	}

	private static boolean enterEditMode(View v)
	{
		enableEditing((EditText) v);
		focusAndShowKeyboard(v);
		// Returning true consumes the long click.
		return true;
	}

	private static void showEditModeHint(View v)
	{
		Toast.makeText(v.getContext(), de.brarovo.Kochbuch.R.string.long_click_to_switch_to_edit_mode, Toast.LENGTH_SHORT)
				.show();
	}

	private void fillFields()
	{
		if(view == null || view.findViewById(de.brarovo.Kochbuch.R.id.txtName) == null || recipe == null)
			return;

		EditText txtZutaten = view.findViewById(de.brarovo.Kochbuch.R.id.txtZutaten);
		// A trailing newline is added to non-empty text. save strips trailing whitespace again, so
		// the stored value does not grow on each load and save round trip.
		if(recipe.getIngredients().length() > 0)
			AppUtils.setTextKeepSelection(txtZutaten, recipe.getIngredients() + "\n");
		else
			AppUtils.setTextKeepSelection(txtZutaten, recipe.getIngredients());
		// An empty field is made editable even in read-only mode, so text can be typed into it
		// directly.
		if(txtZutaten.getText().length() == 0)
			enableEditing(txtZutaten);
		EditText txtZubereitung = view.findViewById(de.brarovo.Kochbuch.R.id.txtZubereitung);
		if(recipe.getPreparation().length() > 0)
			AppUtils.setTextKeepSelection(txtZubereitung, recipe.getPreparation() + "\n");
		else
			AppUtils.setTextKeepSelection(txtZubereitung, recipe.getPreparation());
		if(txtZubereitung.getText().length() == 0)
			enableEditing(txtZubereitung);

		EditText txtName = view.findViewById(de.brarovo.Kochbuch.R.id.txtName);
		AppUtils.setTextKeepSelection(txtName, recipe.getName());
		// A recipe with an empty name gets focus and the soft keyboard on the name field.
		if(txtName.getText().length() == 0)
			focusAndShowKeyboard(txtName);
	}

	private static void focusAndShowKeyboard(View view)
	{
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT, null);
	}

	@Override
	public void reset()
	{
		Recipe saved = new Recipe();
		save(saved);
		recipe = saved;
		view = null;
	}

	@Override
	public void bind(View root, RecipeActivity host)
	{
		view = root;
		context = host;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
		// Read-only mode is on when the preference has never been set.
		if(prefs.getBoolean("readonlymode_active", true))
		{
			disableEditing(view.findViewById(de.brarovo.Kochbuch.R.id.txtZutaten));
			disableEditing(view.findViewById(de.brarovo.Kochbuch.R.id.txtZubereitung));
		}

		// Must run before setTextScale, which adds the stored offset to this base.
		baseTextSize = pxToDp(((EditText) view.findViewById(de.brarovo.Kochbuch.R.id.txtName)).getTextSize());
		setTextScale(textScale);

		fillFields();

		root.setKeepScreenOn(prefs.getBoolean("bildschirm_aktiv", true));
		ViewCompat.setTransitionName(view.findViewById(de.brarovo.Kochbuch.R.id.txtName), "View:ZeigeRezept:rezeptname");
	}

	@Override
	public void load(Recipe recipeToFill, Cursor cursor)
	{
		recipe = recipeToFill;
		fillFields();
	}

	@Override
	public void save(Recipe target)
	{
		if(view == null || view.findViewById(de.brarovo.Kochbuch.R.id.txtName) == null)
		{
			if(recipe != null)
			{
				target.setName(recipe.getName());
				target.setIngredients(recipe.getIngredients());
				target.setPreparation(recipe.getPreparation());
			}
			return;
		}
		target.setName(((EditText) view.findViewById(de.brarovo.Kochbuch.R.id.txtName)).getText().toString());
		target.setIngredients(((EditText) view.findViewById(de.brarovo.Kochbuch.R.id.txtZutaten)).getText().toString()
				.replaceAll("[\n \t]+$", ""));
		target.setPreparation(((EditText) view.findViewById(de.brarovo.Kochbuch.R.id.txtZubereitung)).getText().toString()
				.replaceAll("[\n \t]+$", ""));
	}

	@Override
	public void setTextScale(float scale)
	{
		textScale = scale;
		// With base 16 and scale 2, both text bodies get size 18; the name field keeps its own
		// size.
		float newTextSize = scale + baseTextSize;
		if(view == null)
			return;
		EditText txtZutaten = view.findViewById(de.brarovo.Kochbuch.R.id.txtZutaten);
		txtZutaten.setTextSize(newTextSize);
		EditText txtZubereitung = view.findViewById(de.brarovo.Kochbuch.R.id.txtZubereitung);
		txtZubereitung.setTextSize(newTextSize);
	}

	@Override
	public void destroy()
	{
	}
}
