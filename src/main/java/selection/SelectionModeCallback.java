package selection;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

/**
 * Action mode of a list's selection: while it lasts, taps select rows; when it ends the selection
 * is cleared. Subclasses add the menu and its actions.
 */
public abstract class SelectionModeCallback implements ActionMode.Callback {
    private final SelectionTracker tracker;

    public SelectionModeCallback(SelectionTracker tracker) {
        this.tracker = tracker;
    }

    public SelectionTracker getSelectionTracker() {
        return tracker;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        tracker.setSelectionMode(true);
        return true;
    }

    @Override
    public abstract boolean onActionItemClicked(ActionMode mode, MenuItem item);

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        tracker.setSelectionMode(false);
    }
}
