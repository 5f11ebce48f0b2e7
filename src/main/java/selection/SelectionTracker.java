package selection;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the adapter positions selected in a list's selection mode and shows them activated on
 * the rows. One tracker is shared by a list's adapter and its action mode callback.
 */
public class SelectionTracker {
    private final Set<Integer> selected = new HashSet<>();
    private final List<SelectableViewHolder> holders = new ArrayList<>();
    private boolean selectionMode;

    void addHolder(SelectableViewHolder holder) {
        holders.add(holder);
    }

    public void setSelectionMode(boolean active) {
        selectionMode = active;
        if (!active)
            selected.clear();
        refresh();
    }

    public void setSelected(RecyclerView.ViewHolder holder, boolean value) {
        if (value)
            selected.add(holder.getAdapterPosition());
        else
            selected.remove(holder.getAdapterPosition());
        refresh();
    }

    /**
     * In selection mode a tap toggles the row and counts as handled; otherwise it is left to the
     * list.
     */
    public boolean handleTap(RecyclerView.ViewHolder holder) {
        if (!selectionMode)
            return false;
        setSelected(holder, !selected.contains(holder.getAdapterPosition()));
        return true;
    }

    public boolean isSelected(int position, long id) {
        return selected.contains(position);
    }

    private void refresh() {
        for (SelectableViewHolder holder : holders)
            holder.itemView.setActivated(selected.contains(holder.getAdapterPosition()));
    }
}
