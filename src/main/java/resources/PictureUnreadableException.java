package resources;

/**
 * A picture file is missing or cannot be decoded.
 */
@SuppressWarnings("serial")
public class PictureUnreadableException extends Exception {
    public PictureUnreadableException(String message) {
        super(message);
    }
}
