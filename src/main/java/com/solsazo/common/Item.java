package com.solsazo.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;

/**
 * Base of the list items: a server id, a name and an active flag. Subclasses write their own
 * fields to the parcel after the ones written here (id, name, active as 1/0).
 */
public abstract class Item implements Parcelable {
	private String id;
	private String name;
	private boolean active = true;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Reads the item from its XML element.
	 */
	public abstract void fromXml(Node node);

	/**
	 * Returns the item as an XML element.
	 */
	public abstract String toXml();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.id);
		parcel.writeString(this.name);
		parcel.writeInt(this.active ? 1 : 0);
	}
}
