package com.solsazo.chorechecklist;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.Utility;

import org.w3c.dom.Element;

/**
 * A named value kept in a "system_<type>.xml" file, such as a chore location. Sorting puts
 * "Uncategorized" first, since Chore.findAttribute falls back to index 0.
 */
public class Attribute implements Parcelable, Comparable<Attribute> {
	public static final String UNCATEGORIZED = "Uncategorized";

	private String name;

	public Attribute() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Type 1 is the location; the result names the file ("system_location.xml") and its root
	 * element ("locationList").
	 */
	public static String getAttributeTypeString(int attributeType) {
		switch (attributeType) {
		case 1:
			return "location";
		}
		return "";
	}

	public void fromXml(Element element) {
		this.setName(Utility.HtmlDecode(element.getAttribute("name")));
	}

	public String toXml() {
		return "<item name='" + Utility.HtmlEncode(this.getName()) + "'/>";
	}

	@Override
	public int compareTo(Attribute attribute) {
		boolean thisFirst = UNCATEGORIZED.equalsIgnoreCase(this.getName());
		boolean otherFirst = UNCATEGORIZED.equalsIgnoreCase(attribute.getName());
		if (thisFirst || otherFirst) {
			return thisFirst == otherFirst ? 0 : (thisFirst ? -1 : 1);
		}
		return this.getName().compareToIgnoreCase(attribute.getName());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.name);
	}

	public static final Parcelable.Creator<Attribute> CREATOR = new Parcelable.Creator<Attribute>() {
		@Override
		public Attribute createFromParcel(Parcel parcel) {
			Attribute attribute = new Attribute();
			attribute.setName(parcel.readString());
			return attribute;
		}

		@Override
		public Attribute[] newArray(int size) {
			return new Attribute[size];
		}
	};
}
