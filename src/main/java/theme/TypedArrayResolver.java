/*
 * Reads styled attribute values, with fallbacks for themes and old platforms. Colors and drawables
 * given as resource references are loaded through ResourceLoader first, and the array's own getter
 * is the fallback. A dimension that points to a theme attribute is resolved against the context's
 * theme. Font references become FontResource objects, and two helpers compare the configured font
 * scale with fixed thresholds.
 */
package theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import resources.ResourceLoader;

public class TypedArrayResolver {
    public static ColorStateList loadColorStateList(Context context, TypedArray a, int index) {
        // Resource id 0 means the value is not a reference, so literal colors skip the loader; a
        // null result from the loader also falls through.
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList fromResId = ResourceLoader.getColorStateList(context, resourceId);
                if (fromResId != null)
                    return fromResId;
            }
        }

        // On API 15 and lower a literal color is wrapped directly. Because -1 is the not-found
        // default, opaque white (0xFFFFFFFF, which equals -1) is not caught here and goes on to
        // getColorStateList.
        if (Build.VERSION.SDK_INT <= 15) {
            int color = a.getColor(index, -1);
            if (color != -1)
                return ColorStateList.valueOf(color);
        }
        return a.getColorStateList(index);
    }

    /**
     * Follows the same steps as the TypedArray overload, for appcompat's TintTypedArray.
     */
    public static ColorStateList loadColorStateList(Context context, TintTypedArray a, int index) {
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList fromResId = ResourceLoader.getColorStateList(context, resourceId);
                if (fromResId != null)
                    return fromResId;
            }
        }

        if (Build.VERSION.SDK_INT <= 15) {
            int color = a.getColor(index, -1);
            if (color != -1)
                return ColorStateList.valueOf(color);
        }
        return a.getColorStateList(index);
    }

    public static int resolveDimensionPixelSize(Context context, TypedArray a, int index, int defaultValue) {
        TypedValue value = new TypedValue();

        // theme attribute references are resolved through the current theme

        if (a.getValue(index, value)) {
            // A ?attr reference has type TYPE_ATTRIBUTE, and its data holds the attribute id. A
            // one-element array is obtained from the theme for that id, read with the same
            // default, and recycled.
            if (value.type == TypedValue.TYPE_ATTRIBUTE) {

                TypedArray t = context.getTheme().obtainStyledAttributes(new int[]{value.data});
                int result = t.getDimensionPixelSize(0, defaultValue);
                t.recycle();

                return result;
            }
        }

        // Direct dimensions, and indexes with no value, use the array's own getter and
        // defaultValue.
        return a.getDimensionPixelSize(index, defaultValue);
    }

    public static Drawable resolveDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index,0);
            if (resourceId != 0) {
                Drawable fromResId = ResourceLoader.getDrawable(context, resourceId);
                if (fromResId != null)
                    return fromResId;
            }
        }

        return a.getDrawable(index);
    }

    /**
     * Returns index when that attribute is set, else other, so a caller can prefer one attribute
     * and fall back to another.
     */
    static int getIndexIfPresent(TypedArray a, int index, int other) {
        if (a.hasValue(index))
            return index;
        return other;

    }

    public static FontResource loadFont(Context context, TypedArray array, int index) {
        // Returns null when the attribute is missing or is not a resource reference.
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0)
                return new FontResource(context, resourceId);
        }

        return null;
    }

    /**
     * A scale of 1.3 or more counts as large and 2.0 or more as extra large, so 2.0 satisfies both
     * checks.
     */
    public static boolean isLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
