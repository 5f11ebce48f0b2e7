package model;

/**
 * Name and description with a key and two flags. There is no name setter, so the name is fixed at
 * construction.
 */
public class NamedItem {
    private String name;
    private String description;
    private long key;
    private boolean active;
    private boolean visible;

    public String getDescription() {
        return description;
    }

    public long getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }


    /**
     * True only when both flags are set. For example, active=true and visible=false gives false.
     */
    public boolean isEnabled() {
        return active && visible;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public void setKey(long key) {
        this.key = key;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Leaves key at 0 and both flags false, so isEnabled() is false until both setters are called.
     */
    public NamedItem(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public NamedItem(String name, String description, long key, boolean active, boolean visible) {
        this.name = name;
        this.description = description;
        this.key = key;
        this.active = active;
        this.visible = visible;
    }
}
