package model;

/**
 * A picture file's sync record: its name, content hash, last modification time, and whether the
 * picture and its thumbnail still have to be uploaded. There is no name setter, so the name is
 * fixed at construction.
 */
public class Picture {
    private String name;
    private String hash;
    private long lastModified;
    private boolean uploadPending;
    private boolean thumbUploadPending;

    public String getHash() {
        return hash;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public boolean isUploadPending() {
        return uploadPending;
    }


    /**
     * True only when both flags are set. For example, uploadPending=true and
     * thumbUploadPending=false gives false.
     */
    public boolean isThumbUploadPending() {
        return uploadPending && thumbUploadPending;
    }


    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setUploadPending(boolean uploadPending) {
        this.uploadPending = uploadPending;
    }

    public void setThumbUploadPending(boolean thumbUploadPending) {
        this.thumbUploadPending = thumbUploadPending;
    }

    /**
     * Leaves lastModified at 0 and both flags false, so isThumbUploadPending() is false until both
     * setters are called.
     */
    public Picture(String name, String hash) {
        this.name = name;
        this.hash = hash;
    }

    public Picture(String name, String hash, long lastModified, boolean uploadPending, boolean thumbUploadPending) {
        this.name = name;
        this.hash = hash;
        this.lastModified = lastModified;
        this.uploadPending = uploadPending;
        this.thumbUploadPending = thumbUploadPending;
    }
}
