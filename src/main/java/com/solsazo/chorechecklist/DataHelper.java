/*
 * Persists checklists and attribute lists as XML files under the inherited FULLPATH folder, and
 * builds or applies the XML bundles used for syncing and sharing. Lists are parsed with DOM into a
 * Checklist through fromXml and written from toXml. Attribute lists live in files named "system_"
 * plus the type, and updateExistingList skips that prefix when it scans for list files. Saving a
 * list sends a broadcast and notifies the inherited list listener, while saving attributes
 * notifies the attribute listener. Renaming an attribute goes through updateExistingList, which
 * reloads, edits and resaves each list file that used the old name.
 */
package com.solsazo.chorechecklist;

import android.content.Context;
import android.content.Intent;

import com.solsazo.services.ListContentXmlFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataHelper extends com.solsazo.common.DataHelper {
	private Context context;
	/**
	 * Optional; it is told the attribute type after saveAttribute finishes without an exception,
	 * even when the folder was not writable and nothing was written.
	 */
	private OnAttributeSavedListener onAttributeSavedListener = null;
	
	public DataHelper(Context context) {
		super(context);
		this.context = context;
	}

	public void setOnAttributeSavedListener(OnAttributeSavedListener onAttributeSavedListener) {
		this.onAttributeSavedListener = onAttributeSavedListener;
	}
	
	/**
	 * Stores this list's name as the last selected list, then loads it by that name.
	 */
	public void loadList(boolean silent, Checklist checklist) {
		applicationUtility.savePreferences(PreferencesActivity.LAST_SELECTED_LIST, checklist.getName());
		loadList(checklist.getName(), silent, checklist);
	}
	
	/**
	 * The routines are cleared before anything else, so a missing file or a parse failure leaves
	 * the checklist empty instead of holding stale routines. A missing file returns without any
	 * warning. ".xml" is added only when absent, so "Kitchen" and "Kitchen.xml" open the same
	 * file.
	 */
	public void loadList(String filename, boolean silent, Checklist checklist) {
		if (!filename.endsWith(".xml")) {
			filename = filename + ".xml";
		}
		if (checklist.getRoutines() == null) {
			checklist.setRoutines(new ArrayList<Routine>());	
		} else {
			checklist.getRoutines().clear();
		}
		
		try {
			File file = new File(FULLPATH + File.separator + filename);
			if (!file.exists()) {
				return;
			}
		
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = documentBuilder.parse(file);
			// normalize merges adjacent text nodes, so fromXml sees each text value as a single
			// node.
			document.getDocumentElement().normalize();
			checklist.fromXml(document.getDocumentElement());
			// Migrate the old global "calculate from due date" preference onto each chore
			if (checklist.getRoutines() != null && checklist.getRoutines().size() > 0 
					&& applicationUtility.getPreferences().contains("calculateFromDueDate")) {
				// The default is never used here because contains() was already checked; only a
				// stored false changes the chores, and the key is removed in both cases, so the
				// migration runs once.
				boolean calculateFromDueDate = applicationUtility.getPreferences().getBoolean("calculateFromDueDate", true);
				if (!calculateFromDueDate) {
					for (Routine routine : checklist.getRoutines()) {
						if (routine.getChores() != null && routine.getChores().size() > 0) {
							for (Chore chore : routine.getChores()) {
								chore.setCalculateFromDueDate(calculateFromDueDate);
							}
						}
					}
				}
				applicationUtility.getPreferences().edit().remove("calculateFromDueDate").commit();
			}
		} catch (Exception e) {
			// With silent set, parse and I/O failures are swallowed without showing any message.
			if (!silent) {
				sdcardWarning();
			}
		}
	}
	
	public void saveList(Checklist checklist) {
		saveList(checklist.getName(), checklist);
	}
	
	/**
	 * Writes only when the checklist has at least one routine, so a list with no routines never
	 * overwrites its file.
	 */
	public void saveList(String filename, Checklist checklist) {
		if (checklist == null || (checklist.getRoutines() != null && checklist.getRoutines().size() > 0)) {		
			if (!filename.endsWith(".xml")) {
				filename = filename + ".xml";			
			}
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(checklist.toXml());
				// Nothing is written, and neither the broadcast nor the listener runs, when the
				// folder is not writable or the inherited checkAvailableSpace rejects this
				// content.
				if (root.canWrite() && checkAvailableSpace(sb.toString())) {
					File file = new File(FULLPATH + File.separator + filename);
					FileWriter fw = new FileWriter(file);
					BufferedWriter bw = new BufferedWriter(fw);
					try {
						bw.write(sb.toString());
					} finally {
						// Closing in finally releases the file even if the write throws; that
						// exception still reaches the catch below, which shows the alert.
						bw.close();
					}
					// Sent only after the writer is closed, so a receiver that reads the list
					// finds the new content.
					context.sendBroadcast(new Intent("com.solsazo.FORCE_WIDGET_REFRESH"));
					if (onListSavedListener != null) {
						onListSavedListener.onListSaved();
					}
				}
			} catch (Exception e) {
				sdcardWarning();	
			} 	
		}
	}
	
	private void sdcardWarning() {
	   applicationUtility.showAlertDialog(R.string.messageFailToSaveList);
	}
	
	/**
	 * Returns null, not an empty list, when the file is missing or cannot be parsed; callers must
	 * handle null. A missing location file is first written holding "Uncategorized".
	 */
	public ArrayList<Attribute> loadAttribute(int attributeType) {
		ArrayList<Attribute> attributes = null;
		try {
			File file = new File(FULLPATH + File.separator + "system_" + Attribute.getAttributeTypeString(attributeType) + ".xml");
			if (!file.exists() && attributeType == 1) {
				// a new user starts with the "Uncategorized" location
				Attribute uncategorized = new Attribute();
				uncategorized.setName(Attribute.UNCATEGORIZED);
				ArrayList<Attribute> defaults = new ArrayList<Attribute>();
				defaults.add(uncategorized);
				saveAttribute(defaults, attributeType);
			}
			// Parsing a file that still does not exist (any type other than 1, or a default save
			// that failed) throws, and the catch turns that into a null result.
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = documentBuilder.parse(file);
			document.getDocumentElement().normalize();
			// Every "item" element at any depth becomes one attribute, in document order.
			NodeList nodes = document.getElementsByTagName("item");
			attributes = parseAttribute(attributeType, nodes);         
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return attributes;
	}
	
	/**
	 * Builds one Attribute per element node, keeping the order of the node list; text and other
	 * non-element nodes are skipped.
	 */
	private ArrayList<Attribute> parseAttribute(int attributeType, NodeList nodes) {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
            	Attribute attribute = new Attribute();
                attribute.fromXml((Element) node);
                attributes.add(attribute);
            }
        }                   
        return attributes;
	}
	
	/**
	 * A null or empty list is ignored, so a type's file is never rewritten with no items. The root
	 * element is the type string plus "List"; for example, a type string of "location" gives
	 * <locationList>, the element setContentFromSyncing reads back.
	 */
	public void saveAttribute(ArrayList<Attribute> attributes, int attributeType) {
		if (attributes == null || attributes.size() == 0) {
			return;
		}
		try {
			StringBuilder sb = new StringBuilder();
			String configName = Attribute.getAttributeTypeString(attributeType);
			sb.append("<" + configName + "List>");
			for (Attribute attribute : attributes) {
				sb.append(attribute.toXml());
			}
			sb.append("</" + configName + "List>");
			if (root.canWrite()) {
				File file = new File(FULLPATH, "system_" + configName + ".xml");
				FileWriter fw = new FileWriter(file);
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					bw.write(sb.toString());
				} finally {
					bw.close();
				}
			}
			if (onAttributeSavedListener != null) {
				onAttributeSavedListener.onAttributeSaved(attributeType);
			}
		} catch (Exception e) {
			sdcardWarning();
		}
		
	}
	
	/**
	 * Loads each non-system ".xml" file in the folder with warnings enabled, and resaves it only
	 * when at least one chore's location name matched previousName, ignoring case. Types other
	 * than 1 still load every list but never save one.
	 */
	public void updateExistingList(String previousName, Attribute attribute, int attributeType) {
		File folder = new File(DataHelper.FULLPATH);
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++ ) {
			String filename = files[i].getName();
			if (!filename.startsWith("system_") && filename.endsWith(".xml")) {
				// The list name is the part of the filename before the first dot.
				String listName = filename.substring(0, filename.indexOf('.'));
				Checklist checklist = new Checklist(listName);  
				loadList(filename, false, checklist);
				if (checklist.getRoutines() != null) {
					boolean updated = false;
					for (Routine routine : checklist.getRoutines()) {
						if (routine.getChores() != null) {
							for (Chore chore: routine.getChores()) {
								// attribute type 1 is the location
								if (attributeType == 1 
										&& chore.getLocation() != null 
										&& chore.getLocation().getName().equalsIgnoreCase(previousName)) {
									chore.setLocation(attribute);
									updated = true;	
								}
							}
						}
					}
					if (updated) {
						// Saved under the file's own name, which already ends in ".xml", so
						// saveList adds nothing.
						saveList(files[i].getName(), checklist);
					}
				}
			}
		}
	}
	
	/**
	 * Linear search by name, ignoring case; returns the first matching index or -1. For example,
	 * "kitchen" matches "Kitchen" at index 0.
	 */
	public static int getAttributePosition(ArrayList<Attribute> attributes, Attribute attribute) {
		for (int i = 0; i < attributes.size(); i++) {
			if (attributes.get(i).getName().equalsIgnoreCase(attribute.getName())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns false on any exception, but anything saved before the failure, such as the
	 * locations, stays saved. With fromShare, incoming locations are merged into the application's
	 * set; otherwise they replace both the saved file and the application's copy. A checklist in
	 * the content takes the given id, has its progress reset and is saved under fileName.
	 */
	public boolean setContentFromSyncing(String fileName, String id, String content, Checklist checklist, boolean fromShare){
		try{
			if (!fileName.endsWith(".xml")) {
				fileName = fileName + ".xml";			
			}
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations (and with them external entities) where the parser supports it
			try {
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(content));
			Document document = documentBuilder.parse(inputSource);
			NodeList configRoot = document.getElementsByTagName(ListContentXmlFormat.ConfigurationElement.ElementName); 
			if (configRoot != null && configRoot.getLength() > 0) {
				Element root = (Element) configRoot.item(0);
				NodeList locations = root.getElementsByTagName("locationList");		
				ChoreChecklistApplication application = (ChoreChecklistApplication) ChoreChecklistApplication.getInstance();
				if (fromShare) {
					// mergeAttributes adds to the very list object returned by getLocations before
					// saving it.
					mergeAttributes(locations, 1, application.getLocations());
				} else {
					if (locations != null && locations.getLength() > 0) {
						Element locationElement = (Element) locations.item(0);
						NodeList locationNodes = locationElement.getElementsByTagName("item");
						ArrayList<Attribute> locationList = parseAttribute(1, locationNodes);
						saveAttribute(locationList, 1);
						application.setLocations(locationList);
					}
				}
			}
			// Searched across the whole document, not only under the configuration element.
			NodeList checklistRoot = document.getElementsByTagName("choreChecklist");
			if (checklistRoot != null && checklistRoot.getLength() > 0) {
				Element root = (Element) checklistRoot.item(0);
				checklist.fromXml(root);
				// strip the ".xml" extension
				checklist.setName(fileName.substring(0, fileName.length() - 4));
				checklist.setId(id);
				checklist.resetProgress();
				saveList(fileName, checklist);
			}											
			return true;
		}catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Appends only incoming attributes whose name is not already present, ignoring case, and keeps
	 * the existing entries and their order. For example, persisted [Kitchen] plus incoming
	 * [kitchen, Garage] gives [Kitchen, Garage]. The list is saved even when nothing was added.
	 */
	private void mergeAttributes(NodeList newAttributeNodes, int attributeType, ArrayList<Attribute> persistedAttributes) {
		if (newAttributeNodes != null && newAttributeNodes.getLength() > 0) {
			Element locationElement = (Element) newAttributeNodes.item(0);
			NodeList locationNodes = locationElement.getElementsByTagName("item");
			ArrayList<Attribute> newAttributeList = parseAttribute(attributeType, locationNodes);
			for (Attribute newAttribute : newAttributeList) {
				int position = getAttributePosition(persistedAttributes, newAttribute);
				if (position < 0) {
					persistedAttributes.add(newAttribute);
				}
			}
			saveAttribute(persistedAttributes, attributeType);
		}
	}

	/**
	 * Wraps the list file and the location and person system files in the element names that
	 * setContentFromSyncing looks for. An exception stops the appending, and whatever was built so
	 * far is returned.
	 */
	public String getContentForSyncing(String folder, String fileName) {
		StringBuilder content = new StringBuilder();
		try {
			content.append("<" + ListContentXmlFormat.ElementName + ">");			
			content.append(readContentFromFile(folder, fileName));
			//include configuration data
			content.append("<" + ListContentXmlFormat.ConfigurationElement.ElementName + ">");
			content.append(readContentFromFile(DataHelper.FULLPATH, "system_location"));
			content.append(readContentFromFile(DataHelper.FULLPATH, "system_person"));
			content.append("</" + ListContentXmlFormat.ConfigurationElement.ElementName + ">");					
			content.append("</" + ListContentXmlFormat.ElementName + ">");	
		} catch (Exception e ) {			
		}
		return content.toString();
	}
}
