package resources;

import de.brarovo.Kochbuch.R;

/**
 * Attribute arrays read by the custom views.
 */
public class StyleableIds {
    /** Index 0 the scale type, 1 showProgress, 2 showErrorImage. */
    public static final int[] KochbuchImageView_baseAttrs = R.styleable.KochbuchImageView;
}
