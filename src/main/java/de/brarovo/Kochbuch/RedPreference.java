/*
 * Shows a preference's title in bold dark red while enabled and restores the title's original
 * color and typeface when disabled. Binding keeps the title view and, on first bind, its default
 * look; binding and setEnabled both then apply the style for the current enabled state.
 */
package de.brarovo.Kochbuch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A preference whose title is shown in bold red.
 *
 */
public class RedPreference extends Preference {

    /** the title view to change the color on */
    private TextView titleView;
    /**
     * Captured on first bind so that disabling can restore the title's themed look.
     */
    private Typeface defaultTypeface;
    private ColorStateList defaultTextColors;

    public RedPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedPreference(Context context) {
        super(context);
    }

    private void applyRedStyle(boolean enabled) {
        if (titleView == null) {
            return;
        }

        if (enabled) {
            titleView.setTextColor(Color.rgb(180, 0, 0));
            // A null family gives the default family, here in bold.
            titleView.setTypeface(Typeface.create((Typeface) null, Typeface.BOLD));
        } else {
            titleView.setTextColor(defaultTextColors);
            titleView.setTypeface(defaultTypeface);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        // Find the title view
        titleView =  (TextView) view.findViewById(android.R.id.title);
        // Defaults are captured only once, so a later bind of a title already styled red does not
        // overwrite them.
        if (defaultTypeface == null) {
            defaultTypeface = titleView.getTypeface();
            defaultTextColors = titleView.getTextColors();
        }

        // Set the color
        applyRedStyle(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Restyles the last bound title at once, and does nothing before the first bind.
        applyRedStyle(enabled);
    }
}
