package model;

/**
 * A category in a tree via parentId, ordered among its siblings by sortOrder.
 */
public class Category {
	private long id;
	private long parentId;
	private String name;
	private String description;
	private int sortOrder;
	private boolean expanded;

	/**
	 * description starts as "" so equals can call description.equals on a default instance. name
	 * is taken as given.
	 */
	public Category(String name) {
		this.description = "";
		this.name = name;
	}
	public Category() {
		this("");
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public long getParentId() {
		return parentId;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Category == false)
			return false;
		
		Category other = (Category)o;
		
		// id, parentId and expanded are not compared. Two categories at different places with the
		// same text and order are equal.
		return (other.name.equals(this.name) && other.description.equals(this.description) &&
				other.sortOrder == this.sortOrder);
	}


    public boolean isExpanded() {
        return expanded;
    }

    @Override
	public int hashCode() {
		// Always throws, so Category cannot be a key in a HashMap or a member of a HashSet.
		throw new UnsupportedOperationException();
	}

	/**
	 * Only name and description go through TextCleaner.clean.
	 */
	public void trimFields() {
		this.name = TextCleaner.clean(this.name);
		this.description = TextCleaner.clean(this.description);
	}

	public void setDescription(String description) {
		this.description = description;
	}

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	

}
