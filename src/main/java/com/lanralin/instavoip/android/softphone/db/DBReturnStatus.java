package com.lanralin.instavoip.android.softphone.db;

/**
 * Result of DatabaseManager.saveItem: the saved item and whether it was created or updated.
 */
public class DBReturnStatus<T> {
	private T item;
	private boolean created;
	private boolean updated;

	public DBReturnStatus(T item, boolean created, boolean updated) {
		this.item = item;
		this.created = created;
		this.updated = updated;
	}

	public T getItem() {
		return item;
	}

	public boolean isCreated() {
		return created;
	}

	public boolean isUpdated() {
		return updated;
	}
}
