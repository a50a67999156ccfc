package com.solsazo.chorechecklist;

import com.solsazo.services.CommonXmlFormatConstants;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One list file: its name (the file name without ".xml"), the server id given by list sync, and
 * its routines.
 */
public class Checklist {
	private String name;
	private String id;
	private ArrayList<Routine> routines;

	public Checklist() {
	}

	public Checklist(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public ArrayList<Routine> getRoutines() {
		return routines;
	}
	public void setRoutines(ArrayList<Routine> routines) {
		this.routines = routines;
	}

	/**
	 * Reads the root element of a list file. Each routine also learns the list it came from.
	 */
	public void fromXml(Element root) {
		if (root.hasAttribute(CommonXmlFormatConstants.ServerID)) {
			this.setId(root.getAttribute(CommonXmlFormatConstants.ServerID));
		}
		if (this.routines == null) {
			this.routines = new ArrayList<Routine>();
		}
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("routine")) {
				Routine routine = new Routine();
				routine.setListName(this.name);
				routine.fromXml((Element) node);
				this.routines.add(routine);
			}
		}
	}

	/**
	 * The whole file without an XML prolog, since list sync embeds the text in its own envelope.
	 */
	public String toXml() {
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append("<choreChecklist");
		if (this.id != null) {
			xmlBuilder.append(" " + CommonXmlFormatConstants.ServerID + "='" + this.id + "'");
		}
		xmlBuilder.append(">\n");
		if (this.routines != null) {
			for (Routine routine : this.routines) {
				xmlBuilder.append(routine.toXml());
			}
		}
		xmlBuilder.append("</choreChecklist>\n");
		return xmlBuilder.toString();
	}

	public void resetProgress() {
		if (this.routines == null) {
			return;
		}
		for (Routine routine : this.routines) {
			if (routine.getChores() != null) {
				for (Chore chore : routine.getChores()) {
					chore.resetProgress();
				}
			}
		}
	}
}
