/*
 * LinearLayoutManager that turns off predictive item animations, so RecyclerView skips the
 * pre-layout pass for them and changes animate only through the item animator's simple effects.
 */
package de.brarovo.Kochbuch.activity;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NonAutoLinearLayoutManager extends LinearLayoutManager {
    public NonAutoLinearLayoutManager(Context context) {
        super(context);
    }

    public NonAutoLinearLayoutManager(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(ctx, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
