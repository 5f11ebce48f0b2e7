package dialogs;

/**
 * DeleteEntriesDialog calls refresh() after its deletions when getActivity() implements this interface.
 */
public interface DataChangeListener {
    void refresh();
}
