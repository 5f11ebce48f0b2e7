package dialogs;

/**
 * DeleteEntriesDialog calls refresh() after its deletions when w() implements this interface.
 */
public interface DataChangeListener {
    void refresh();
}
