/*
 * Holds a routine's settings and its chores, and converts them to and from two forms: an XML
 * element through toXml and fromXml, and a Parcel through writeToParcel and CREATOR. Both forms
 * write vacation dates as LongDateTime text in the US locale, and parseDate reads text in either
 * the LongDate or the LongDateTime format back, with null or empty text meaning no date. setChores
 * and fromXml both set each chore's routine to this one. The id has no setter and is filled only
 * from XML or from a parcel.
 */
package com.solsazo.chorechecklist;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.DateTime;
import com.solsazo.common.Utility;
import com.solsazo.services.CommonXmlFormatConstants;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A group of chores sharing one repeat rule. A frequency number of zero or less makes it a
 * one-time routine. Parcelling leaves the chores out: they travel on their own and are set back
 * with setChores, since each chore parcels its routine.
 */
public class Routine implements Parcelable {
	public enum FrequencyType { Daily, Weekly, Monthly, Yearly }

	/**
	 * Server id; stays null unless it was read from XML or a parcel, and toXml leaves it out while
	 * null.
	 */
	private String id;
	private String name;
	private int frequencyNumber;
	private FrequencyType frequencyType;
	/**
	 * Starts true and keeps that value when the XML has no showInWidget attribute.
	 */
	private boolean showInWidget = true;
	private boolean alwaysExpand;
	private DateTime vacationStartDate;
	private DateTime vacationEndDate;
	private String listName;
	/**
	 * Null until setChores or fromXml runs; toXml then writes an empty routine element.
	 */
	private ArrayList<Chore> chores;

	public Routine() {
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getFrequencyNumber() {
		return frequencyNumber;
	}
	public void setFrequencyNumber(int frequencyNumber) {
		this.frequencyNumber = frequencyNumber;
	}
	public FrequencyType getFrequencyType() {
		return frequencyType;
	}
	public void setFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}
	public boolean isShowInWidget() {
		return showInWidget;
	}
	public void setShowInWidget(boolean showInWidget) {
		this.showInWidget = showInWidget;
	}
	public boolean isAlwaysExpand() {
		return alwaysExpand;
	}
	public void setAlwaysExpand(boolean alwaysExpand) {
		this.alwaysExpand = alwaysExpand;
	}
	public DateTime getVacationStartDate() {
		return vacationStartDate;
	}
	public void setVacationStartDate(DateTime vacationStartDate) {
		this.vacationStartDate = vacationStartDate;
	}
	public DateTime getVacationEndDate() {
		return vacationEndDate;
	}
	public void setVacationEndDate(DateTime vacationEndDate) {
		this.vacationEndDate = vacationEndDate;
	}
	public String getListName() {
		return listName;
	}
	public void setListName(String listName) {
		this.listName = listName;
	}
	public ArrayList<Chore> getChores() {
		return chores;
	}
	public void setChores(ArrayList<Chore> chores) {
		this.chores = chores;
		// A null list clears the chores without resetting the routine link of the chores held
		// before.
		if (chores != null) {
			for (Chore chore : chores) {
				chore.setRoutine(this);
			}
		}
	}

	/**
	 * Every day only: a routine of every two days is handled like the weekly ones.
	 */
	public boolean isDaily() {
		return this.frequencyType == FrequencyType.Daily && this.frequencyNumber == 1;
	}

	public boolean isMonthly() {
		return this.frequencyType == FrequencyType.Monthly;
	}

	public boolean isYearly() {
		return this.frequencyType == FrequencyType.Yearly;
	}

	public boolean hasVacationDate() {
		// Both dates are needed; with only one set, the routine counts as having none, and toXml
		// writes neither.
		return this.vacationStartDate != null && this.vacationEndDate != null;
	}

	/**
	 * Reads the routine's own attributes first, then each chore with this routine already set,
	 * since Chore.fromXml needs it.
	 */
	public void fromXml(Element element) {
		// Without the attribute the id keeps its current value.
		if (element.hasAttribute(CommonXmlFormatConstants.ServerID)) {
			this.id = element.getAttribute(CommonXmlFormatConstants.ServerID);
		}
		this.setName(Utility.HtmlDecode(element.getAttribute("name")));
		// A missing frequency keeps the current number, which is 0 for a new routine.
		if (element.hasAttribute("frequencyNumber")) {
			this.setFrequencyNumber(Integer.parseInt(element.getAttribute("frequencyNumber")));
		}
		if (element.hasAttribute("frequencyType")) {
			// valueOf throws IllegalArgumentException for a name that is not one of the four enum
			// constants.
			this.setFrequencyType(FrequencyType.valueOf(element.getAttribute("frequencyType")));
		}
		if (element.hasAttribute("showInWidget")) {
			this.setShowInWidget(Boolean.parseBoolean(element.getAttribute("showInWidget")));
		}
		// Read without a presence check: Boolean.parseBoolean gives false for anything other than
		// "true" in any letter case.
		this.setAlwaysExpand(Boolean.parseBoolean(element.getAttribute("alwaysExpand")));
		// A missing attribute reaches parseDate as empty text and becomes null.
		this.setVacationStartDate(parseDate(element.getAttribute("vacationStartDate")));
		this.setVacationEndDate(parseDate(element.getAttribute("vacationEndDate")));

		// Replaces any chores already held. Only direct child elements named chore are read.
		this.chores = new ArrayList<Chore>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("chore")) {
				Chore chore = new Chore();
				chore.setRoutine(this);
				chore.fromXml(node);
				this.chores.add(chore);
			}
		}
	}

	private static DateTime parseDate(String text) {
		// Handles both the empty string DOM returns for a missing attribute and the empty
		// placeholder written to a parcel.
		if (text == null || text.equals("")) {
			return null;
		}
		// The format is chosen by the shape of the text; toXml and writeToParcel both write
		// LongDateTime.
		return DateTime.parse(DateTime.isLongDate(text) ? DateTime.DateTimeFormatType.LongDate : DateTime.DateTimeFormatType.LongDateTime,
				text, java.util.Locale.US);
	}

	/**
	 * One level below the list root, holding its chore elements.
	 */
	public String toXml() {
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append("\t<routine");
		if (this.id != null) {
			// Values are wrapped in single quotes; only the name goes through HtmlEncode.
			xmlBuilder.append(" " + CommonXmlFormatConstants.ServerID + "='" + this.id + "'");
		}
		xmlBuilder.append(" name='" + Utility.HtmlEncode(this.getName()) + "'");
		xmlBuilder.append(" frequencyNumber='" + this.getFrequencyNumber() + "'");
		// A null type is left out, so reading it back leaves the type as it was (null for a new
		// routine).
		if (this.getFrequencyType() != null) {
			xmlBuilder.append(" frequencyType='" + this.getFrequencyType().name() + "'");
		}
		xmlBuilder.append(" showInWidget='" + this.isShowInWidget() + "'");
		xmlBuilder.append(" alwaysExpand='" + this.isAlwaysExpand() + "'");
		if (this.hasVacationDate()) {
			xmlBuilder.append(" vacationStartDate='" + DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.getVacationStartDate(), java.util.Locale.US) + "'");
			xmlBuilder.append(" vacationEndDate='" + DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.getVacationEndDate(), java.util.Locale.US) + "'");
		}
		xmlBuilder.append(">\n");
		// Each chore writes its own element, nested inside this routine element.
		if (this.chores != null) {
			for (Chore chore : this.chores) {
				xmlBuilder.append(chore.toXml());
			}
		}
		xmlBuilder.append("\t</routine>\n");
		return xmlBuilder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The order must match CREATOR. Null dates and type travel as empty strings.
		parcel.writeString(this.id);
		parcel.writeString(this.name);
		parcel.writeInt(this.frequencyNumber);
		parcel.writeString(this.frequencyType != null ? this.frequencyType.name() : "");
		parcel.writeInt(this.showInWidget ? 1 : 0);
		parcel.writeInt(this.alwaysExpand ? 1 : 0);
		parcel.writeString(this.vacationStartDate != null ? DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.vacationStartDate, java.util.Locale.US) : "");
		parcel.writeString(this.vacationEndDate != null ? DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.vacationEndDate, java.util.Locale.US) : "");
		// The list name goes into the parcel but not into the XML.
		parcel.writeString(this.listName);
	}

	public static final Parcelable.Creator<Routine> CREATOR = new Parcelable.Creator<Routine>() {
		@Override
		public Routine createFromParcel(Parcel parcel) {
			Routine routine = new Routine();
			// Set on the field directly, because id has no setter.
			routine.id = parcel.readString();
			routine.setName(parcel.readString());
			routine.setFrequencyNumber(parcel.readInt());
			String frequencyType = parcel.readString();
			// The empty placeholder written for a null type is turned back into null.
			routine.setFrequencyType(frequencyType.equals("") ? null : FrequencyType.valueOf(frequencyType));
			// Flags were written as 1 for true and 0 for false.
			routine.setShowInWidget(parcel.readInt() == 1);
			routine.setAlwaysExpand(parcel.readInt() == 1);
			// Dates go through parseDate, so the empty placeholders become null.
			routine.setVacationStartDate(parseDate(parcel.readString()));
			routine.setVacationEndDate(parseDate(parcel.readString()));
			routine.setListName(parcel.readString());
			return routine;
		}

		@Override
		public Routine[] newArray(int size) {
			return new Routine[size];
		}
	};
}
