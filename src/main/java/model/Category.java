package model;

/**
 * A category with its sync uid and deleted flag, ordered among the others by sortOrder.
 */
public class Category {
	private long id;
	private long uid;
	private String name;
	private String description;
	private int sortOrder;
	private boolean deleted;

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
	
	public long getUid() {
		return uid;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Category))
			return false;
		
		Category other = (Category)o;
		
		// id, uid and deleted are not compared. Two categories with the same text and order are
		// equal.
		return (other.name.equals(this.name) && other.description.equals(this.description) &&
				other.sortOrder == this.sortOrder);
	}


    public boolean isDeleted() {
        return deleted;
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

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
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
	
	public void setUid(long uid) {
		this.uid = uid;
	}
	

}
