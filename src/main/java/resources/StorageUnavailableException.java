package resources;

/**
 * The external storage that holds the pictures is not mounted.
 */
@SuppressWarnings("serial")
public class StorageUnavailableException extends Exception {
    public StorageUnavailableException(String message) {
        super(message);
    }
}
