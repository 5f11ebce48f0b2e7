package selection;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row whose selected state the tracker shows.
 */
public class SelectableViewHolder extends RecyclerView.ViewHolder {
    public SelectableViewHolder(View itemView, SelectionTracker tracker) {
        super(itemView);
        tracker.addHolder(this);
    }
}
